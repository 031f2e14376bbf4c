package com.heytap.nearx.cloudconfig.source

import com.heytap.nearx.cloudconfig.api.ConfigSource

/**
 * Runs a source's stage and gives its result as Out.
 */
internal abstract class SourceTask<In, Out>(private val source: ConfigSource) {
    @Suppress("UNCHECKED_CAST")
    fun execute(): Out = source.process() as Out
}
