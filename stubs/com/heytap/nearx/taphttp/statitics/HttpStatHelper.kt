// Stand-in for the statistics library's helper: callStart makes the call's CallStat; the other
// calls stand in for the statistics upload, which is not rebuilt, and do nothing.
package com.heytap.nearx.taphttp.statitics

import android.net.Network
import com.heytap.nearx.taphttp.statitics.bean.CallStat
import com.heytap.netprobe.dns.DnsSource
import java.io.IOException

open class HttpStatHelper {
    open fun callStart(host: String, path: String, networkType: Int): CallStat? = CallStat()

    open fun callEnd(stat: CallStat, success: Boolean) {}

    open fun callException(stat: CallStat, ioe: IOException) {}

    open fun callQuicBody(stat: CallStat, success: Boolean) {}

    open fun callQuicEnd(stat: CallStat, success: Boolean) {}

    open fun callResponseHeadersEnd(stat: CallStat, code: Int, protocol: String) {}

    open fun connAcquire(stat: CallStat, address: String, dnsSource: DnsSource, network: Network?) {}

    open fun connFailed(stat: CallStat, address: String, dnsSource: DnsSource, ioe: IOException) {}
}
