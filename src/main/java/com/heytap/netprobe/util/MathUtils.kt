package com.heytap.netprobe.util

object MathUtils {
    /**
     * A null string gives "".
     */
    fun nonNull(value: String?): String = value ?: ""
}

/**
 * A null Int gives 0.
 */
fun Int?.safeInt(): Int = this ?: 0

/**
 * A null String gives "".
 */
fun String?.safeString(): String = this ?: ""
