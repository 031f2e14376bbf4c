package com.heytap.nearx.cloudconfig.api

/**
 * Turns one entity read from a config into the type a service method gives.
 */
interface EntityConverter<F, T> {
    fun convert(value: F): T?
}
