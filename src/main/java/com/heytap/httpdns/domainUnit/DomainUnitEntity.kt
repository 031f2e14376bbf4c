package com.heytap.httpdns.domainUnit

/**
 * The unit set that a host belongs to, for one aug.
 */
data class DomainUnitEntity(
        var host: String = "",
        var aug: String? = "",
        var dnUnitSet: String = ""
)
