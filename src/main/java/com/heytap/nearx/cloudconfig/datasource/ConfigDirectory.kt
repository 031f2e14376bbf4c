package com.heytap.nearx.cloudconfig.datasource

import android.content.Context
import java.io.File

/**
 * The folder under the app's files dir that holds the config files, one sub-folder per code.
 */
class ConfigDirectory(context: Context) {
    val root = File(context.filesDir, "cloud_config").apply { mkdirs() }

    private val finalName = Regex("(\\d+)_\\d+\\.db")

    private fun versions(configCode: String): List<Int> =
            File(root, configCode).list().orEmpty().mapNotNull { finalName.matchEntire(it)?.groupValues?.get(1)?.toInt() }

    /**
     * The newest version of the code with a final file here, -1 for none.
     */
    fun findIndex(configCode: String): Int = versions(configCode).maxOrNull() ?: -1

    fun isValid(configCode: String, version: Int): Boolean = version in versions(configCode)
}
