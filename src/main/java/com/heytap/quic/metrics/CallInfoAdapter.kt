package com.heytap.quic.metrics

import com.heytap.nearx.okhttp3.Call
import com.heytap.netprobe.event.CallInfo

/**
 * Hands the engine's call to the reporter as a [CallInfo].
 */
class CallInfoAdapter(val call: Call) : CallInfo
