/*
 * Holds the outcome of fetching a config: whether it passed, the temp file path and the key it
 * belongs to.
 */
package com.heytap.nearx.cloudconfig.source

import com.heytap.nearx.cloudconfig.bean.ConfigKey

internal data class SourceDownloadResult(
        val isDataValid: Boolean = false,
        val tempConfigFile: String? = "",
        val updateConfig: ConfigKey? = null
) {
    override fun toString() =
            "SourceDownRet(isDataValid=$isDataValid, tempConfigFile=$tempConfigFile, updateConfig=$updateConfig)"
}
