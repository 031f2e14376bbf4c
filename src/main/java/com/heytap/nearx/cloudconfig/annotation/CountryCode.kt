package com.heytap.nearx.cloudconfig.annotation

/**
 * Marks the service method parameter that carries the country code; fieldName is the config's
 * column it is matched against.
 */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.VALUE_PARAMETER)
annotation class CountryCode(val fieldName: String)
