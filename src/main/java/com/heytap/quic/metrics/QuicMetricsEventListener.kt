/*
 * Wraps an OkHttp-style EventListener so that every call event is forwarded to an optional
 * delegate listener, reported to an optional EventReporter, and recorded in that call's
 * QuicTimings and CallStat. A CallStat is created in callStart and attached to the call, and later
 * callbacks fetch it back through CallStatHelper. DNS, connect and TLS durations are held in
 * instance fields between callbacks, then appended to the stat's per-attempt lists when a
 * connection is acquired or fails. Each callback runs the QuicTimings hook before the stat code
 * reads the timings' start and end fields.
 */
package com.heytap.quic.metrics

import android.os.SystemClock
import com.heytap.netprobe.EventType
import com.heytap.netprobe.event.CallInfo
import com.heytap.netprobe.event.EventReporter
import com.heytap.netprobe.dns.DnsSource
import com.heytap.netprobe.model.QuicTimings
import com.heytap.netprobe.util.safeInt
import com.heytap.netprobe.util.safeString
import com.heytap.nearx.okhttp3.Call
import com.heytap.nearx.okhttp3.Connection
import com.heytap.nearx.okhttp3.EventListener
import com.heytap.nearx.okhttp3.Handshake
import com.heytap.nearx.okhttp3.Protocol
import com.heytap.nearx.okhttp3.Request
import com.heytap.nearx.okhttp3.Response
import com.heytap.nearx.tap.ApiTracker
import com.heytap.nearx.tap.CallStatHelper
import com.heytap.nearx.taphttp.statitics.HttpStatHelper
import com.heytap.nearx.taphttp.statitics.bean.CallStat
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.UnknownHostException

/**
 * Each callback first calls super, then the delegate listener, then the reporter. Metrics work
 * only runs when the call has a CallStat.
 */
