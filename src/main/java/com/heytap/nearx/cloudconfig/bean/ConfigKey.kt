/*
 * A config identified by its code, type and version.
 */
package com.heytap.nearx.cloudconfig.bean

data class ConfigKey(val config_code: String, val type: Int, val version: Int)
