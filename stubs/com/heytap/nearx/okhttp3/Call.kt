// Stand-in for the HTTP engine's call and its parts, as far as the listener reads them.
package com.heytap.nearx.okhttp3

import android.net.Network
import java.net.InetSocketAddress
import java.net.URI

/**
 * Call only holds its Request; a hostless URL gives an empty host(), and an empty path reads as
 * "/".
 */
class Call(private val request: Request) {
    fun request() = request
}

class Request(val url: HttpUrl, private val networkType: Int = 0) {
    fun networkType() = networkType

    override fun toString() = "Request{url=$url}"
}

class HttpUrl(private val url: String) {
    private val uri = URI(url)

    fun host(): String = uri.host ?: ""

    fun encodedPath(): String = uri.rawPath.ifEmpty { "/" }

    override fun toString() = url
}

class Response(val code: Int)

class Handshake

enum class Protocol {
    HTTP_1_0,
    HTTP_1_1,
    HTTP_2,
    QUIC
}

class Address(val network: Network? = null)

class Route(
        private val address: Address,
        private val socketAddress: InetSocketAddress,
        val dnsType: Int
) {
    fun address() = address

    fun socketAddress() = socketAddress
}

class Connection(private val route: Route, private val protocol: Protocol?) {
    fun route() = route

    fun protocol() = protocol
}
