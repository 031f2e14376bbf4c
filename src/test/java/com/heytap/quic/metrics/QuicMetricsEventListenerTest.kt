/*
 * Drives QuicMetricsEventListener through call-event sequences, advancing the shadow clock between
 * events, and checks the timing rows it writes into the call's CallStat. It also checks that every
 * event is passed unchanged to a wrapped EventListener and, as a typed report, to an
 * EventReporter. fresh() starts each scenario with a new call carrying QuicTimings. connect,
 * exchange and full compose the event order; reports() lists what the reporter should see for
 * full().
 */
package com.heytap.quic.metrics

import android.os.SystemClock
import com.heytap.nearx.okhttp3.*
import com.heytap.nearx.tap.CallStatHelper
import com.heytap.nearx.taphttp.statitics.HttpStatHelper
import com.heytap.nearx.taphttp.statitics.bean.CallStat
import com.heytap.netprobe.EventType
import com.heytap.netprobe.EventType.*
import com.heytap.netprobe.event.CallInfo
import com.heytap.netprobe.event.EventReporter
import com.heytap.netprobe.model.QuicTimings
import java.io.IOException
import java.net.*
import java.time.Duration
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowSystemClock

@RunWith(RobolectricTestRunner::class)
class QuicMetricsEventListenerTest {
    /**
     * Records each event as its name followed by its arguments, so a wrapped run can be compared
     * with a direct run of the same sequence.
     */
    class Rec : EventListener() {
        val log = mutableListOf<List<Any?>>()
        private fun r(vararg a: Any?) { log += a.toList() }
        override fun callStart(call: Call) = r("callStart", call)
        override fun callEnd(call: Call) = r("callEnd", call)
        override fun dnsStart(call: Call, domainName: String) = r("dnsStart", call, domainName)
        override fun dnsEnd(call: Call, domainName: String, inetAddressList: List<InetAddress?>) = r("dnsEnd", call, domainName, inetAddressList)
        override fun connectStart(call: Call, inetSocketAddress: InetSocketAddress, proxy: Proxy) = r("connectStart", call, inetSocketAddress, proxy)
        override fun secureConnectStart(call: Call) = r("secureConnectStart", call)
        override fun secureConnectEnd(call: Call, handshake: Handshake?) = r("secureConnectEnd", call, handshake)
        override fun connectEnd(call: Call, inetSocketAddress: InetSocketAddress, proxy: Proxy, protocol: Protocol?) = r("connectEnd", call, inetSocketAddress, proxy, protocol)
        override fun connectionAcquired(call: Call, connection: Connection) = r("connectionAcquired", call, connection)
        override fun connectionReleased(call: Call, connection: Connection) = r("connectionReleased", call, connection)
        override fun requestHeadersStart(call: Call) = r("requestHeadersStart", call)
        override fun requestHeadersEnd(call: Call, request: Request) = r("requestHeadersEnd", call, request)
        override fun responseHeadersStart(call: Call) = r("responseHeadersStart", call)
        override fun responseHeadersEnd(call: Call, response: Response) = r("responseHeadersEnd", call, response)
        override fun responseBodyStart(call: Call) = r("responseBodyStart", call)
        override fun responseBodyEnd(call: Call, byteCount: Long) = r("responseBodyEnd", call, byteCount)
    }

    class Rep : EventReporter {
        val log = mutableListOf<List<Any?>>()
        override fun report(type: EventType, callInfo: CallInfo, vararg args: Any) {
            // Keeps the call behind the CallInfoAdapter, then the type and arguments; a CallInfo
            // of another class would fail the cast.
            log += listOf((callInfo as CallInfoAdapter).call, type) + args
        }
    }

    private val url = "https://h.test/p"
    /**
     * getByAddress sets the host name without any DNS lookup.
     */
    private val sa = InetSocketAddress(InetAddress.getByAddress("h.test", byteArrayOf(127, 0, 0, 1)), 443)
    private val px = Proxy.NO_PROXY
    private val ips = listOf(sa.address)
    private val hs = Handshake()
    private val conn = Connection(Route(Address(), sa, 0), Protocol.QUIC)
    private val ok = Response(200)
    /**
     * Each fresh() replaces it, and stat() and reports() read the current one.
     */
    private lateinit var call: Call

    /**
     * Advances the uptime clock that SystemClock.uptimeMillis reads under Robolectric.
     */
    private fun t(ms: Long) = ShadowSystemClock.advanceBy(Duration.ofMillis(ms))

    private fun fresh(rec: Rec? = null, rep: Rep? = null, helper: HttpStatHelper? = HttpStatHelper()): EventListener {
        call = Call(Request(HttpUrl(url)))
        CallStatHelper.setQuicTimings(call, QuicTimings())
        return QuicMetricsEventListener(rec, rep, helper)
    }

    private fun stat(): CallStat = CallStatHelper.getCallStat(call)!!

    private fun rows(s: CallStat) = listOf(s.dnsTimes, s.connectTimes, s.tlsTimes, s.requestTimes, s.responseHeaderTimes)

    /**
     * DNS takes 3 ms, connect to TLS start 5 ms, and TLS 7 ms, so the whole connect takes 12 ms.
     */
    private fun connect(l: EventListener) = l.run {
        callStart(call); dnsStart(call, "h.test"); t(3); dnsEnd(call, "h.test", ips)
        connectStart(call, sa, px); t(5); secureConnectStart(call); t(7); secureConnectEnd(call, hs)
        connectEnd(call, sa, px, Protocol.QUIC); connectionAcquired(call, conn)
    }

