package com.heytap.netprobe.event

import com.heytap.netprobe.EventType

/**
 * Receives each call event with its arguments. The listener's caller hands it in.
 */
interface EventReporter {
    fun report(type: EventType, callInfo: CallInfo, vararg args: Any)
}
