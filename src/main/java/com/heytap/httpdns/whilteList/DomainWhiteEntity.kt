package com.heytap.httpdns.whilteList

/**
 * A host on the white list.
 */
data class DomainWhiteEntity(var host: String = "")
