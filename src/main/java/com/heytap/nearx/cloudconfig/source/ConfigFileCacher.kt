/*
 * Turns a checked download into the final config database. The gzip temp file named in the
 * SourceDownloadResult is inflated to the path ConfigPathResolver gives for the key's code,
 * version and type, then opened read-only with SQLite as a check. process runs decompression and
 * then validation, and returns that path next to the success flag even when a step fails. The
 * writing flag is set by decompression and cleared only after validation opens the file, so the
 * two steps must run in that order.
 */
package com.heytap.nearx.cloudconfig.source

import android.database.SQLException
import android.database.sqlite.SQLiteDatabase
import com.heytap.nearx.cloudconfig.api.ConfigPathResolver
import com.heytap.nearx.cloudconfig.api.ConfigSource
import okio.buffer
import okio.gzip
import okio.sink
import okio.source
import com.heytap.nearx.cloudconfig.datasource.ConfigDirectory
import com.heytap.nearx.cloudconfig.stat.ConfigCallback
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean

internal class ConfigFileCacher(
        private val dirConfig: ConfigDirectory,
        private val downloadResult: SourceDownloadResult,
        private val callback: ConfigCallback?
) : ConfigSource {

    /**
     * Throws on first use when the result carries no key; buildFilePath reads it, so every path
     * lookup depends on it.
     */
    private val updateConfig by lazy {
        downloadResult.updateConfig!!
    }

    private val converter by lazy {
        object : SourceTask<SourceDownloadResult, Pair<Boolean, String>>(this) {}
    }

    // set while the database file is being written, cleared once it has been opened
    private val writing = AtomicBoolean(false)

    fun getCacheResult() = converter.execute()

    override fun process(): Pair<Boolean, String> {
        val dbFile = decompressToFile(downloadResult)
        val isSuccess = if (dbFile != null) isValidDatabase(dbFile) else false
        return Pair(isSuccess, buildFilePath())
    }

    private fun buildFilePath() = ConfigPathResolver.resolvePath(
            dirConfig,
            updateConfig.config_code,
            updateConfig.version,
            updateConfig.type
    )

    private fun decompressToFile(result: SourceDownloadResult): File? {
        if (result.isDataValid) {
            // stage 2: the config file is decompressed
            callback?.report(2)
            val isLocked = writing.compareAndSet(false, true)
            val configFilePath = buildFilePath()
            val dbFile = File(configFilePath)
            // Writes when this call won the flag or no file exists yet; if the flag is already
            // held and the file is present, the temp file is dropped and the existing file is
            // reused.
            if (isLocked || !dbFile.exists()) {
                val parentFile = dbFile.parentFile
                if (parentFile != null && !parentFile.exists()) {
                    parentFile.mkdirs()
                }
                try {
                    val sink = dbFile.sink().buffer()
                    sink.use {
                        // The temp file must hold gzip data; the inflated bytes go straight into
                        // the database path.
                        val downloadGzipSources = File(result.tempConfigFile!!).source().gzip()
                        downloadGzipSources.use {
                            sink.writeAll(downloadGzipSources)
                            sink.flush()
                            sink.close()
                            downloadGzipSources.close()
                        }
                    }
                    File(result.tempConfigFile).delete()
                    return dbFile
                } catch (e: Exception) {
                    // On failure the temp file is kept and null is returned, so process reports
                    // false.
                    callback?.onError(e)
                }
            } else {
                File(result.tempConfigFile).let {
                    if (it.exists()) it.delete()
                }
                return dbFile
            }
        }
        return null
    }

    private fun isValidDatabase(dbFile: File): Boolean {
        if (dbFile.exists()) {
            // stage 3: the database file is checked
            callback?.report(3)
            try {
                dbFile.setWritable(true)
                val database = SQLiteDatabase.openDatabase(dbFile.absolutePath, null, SQLiteDatabase.OPEN_READONLY)
                // The flag is cleared only after a successful open; if openDatabase throws, it
                // stays set.
                writing.set(false)
                if (database.isOpen) {
                    database.close()
                    callback?.report(4, buildFilePath())
                    return true
                }
            } catch (e: SQLException) {
                // Only SQLException is caught here; other exceptions leave this method.
                callback?.onError(e)
            }
        }
        return false
    }
}
