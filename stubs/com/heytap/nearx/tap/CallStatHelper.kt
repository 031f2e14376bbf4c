// Stand-in for the HTTP engine's per-call state: what the engine attaches to each call.
package com.heytap.nearx.tap

import android.net.Network
import com.heytap.nearx.okhttp3.Call
import com.heytap.nearx.taphttp.statitics.bean.CallStat
import com.heytap.netprobe.model.QuicTimings
import java.util.WeakHashMap

/**
 * Each Call's state sits in a locked WeakHashMap and is made on first access; getters on an unseen
 * call give null.
 */
object CallStatHelper {
    private class CallState {
        var callStat: CallStat? = null
        var quicTimings: QuicTimings? = null
        var dnsType: Int? = null
        var network: Network? = null
    }

    private val states = WeakHashMap<Call, CallState>()

    private fun <T> state(call: Call, block: CallState.() -> T): T =
            synchronized(states) { states.getOrPut(call) { CallState() }.block() }

    fun getCallStat(call: Call): CallStat? = state(call) { callStat }

    fun setCallStat(call: Call, stat: CallStat) = state(call) { callStat = stat }

    fun getQuicTimings(call: Call): QuicTimings? = state(call) { quicTimings }

    fun setQuicTimings(call: Call, timings: QuicTimings) = state(call) { quicTimings = timings }

    fun getDnsType(call: Call): Int? = state(call) { dnsType }

    fun setDnsType(call: Call, type: Int) = state(call) { dnsType = type }

    fun setNetwork(call: Call, network: Network?) = state(call) { this.network = network }
}
