package com.heytap.netprobe.event

/**
 * The call that an event is about, as the reporter sees it.
 */
interface CallInfo
