package com.heytap.httpdns.dnsList

import okhttp3.httpdns.IpInfo

/**
 * One host's addresses for a carrier and dns type. ipList is no column: HttpDnsDao keeps those
 * rows in the IpInfo table.
 */
data class AddressInfo(
        var host: String = "",
        var carrier: String = "",
        var dnsType: Int = 0,
        var ipList: MutableList<IpInfo> = mutableListOf()
)
