package com.heytap.netprobe

/**
 * The base of [Selector].
 */
interface Query<T>
