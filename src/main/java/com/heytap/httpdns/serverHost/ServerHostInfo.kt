package com.heytap.httpdns.serverHost

/**
 * One server that a preset host resolves through, for a carrier.
 */
data class ServerHostInfo(
        var presetHost: String = "",
        var host: String = "",
        var carrier: String = ""
)
