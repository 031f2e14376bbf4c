// Stand-in for the outside network library's request.
package com.heytap.nearx.net

/**
 * A GET of url with its timeouts in milliseconds; a negative timeout is left at its default.
 */
class HttpRequest private constructor(
        val url: String,
        val connectTimeout: Int,
        val readTimeout: Int,
        val writeTimeout: Int
) {
    class Builder {
        private var url = ""
        private var connectTimeout = -1
        private var readTimeout = -1
        private var writeTimeout = -1

        fun url(url: String) = apply { this.url = url }

        fun timeout(connect: Int, read: Int, write: Int) = apply {
            connectTimeout = connect
            readTimeout = read
            writeTimeout = write
        }

        fun build() = HttpRequest(url, connectTimeout, readTimeout, writeTimeout)
    }
}
