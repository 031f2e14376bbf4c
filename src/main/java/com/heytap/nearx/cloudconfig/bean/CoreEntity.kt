package com.heytap.nearx.cloudconfig.bean

/**
 * One row of a config's table: column name to value.
 */
data class CoreEntity(val columns: Map<String, Any?>)