class QuicMetricsEventListener(
    private val listener: EventListener?,
    private val reporter: EventReporter?,
    private val statHelper: HttpStatHelper?,
) : EventListener() {
    /**
     * These durations live on the listener rather than on the call. Each holds whichever value the
     * most recent dnsEnd, connectEnd or secureConnectEnd wrote.
     */
    private var connectDuration: Long = 0L
    private var tlsDuration: Long = 0L
    /**
     * Set when connectFailed has already appended this attempt's list entries. callFailed reads it
     * to skip appending them a second time. dnsStart and requestHeadersStart clear it.
     */
    private var connectFailed: Boolean = false
    private var dnsDuration: Long = 0L
    /**
     * Compared by exact string equality with stat.protocol, which is filled from Protocol.name.
     */
    private val quicProtocol = "QUIC"

    private fun getCallStat(call: Call): CallStat? = CallStatHelper.getCallStat(call)

    /**
     * Clamps a negative span to zero. For example, start 120 and end 100 give 0, while start 100
     * and end 150 give 50.
     */
    private fun elapsedSince(start: Long, end: Long): Long = if (start > end) 0 else end - start

    private fun toCallInfo(call: Call): CallInfo = CallInfoAdapter(call)

    private fun attachCallStat(call: Call, stat: CallStat) {
        CallStatHelper.setCallStat(call, stat)
    }

    /**
     * Clears the QUIC fields and the three instance durations before a follow-up request, and
     * restarts quicStartTime at the current uptime. The per-attempt lists are left untouched.
     */
    private fun resetQuicTimings(stat: CallStat) {
        dnsDuration = 0L
        connectDuration = 0
        tlsDuration = 0
        stat.quicStartTime = SystemClock.uptimeMillis()
        stat.protocol = ""
        stat.quicDnsTime = 0L
        stat.quicConnectTime = 0L
        stat.quicHeaderTime = 0
        stat.quicErrorMessage.clear()
    }

    /**
     * Appends the current DNS, connect and TLS durations, one entry to each list. The timings
     * argument is not read.
     */
    private fun recordPhaseTimes(stat: CallStat, timings: QuicTimings) {
        stat.dnsTimes.add(dnsDuration)
        stat.connectTimes.add(connectDuration)
        stat.tlsTimes.add(tlsDuration)
    }

    private fun isQuicProtocol(protocol: String): Boolean = protocol == quicProtocol

    /**
     * After the usual forwarding, the body time is computed only for calls whose recorded protocol
     * is QUIC.
     */
    override fun callEnd(call: Call) {
        super.callEnd(call)
        listener?.callEnd(call)
        reporter?.report(EventType.CALL_END, toCallInfo(call))
        CallStatHelper.getQuicTimings(call)?.onCallEnd()

        val stat = getCallStat(call)
        if (stat != null && isQuicProtocol(stat.protocol)) {
            val timings = CallStatHelper.getQuicTimings(call)
            if (timings != null) {
                // Unlike elapsedSince, this is a raw difference, so it goes negative if the start
                // time is later than the end time.
                stat.quicBodyTime = timings.responseBodyEndTime - timings.responseBodyStartTime
                statHelper?.callQuicBody(stat, true)
            }
        }
    }

    /**
     * Reports the exception to statHelper and then closes the stat as unsuccessful. If
     * connectFailed has not already done so, it also appends this attempt's timing entries.
     */
    override fun callFailed(call: Call, ioe: IOException) {
        super.callFailed(call, ioe)
        listener?.callFailed(call, ioe)
        reporter?.report(EventType.CALL_FAILED, toCallInfo(call), ioe)
        CallStatHelper.getQuicTimings(call)?.onCallEnd()

        val stat = getCallStat(call)
        if (stat != null) {
            statHelper?.callException(stat, ioe)

            // A DNS resolution failure adds "HTTP" to the list of attempted protocols.
            if (ioe is UnknownHostException) {
                stat.protocols.add("HTTP")
            }

            // When connectFailed already ran for this attempt, it appended every list entry, so
            // this block is skipped.
            if (!connectFailed) {
                val timings = CallStatHelper.getQuicTimings(call)
                if (timings != null) {
                    recordPhaseTimes(stat, timings)

                    // Pad a missing entry so the per-phase lists stay aligned.
                    if (stat.connectTimes.size - stat.requestTimes.size == 2) {
                        stat.requestTimes.add(0L)
                    }
                    stat.requestTimes.add(
                        elapsedSince(timings.requestStartTime, timings.responseHeadersStartTime)
                    )

                    // Keeps responseHeaderTimes at most one behind requestTimes before appending.
                    // For example, with sizes 3 and 1, a 0 is added to reach 2, and the append
                    // below brings it to 3.
                    if (stat.requestTimes.size - stat.responseHeaderTimes.size == 2) {
                        stat.responseHeaderTimes.add(0L)
                    }
                    // No headers were received on a failed call, so the header time is recorded as
                    // 0.
                    stat.responseHeaderTimes.add(0L)
                }
            }

            statHelper?.callEnd(stat, false)

            // The QUIC body outcome is reported as failed only when the recorded protocol is QUIC.
            if (isQuicProtocol(stat.protocol)) {
                statHelper?.callQuicBody(stat, false)
            }
        }
    }

    /**
     * Starts the call's timings and asks statHelper for a CallStat keyed by host, encoded path and
     * network type. If one is returned, it is attached to the call so later callbacks can find it.
     */
    override fun callStart(call: Call) {
        super.callStart(call)
        listener?.callStart(call)
        reporter?.report(EventType.CALL_START, toCallInfo(call))
        CallStatHelper.getQuicTimings(call)?.onCallStart()

        val url = call.request().url
        statHelper?.callStart(url.host(), url.encodedPath(), call.request().networkType())?.let {
            attachCallStat(call, it)
        }
    }

    override fun connectEnd(
        call: Call,
        inetSocketAddress: InetSocketAddress,
        proxy: Proxy,
        protocol: Protocol?
    ) {
        super.connectEnd(call, inetSocketAddress, proxy, protocol)
        listener?.connectEnd(call, inetSocketAddress, proxy, protocol)
        // When protocol is null, a new Any() is passed so the reporter still receives a non-null
        // argument.
        reporter?.report(
            EventType.CONNECTION_END,
            toCallInfo(call),
            inetSocketAddress,
            proxy,
            protocol ?: Any(),
            call.request().url.toString()
        )

        CallStatHelper.getQuicTimings(call)?.onConnectEnd()

        val stat = getCallStat(call)
        if (stat != null) {
            val timings = CallStatHelper.getQuicTimings(call)
            if (timings != null) {
                // connectDuration is clamped and later goes into connectTimes. quicConnectTime, on
                // the next line, keeps the raw difference.
                connectDuration = elapsedSince(timings.connectStartTime, timings.connectEndTime)
                stat.quicConnectTime = timings.connectEndTime - timings.connectStartTime
            }
        }
    }

    /**
     * Closes out the failed attempt by appending an entry to every per-phase list, with request
     * and header times set to 0. It then records the protocol and tells statHelper the failed
     * address and DNS source.
     */
    override fun connectFailed(
        call: Call,
        inetSocketAddress: InetSocketAddress,
        proxy: Proxy,
        protocol: Protocol?,
        ioe: IOException,
    ) {
        super.connectFailed(call, inetSocketAddress, proxy, protocol, ioe)
        listener?.connectFailed(call, inetSocketAddress, proxy, protocol, ioe)
        reporter?.report(
            EventType.CONNECTION_FAILED,
            toCallInfo(call),
            inetSocketAddress,
            proxy,
            ioe
        )

        CallStatHelper.getQuicTimings(call)?.onConnectFailed()

        CallStatHelper.getCallStat(call)?.let { stat ->
            connectFailed = true
            stat.dnsTimes.add(dnsDuration)
            stat.connectTimes.add(connectDuration)
            stat.tlsTimes.add(tlsDuration)
            stat.requestTimes.add(0L)

            if (stat.requestTimes.size - stat.responseHeaderTimes.size == 2) {
                stat.responseHeaderTimes.add(0L)
            }
            stat.responseHeaderTimes.add(0L)

            // With no negotiated protocol, the attempt is recorded as "HTTP".
            stat.protocol = protocol?.name ?: "HTTP"
            stat.protocols.add(stat.protocol)

            // The DNS type stored on the call is converted to a DnsSource for the failure report.
            val dnsSource = DnsSource.from(CallStatHelper.getDnsType(call).safeInt())
            statHelper?.connFailed(
                stat,
                inetSocketAddress.address?.hostAddress.safeString(),
                dnsSource,
                ioe
            )
        }
    }

    /**
     * Only forwards to the delegate. No reporting or timing happens here.
     */
    override fun connectSocketEnd(call: Call, inetSocketAddress: InetSocketAddress, proxy: Proxy) {
        super.connectSocketEnd(call, inetSocketAddress, proxy)
        listener?.connectSocketEnd(call, inetSocketAddress, proxy)
    }

    override fun connectStart(call: Call, inetSocketAddress: InetSocketAddress, proxy: Proxy) {
        super.connectStart(call, inetSocketAddress, proxy)
        listener?.connectStart(call, inetSocketAddress, proxy)
        reporter?.report(
            EventType.CONNECTION_START,
            toCallInfo(call),
            inetSocketAddress,
            proxy
        )

        CallStatHelper.getQuicTimings(call)?.onConnectStart()
    }

    /**
     * Stores the route's network on the call, then appends the phase durations and records the
     * negotiated protocol, address and DNS source in the stat. The connection is passed to
     * ApiTracker whether or not a stat exists.
     */
    override fun connectionAcquired(call: Call, connection: Connection) {
        super.connectionAcquired(call, connection)
        listener?.connectionAcquired(call, connection)
        CallStatHelper.setNetwork(call, connection.route().address().network)
        reporter?.report(
            EventType.CONNECTION_ACQUIRED,
            toCallInfo(call),
            connection.route().socketAddress() ?: ""
        )

        getCallStat(call)?.let { stat ->
            CallStatHelper.getQuicTimings(call)?.let { timings ->
                recordPhaseTimes(stat, timings)
            }

            val dnsType = connection.route().dnsType
            val protocol = connection.protocol()
            // This value decides whether the later QUIC-only branches in callEnd, callFailed and
            // responseHeadersEnd run.
            stat.protocol = protocol?.name.safeString()
            stat.protocols.add(stat.protocol)

            statHelper?.connAcquire(
                stat,
                connection.route().socketAddress().address?.hostAddress.safeString(),
                DnsSource.from(dnsType),
                connection.route().address().network
            )

            // Overwrites the domain set in dnsStart with the resolved address's host name.
            connection.route().socketAddress().address?.hostName?.let { hostName ->
                stat.quicDomain = hostName
            }
        }

        val currentAddress = connection.route().socketAddress().address?.hostAddress.safeString()
        ApiTracker.trackConnection(call.request(), currentAddress)
    }

    override fun connectionReleased(call: Call, connection: Connection) {
        super.connectionReleased(call, connection)
        listener?.connectionReleased(call, connection)
        reporter?.report(EventType.CONNECTION_RELEASED, toCallInfo(call), connection)
    }

    /**
     * Computes the DNS span for the current attempt. It is kept in dnsDuration until
     * connectionAcquired or connectFailed appends it.
     */
    override fun dnsEnd(call: Call, domainName: String, inetAddressList: List<InetAddress?>) {
        super.dnsEnd(call, domainName, inetAddressList)
        listener?.dnsEnd(call, domainName, inetAddressList)
        reporter?.report(EventType.DNS_END, toCallInfo(call), domainName, inetAddressList)

        CallStatHelper.getQuicTimings(call)?.onDnsEnd()

        getCallStat(call)?.let { stat ->
            CallStatHelper.getQuicTimings(call)?.let { timings ->
                dnsDuration = elapsedSince(timings.dnsStartTime, timings.dnsEndTime)
                // Raw difference, not clamped like dnsDuration.
                stat.quicDnsTime = timings.dnsEndTime - timings.dnsStartTime
            }
        }
    }

    /**
     * Starts a new attempt's DNS phase, records the queried domain, and clears connectFailed so
     * the flag from an earlier attempt does not suppress callFailed's bookkeeping.
     */
    override fun dnsStart(call: Call, domainName: String) {
        super.dnsStart(call, domainName)
        listener?.dnsStart(call, domainName)
        reporter?.report(EventType.DNS_START, toCallInfo(call), domainName)

        CallStatHelper.getQuicTimings(call)?.onDnsStart()

        getCallStat(call)?.let { stat ->
            connectFailed = false
            stat.quicDomain = domainName
        }
    }

    /**
     * Only forwards to the delegate.
     */
    override fun newSteam(call: Call) {
        super.newSteam(call)
        listener?.newSteam(call)
    }

    /**
     * Marks the end of the request body in the call's timings. Nothing is written to the stat
     * here.
     */
    override fun requestBodyEnd(call: Call, byteCount: Long) {
        super.requestBodyEnd(call, byteCount)
        listener?.requestBodyEnd(call, byteCount)
        reporter?.report(EventType.REQUEST_BODY_END, toCallInfo(call), byteCount)

        CallStatHelper.getQuicTimings(call)?.onRequestBodyEnd()
    }

    /**
     * Marks the start of the request body in the call's timings.
     */
    override fun requestBodyStart(call: Call) {
        super.requestBodyStart(call)
        listener?.requestBodyStart(call)
        reporter?.report(EventType.REQUEST_BODY_START, toCallInfo(call))

        CallStatHelper.getQuicTimings(call)?.onRequestBodyStart()
    }

    /**
     * Only forwards to the delegate.
     */
    override fun requestEnd(call: Call, done: Boolean) {
        super.requestEnd(call, done)
        listener?.requestEnd(call, done)
    }

    override fun requestHeadersEnd(call: Call, request: Request) {
        super.requestHeadersEnd(call, request)
        listener?.requestHeadersEnd(call, request)
        reporter?.report(EventType.REQUEST_HEADER_END, toCallInfo(call), request)

        CallStatHelper.getQuicTimings(call)?.onRequestHeadersEnd()
    }

    /**
     * Clears connectFailed because a request is now being sent on an established connection.
     */
    override fun requestHeadersStart(call: Call) {
        super.requestHeadersStart(call)
        listener?.requestHeadersStart(call)
        reporter?.report(EventType.REQUEST_HEADER_START, toCallInfo(call))

        CallStatHelper.getQuicTimings(call)?.onRequestHeadersStart()
        connectFailed = false
    }

    /**
     * The response body end and start marks recorded here are the ones callEnd subtracts for
     * quicBodyTime.
     */
    override fun responseBodyEnd(call: Call, byteCount: Long) {
        super.responseBodyEnd(call, byteCount)
        listener?.responseBodyEnd(call, byteCount)
        reporter?.report(EventType.RESPONSE_BODY_END, toCallInfo(call), byteCount)

        CallStatHelper.getQuicTimings(call)?.onResponseBodyEnd()
    }

    override fun responseBodyStart(call: Call) {
        super.responseBodyStart(call)
        listener?.responseBodyStart(call)
        reporter?.report(EventType.RESPONSE_BODY_START, toCallInfo(call))

        CallStatHelper.getQuicTimings(call)?.onResponseBodyStart()
    }

    /**
     * Only forwards to the delegate.
     */
    override fun responseEnd(call: Call, done: Boolean, response: Response?) {
        super.responseEnd(call, done, response)
        listener?.responseEnd(call, done, response)
    }

    /**
     * Records the status code, the header timing and, for QUIC, the header latency. A redirect
     * code resets the QUIC fields for the next request, and any other code closes the stat as
     * successful.
     */
    override fun responseHeadersEnd(call: Call, response: Response) {
        super.responseHeadersEnd(call, response)
        listener?.responseHeadersEnd(call, response)
        reporter?.report(EventType.RESPONSE_HEADER_END, toCallInfo(call), response)
        CallStatHelper.getQuicTimings(call)?.onResponseHeadersEnd()

        // The response code is tracked even when the call has no CallStat.
        ApiTracker.trackResponseCode(call.request(), response.code.safeInt())

        getCallStat(call)?.let { stat ->
            val code = response.code.safeInt()
            statHelper?.callResponseHeadersEnd(stat, code, stat.protocol)

            CallStatHelper.getQuicTimings(call)?.let { timings ->
                if (isQuicProtocol(stat.protocol)) {
                    // Measures from request start to the end of the response headers, so it covers
                    // both sending the request and receiving the headers.
                    stat.quicHeaderTime = timings.responseHeadersEndTime - timings.requestStartTime
                    statHelper?.callQuicEnd(stat, true)
                }

                // Same padding as in callFailed. It keeps responseHeaderTimes no more than one
                // entry behind requestTimes.
                if (stat.requestTimes.size - stat.responseHeaderTimes.size == 2) {
                    stat.responseHeaderTimes.add(0L)
                }
                stat.responseHeaderTimes.add(
                    elapsedSince(timings.responseHeadersStartTime, timings.responseHeadersEndTime)
                )
            }

            // A 3xx response leads to a follow-up request, so the QUIC timings start over.
            if (code in 300..399) {
                resetQuicTimings(stat)
            } else {
                // A non-redirect response ends the stat here, before the body is read.
                statHelper?.callEnd(stat, true)
                stat.bodyException = true
            }
        }
    }

    /**
     * Appends the request phase, measured from request start to the first response header, to
     * requestTimes.
     */
    override fun responseHeadersStart(call: Call) {
        super.responseHeadersStart(call)
        listener?.responseHeadersStart(call)
        reporter?.report(EventType.RESPONSE_HEADER_START, toCallInfo(call))

        CallStatHelper.getQuicTimings(call)?.onResponseHeadersStart()

        getCallStat(call)?.let { stat ->
            CallStatHelper.getQuicTimings(call)?.let { timings ->
                if (stat.connectTimes.size - stat.requestTimes.size == 2) {
                    stat.requestTimes.add(0L)
                }
                stat.requestTimes.add(
                    elapsedSince(timings.requestStartTime, timings.responseHeadersStartTime)
                )
            }
        }
    }

    /**
     * Stores the TLS handshake span in tlsDuration. connectionAcquired or connectFailed later
     * appends it to tlsTimes.
     */
    override fun secureConnectEnd(call: Call, handshake: Handshake?) {
        super.secureConnectEnd(call, handshake)
        listener?.secureConnectEnd(call, handshake)
        reporter?.report(
            EventType.SECURE_CONNECT_END,
            toCallInfo(call),
            handshake ?: Any(),
            call.request().url.toString()
        )

        CallStatHelper.getQuicTimings(call)?.onSecureConnectEnd()

        getCallStat(call)?.let {
            // The null check is done inside the block instead of with a safe call, so a missing
            // timings object leaves tlsDuration unchanged.
            CallStatHelper.getQuicTimings(call).let { timings ->
                if (timings != null) {
                    tlsDuration =
                        elapsedSince(timings.secureConnectStartTime, timings.secureConnectEndTime)
                }
            }
        }
    }

    /**
     * Marks the start of the TLS handshake. secureConnectEnd reads this mark when it computes
     * tlsDuration.
     */
    override fun secureConnectStart(call: Call) {
        super.secureConnectStart(call)
        listener?.secureConnectStart(call)
        reporter?.report(EventType.SECURE_CONNECT_START, toCallInfo(call))

        CallStatHelper.getQuicTimings(call)?.onSecureConnectStart()
    }
}
