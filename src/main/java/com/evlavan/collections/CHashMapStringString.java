package com.evlavan.collections;

import android.support.annotation.Keep;

import java.util.HashMap;

/**
 * Column name to text map of one result row. Native code fills it through Map.put.
 */
@Keep
public class CHashMapStringString extends HashMap<String, String> {
}
