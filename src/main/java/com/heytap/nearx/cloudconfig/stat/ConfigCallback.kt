package com.heytap.nearx.cloudconfig.stat

/**
 * Told of each stage of loading a config, and of its errors.
 */
interface ConfigCallback {
    fun report(stage: Int, path: String = "")

    fun onError(e: Throwable)
}
