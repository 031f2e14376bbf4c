// Stand-in for the outside network library's client: a real GET through HttpURLConnection.
package com.heytap.nearx.net

import java.net.HttpURLConnection
import java.net.URL

open class HttpClient {

    /**
     * Runs the request and reads the whole body; HttpURLConnection has no write timeout, so that
     * one is not used.
     */
    open fun execute(request: HttpRequest): HttpResponse {
        val connection = URL(request.url).openConnection() as HttpURLConnection
        try {
            if (request.connectTimeout >= 0) connection.connectTimeout = request.connectTimeout
            if (request.readTimeout >= 0) connection.readTimeout = request.readTimeout
            val code = connection.responseCode
            val stream = if (code in 200..299) connection.inputStream else connection.errorStream
            return HttpResponse(code, stream?.use { it.readBytes() })
        } finally {
            connection.disconnect()
        }
    }
}

class HttpResponse(val code: Int, private val body: ByteArray?) {
    fun isSuccessful() = code in 200..299

    fun body(): ByteArray? = body
}
