// Stand-in for the statistics library's record of one call.
package com.heytap.nearx.taphttp.statitics.bean

/**
 * Mutable record of one call: times start at 0, lists empty.
 */
class CallStat {
    var protocol = ""
    val protocols = mutableListOf<String>()
    var quicDomain = ""
    var quicStartTime = 0L
    var quicDnsTime = 0L
    var quicConnectTime = 0L
    var quicHeaderTime = 0L
    var quicBodyTime = 0L
    val quicErrorMessage = mutableListOf<String>()
    var bodyException = false
    val dnsTimes = mutableListOf<Long>()
    val connectTimes = mutableListOf<Long>()
    val tlsTimes = mutableListOf<Long>()
    val requestTimes = mutableListOf<Long>()
    val responseHeaderTimes = mutableListOf<Long>()
}