    private fun exchange(l: EventListener, r: Response) = l.run {
        // 2 ms of request headers plus 9 ms of waiting gives 11 ms from request start to response
        // start; response headers then take 13 ms.
        requestHeadersStart(call); t(2); requestHeadersEnd(call, call.request()); t(9)
        responseHeadersStart(call); t(13); responseHeadersEnd(call, r)
    }

    private fun full(l: EventListener) = l.run {
        connect(this); exchange(this, ok)
        responseBodyStart(call); t(17); responseBodyEnd(call, 9L); connectionReleased(call, conn); callEnd(call)
    }

    /**
     * Each event's reported arguments: TLS end and connect end also carry the URL, and
     * CONNECTION_ACQUIRED carries the route's socket address instead of the connection.
     */
    private fun reports() = listOf(
        listOf(CALL_START), listOf(DNS_START, "h.test"), listOf(DNS_END, "h.test", ips),
        listOf(CONNECTION_START, sa, px), listOf(SECURE_CONNECT_START), listOf(SECURE_CONNECT_END, hs, url),
        listOf(CONNECTION_END, sa, px, Protocol.QUIC, url), listOf(CONNECTION_ACQUIRED, sa),
        listOf(REQUEST_HEADER_START), listOf(REQUEST_HEADER_END, call.request()), listOf(RESPONSE_HEADER_START),
        listOf(RESPONSE_HEADER_END, ok), listOf(RESPONSE_BODY_START), listOf(RESPONSE_BODY_END, 9L),
        listOf(CONNECTION_RELEASED, conn), listOf(CALL_END))

    private fun assertForwarded(rec: Rec, rep: Rep) {
        val direct = Rec().also { full(it) }
        // full() fires 16 events, and the wrapped listener must have seen the same ones in the
        // same order.
        assertEquals(16, direct.log.size)
        assertEquals(direct.log, rec.log)
        assertEquals(reports(), rep.log.map { it.drop(1) })
        // Every report refers to this very call object.
        assertTrue(rep.log.all { it[0] === call })
    }

    @Test
    fun quicCallRecordsOneRowAndForwardsEachEvent() {
        val rec = Rec(); val rep = Rep()
        full(fresh(rec, rep))
        val s = stat()
        // One row per timing list: DNS 3, connect 12 (5 + 7), TLS 7, request 11 (2 + 9), response
        // headers 13.
        assertEquals(listOf(listOf(3L), listOf(12L), listOf(7L), listOf(11L), listOf(13L)), rows(s))
        assertEquals("QUIC", s.protocol)
        assertEquals(listOf("QUIC"), s.protocols)
        // The header time of 24 is 11 + 13, from request start to response headers end; the body
        // time is 17.
        assertEquals(listOf(3L, 12L, 24L, 17L), listOf(s.quicDnsTime, s.quicConnectTime, s.quicHeaderTime, s.quicBodyTime))
        assertForwarded(rec, rep)
    }

    @Test
    fun branches() {
        val ioe = IOException("reset")
        // failed connect: one row, the following callFailed adds none, "HTTP" without a protocol
        fresh().run {
            callStart(call); dnsStart(call, "h.test"); t(3); dnsEnd(call, "h.test", ips)
            connectStart(call, sa, px); t(5); connectFailed(call, sa, px, null, ioe); callFailed(call, ioe)
        }
        // Only the DNS time was measured; the other lists get 0 in the single row.
        assertEquals(listOf(listOf(3L), listOf(0L), listOf(0L), listOf(0L), listOf(0L)), rows(stat()))
        assertEquals(listOf("HTTP"), stat().protocols)

        // failure after the connect: callFailed writes the row, lists padded to equal length
        fresh().run { connect(this); requestHeadersStart(call); t(2); requestHeadersEnd(call, call.request()); callFailed(call, ioe) }
        assertEquals(1, rows(stat()).map { it.size }.toSet().size)
        // The last row keeps DNS, connect and TLS times, and gets 0 for the request and response
        // that never completed.
        assertEquals(listOf(3L, 12L, 7L, 0L, 0L), rows(stat()).map { it.last() })

        // 3xx: timings start over; the follow-up on a pooled connection gets a row of its own
        fresh().run {
            connect(this); exchange(this, Response(302))
            val s = stat()
            // After a 302, the QUIC start time is reset to the current uptime, the other QUIC
            // times are cleared, and protocol is emptied.
            assertEquals(listOf(SystemClock.uptimeMillis(), 0L, 0L, 0L), listOf(s.quicStartTime, s.quicDnsTime, s.quicConnectTime, s.quicHeaderTime))
            assertEquals("", s.protocol)
            connectionAcquired(call, conn); exchange(this, ok)
            // The follow-up reuses the pooled connection, so its row has 0 for DNS, connect and
            // TLS but its own request (11) and response (13) times.
            assertEquals(listOf(listOf(3L, 0L), listOf(12L, 0L), listOf(7L, 0L), listOf(11L, 11L), listOf(13L, 13L)), rows(s))
        }

        // A DNS failure before any connect also records protocol "HTTP".
        fresh().run { callStart(call); dnsStart(call, "h.test"); callFailed(call, UnknownHostException("h.test")) }
        assertEquals(listOf("HTTP"), stat().protocols)

        // no CallStat: events still reach the listener and the reporter
        val rec = Rec(); val rep = Rep()
        full(fresh(rec, rep, null))
        // Without a helper no CallStat is attached, yet forwarding is unchanged.
        assertNull(CallStatHelper.getCallStat(call))
        assertForwarded(rec, rep)
    }
}
