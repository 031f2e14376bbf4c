package com.heytap.nearx.cloudconfig.api

/**
 * One stage of loading a config.
 */
interface ConfigSource {
    fun process(): Any?
}
