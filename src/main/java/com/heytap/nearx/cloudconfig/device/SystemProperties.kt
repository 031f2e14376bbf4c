package com.heytap.nearx.cloudconfig.device

/**
 * Reads android.os.SystemProperties, which the SDK hides, through reflection.
 */
object SystemProperties {
    fun get(key: String, default: String): String =
            Class.forName("android.os.SystemProperties")
                    .getMethod("get", String::class.java, String::class.java)
                    .invoke(null, key, default) as String
}
