package com.heytap.nearx.cloudconfig.bean

/**
 * A config to download from url.
 */
data class UpdateConfigItem(
        val config_code: String? = null,
        val type: Int? = null,
        val version: Int? = null,
        val url: String? = null
)
