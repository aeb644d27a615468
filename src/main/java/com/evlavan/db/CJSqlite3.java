package com.evlavan.db;

public class CJSqlite3 {
}
