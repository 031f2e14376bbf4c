/*
 * Stores two servers for a preset host and two HTTP-DNS IP records for one host through the
 * instance HttpDnsDao.getInstance gives, under Robolectric. It then reads each set back and prints
 * it. The writes come first because the queries only see rows already in that database.
 */
package com.heytap.example

import org.robolectric.RuntimeEnvironment
import com.heytap.httpdns.HttpDnsDao
import com.heytap.httpdns.serverHost.ServerHostInfo
import com.heytap.netprobe.dns.DnsSource
import okhttp3.httpdns.IpInfo
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Stores a preset host's server list and two IP records of one host, then prints them as read
 * back from the database. Run: mvn -B test -Dtest=HttpDnsExample
 */
@RunWith(RobolectricTestRunner::class)
class HttpDnsExample {
    @Test
    fun run() {
        val dao = HttpDnsDao.getInstance(RuntimeEnvironment.getApplication())
        dao.updateServerHostList("dns.example.com", "cmcc", listOf(
                ServerHostInfo(presetHost = "dns.example.com", host = "dns1.example.com"),
                ServerHostInfo(presetHost = "dns.example.com", host = "dns2.example.com")))
        // The IpInfo rows store the enum's number, while queryIpInfoList below takes the enum
        // itself.
        val type = DnsSource.HTTP_DNS.value()
        dao.insertOrReplaceIpInfo(listOf(
                IpInfo(host = "api.example.com", carrier = "cmcc", dnsType = type, ip = "192.0.2.10", port = 443),
                IpInfo(host = "api.example.com", carrier = "cmcc", dnsType = type, ip = "192.0.2.11", port = 443)))

        println("Servers of dns.example.com:")
        dao.queryServerListByHost("dns.example.com")?.forEach { println("  $it") }
        println("IP records of api.example.com:")
        dao.queryIpInfoList("api.example.com", DnsSource.HTTP_DNS, "cmcc")?.forEach { println("  $it") }
    }
}
