package com.heytap.netprobe.dns

/**
 * Where a host's addresses came from. The value is what the dnsType columns store.
 */
enum class DnsSource(private val value: Int) {
    DEFAULT(0),
    HTTP_DNS(1),
    DIRECT_IP(2);

    fun value(): Int = value

    companion object {
        /**
         * An unknown value gives DEFAULT.
         */
        fun from(value: Int): DnsSource = values().firstOrNull { it.value == value } ?: DEFAULT
    }
}
