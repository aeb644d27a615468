/*
 * AppCompat base type whose instances CMyApplication registers and tracks.
 */
package com.evlavan.android;

import android.annotation.SuppressLint;
import android.support.v7.app.AppCompatActivity;

@SuppressLint("NewApi")
public abstract class CMyActivityAbst extends AppCompatActivity {
}
