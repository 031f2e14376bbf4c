package com.heytap.nearx.cloudconfig.bean

/**
 * What is known of one config while it is loaded: its type, version and file, and the type and
 * version last cached.
 */
class ConfigTrace(val configCode: String) {
    var type = 0
    var version = 0
    var path = ""
    val cacheInfo = CacheInfo()

    class CacheInfo {
        var type = 0
        var version = 0

        fun update(type: Int, version: Int) {
            this.type = type
            this.version = version
        }
    }
}
