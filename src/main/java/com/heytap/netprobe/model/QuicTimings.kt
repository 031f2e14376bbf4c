/*
 * Records when each phase of one call happens, as SystemClock.uptimeMillis values set by the
 * matching on-method. Every field starts at 0, so 0 means that phase was never stamped. A second
 * call to an on-method overwrites the earlier stamp. Durations come from subtracting a start from
 * its end; for example, dnsEndTime 1250 minus dnsStartTime 1200 gives 50 ms.
 */
package com.heytap.netprobe.model

import android.os.SystemClock

/**
 * The moments of one call's phases, each stamped with SystemClock.uptimeMillis() by its onX().
 */
class QuicTimings {
    var callStartTime = 0L
    var callEndTime = 0L
    var dnsStartTime = 0L
    var dnsEndTime = 0L
    var connectStartTime = 0L
    var connectEndTime = 0L
    var connectFailedTime = 0L
    var secureConnectStartTime = 0L
    var secureConnectEndTime = 0L
    var requestStartTime = 0L
    var requestHeadersEndTime = 0L
    var requestBodyStartTime = 0L
    var requestBodyEndTime = 0L
    var responseHeadersStartTime = 0L
    var responseHeadersEndTime = 0L
    var responseBodyStartTime = 0L
    var responseBodyEndTime = 0L

    /**
     * uptimeMillis counts from boot, not wall-clock time, so these stamps are only useful as
     * differences.
     */
    private fun now() = SystemClock.uptimeMillis()

    fun onCallStart() { callStartTime = now() }
    fun onCallEnd() { callEndTime = now() }
    fun onDnsStart() { dnsStartTime = now() }
    fun onDnsEnd() { dnsEndTime = now() }
    fun onConnectStart() { connectStartTime = now() }
    fun onConnectEnd() { connectEndTime = now() }
    fun onConnectFailed() { connectFailedTime = now() }
    fun onSecureConnectStart() { secureConnectStartTime = now() }
    fun onSecureConnectEnd() { secureConnectEndTime = now() }
    /**
     * The headers start is stored in requestStartTime, so that field marks the start of the
     * request.
     */
    fun onRequestHeadersStart() { requestStartTime = now() }
    fun onRequestHeadersEnd() { requestHeadersEndTime = now() }
    fun onRequestBodyStart() { requestBodyStartTime = now() }
    fun onRequestBodyEnd() { requestBodyEndTime = now() }
    fun onResponseHeadersStart() { responseHeadersStartTime = now() }
    fun onResponseHeadersEnd() { responseHeadersEndTime = now() }
    fun onResponseBodyStart() { responseBodyStartTime = now() }
    fun onResponseBodyEnd() { responseBodyEndTime = now() }
}
