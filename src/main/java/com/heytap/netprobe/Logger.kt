/*
 * Sends log lines to android.util.Log at debug, info, warn or error level, with one method per
 * level.
 */
package com.heytap.netprobe

import android.util.Log

/**
 * Writes the library's log lines through android.util.Log.
 */
class Logger {
    fun log(tag: String, message: String) {
        Log.d(tag, message)
    }

    fun i(tag: String, message: String) {
        Log.i(tag, message)
    }

    fun warn(tag: String, message: String) {
        Log.w(tag, message)
    }

    fun e(tag: String, message: String, throwable: Throwable? = null) {
        Log.e(tag, message, throwable)
    }
}
