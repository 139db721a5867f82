/*
 * Thin wrappers that write a throwable to Android's log at error or warning level.
 */
package com.privilia.ads.sdk;

import android.util.Log;

/**
 * 日志
 */
final class Logging
{
    static void e(String tag, Throwable e)
    {
        Log.e(tag, "", e);
    }

    static void w(String tag, Throwable e)
    {
        Log.w(tag, e);
    }
}
