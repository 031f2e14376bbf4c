package com.heytap.nearx.cloudconfig.api

import com.heytap.nearx.cloudconfig.datasource.ConfigDirectory
import java.io.File

/**
 * Names the files of a config inside its directory.
 */
object ConfigPathResolver {
    /**
     * The type of a config whose content is a SQLite database.
     */
    const val TYPE_DATABASE = 1

    /**
     * With tempPath, the temp file "<tempPath>_<code>_<version>" in the directory; else the final
     * file "<code>/<version>_<type>.db".
     */
    fun resolvePath(
            dir: ConfigDirectory,
            configCode: String,
            version: Int,
            type: Int = TYPE_DATABASE,
            tempPath: String = ""
    ): String = if (tempPath.isNotEmpty()) {
        File(dir.root, "${tempPath}_${configCode}_$version").absolutePath
    } else {
        File(File(dir.root, configCode), "${version}_$type.db").absolutePath
    }
}
