/*
 * Reads a config package from an InputStream, using the same header layout as a download, and
 * stages it for caching. parseStream stops when the directory reports the code and version as
 * valid or already holds an equal or newer file. Otherwise it verifies the content signature and
 * writes the content to a temp_config path. A ConfigTrace from newTrace becomes a successful
 * SourceDownloadResult; no trace gives a failed one with an empty path and no key.
 */
package com.heytap.nearx.cloudconfig.source

import com.heytap.baselib.security.SignatureUtils
import com.heytap.nearx.cloudconfig.api.ConfigPathResolver
import com.heytap.nearx.cloudconfig.api.ConfigSource
import com.heytap.nearx.cloudconfig.bean.ConfigKey
import com.heytap.nearx.cloudconfig.bean.ConfigTrace
import okio.buffer
import okio.sink
import okio.source
import com.heytap.nearx.cloudconfig.datasource.ConfigDirectory
import java.io.File
import java.io.InputStream

internal class StreamConfigSource(
        private val dirConfig: ConfigDirectory,
        private val inputStream: InputStream,
        private val publicKey: String,
        private val newTrace: (key: String) -> ConfigTrace
) : ConfigSource {

    private val converter by lazy {
        object : SourceTask<InputStream, SourceDownloadResult>(this) {}
    }

    /**
     * Set from the header by parseStream; empty until a stream has been read.
     */
    private var configCode: String = ""

    fun readConfig() = converter.execute()

    override fun process(): SourceDownloadResult {
        val trace = parseStream(inputStream)
        return if (trace == null)
            SourceDownloadResult(false, "")
        else SourceDownloadResult(true, trace.path,
                ConfigKey(trace.configCode, trace.type, trace.version)
        )
    }

    private fun parseStream(inputStream: InputStream): ConfigTrace? {
        var trace: ConfigTrace? = null
        try {
            // header: two shorts, total header length, code length and code, version, type; then signature and content
            val downloadBufferedSource = inputStream.source().buffer()
            downloadBufferedSource.readShort()
            downloadBufferedSource.readShort()
            val sumLength = downloadBufferedSource.readInt()
            val codeLength = downloadBufferedSource.readShort()
            val configCodeData = downloadBufferedSource.readByteArray(codeLength.toLong())
            val version = downloadBufferedSource.readInt()
            val type = downloadBufferedSource.readByte().toInt()
            val contentSignLength = (sumLength - 2 - codeLength - 4 - 1).toLong()
            val contentSignData = downloadBufferedSource.readByteArray(contentSignLength)
            val contentByteData = downloadBufferedSource.readByteArray()
            downloadBufferedSource.close()
            // The code bytes are decoded with the platform default charset.
            configCode = String(configCodeData)
            // If the directory reports this code and version as valid, nothing more is done.
            if (dirConfig.isValid(configCode, version)) return null

            val configVersion = dirConfig.findIndex(configCode)
            val currentConfigPath = ConfigPathResolver.resolvePath(dirConfig, configCode, configVersion, type)

            // Example: with recorded version 5 and its file present, an incoming version of 5 or
            // lower returns null; a trace for the existing file is created but not returned.
            if (configVersion >= version && File(currentConfigPath).exists()) {
                trace = newTrace(configCode).apply {
                    this.type = type
                    this.version = configVersion
                    path = currentConfigPath
                }
                return null
            }

            // Reached only when the incoming version is newer or no current file exists.
            val isPassVerify = SignatureUtils.Holder.instance.verify(contentByteData, contentSignData, publicKey)
            if (!isPassVerify) return null
            val tempDecompressConfigPath = ConfigPathResolver.resolvePath(dirConfig, configCode, version, tempPath = "temp_config")
            val zipBufferedSink = File(tempDecompressConfigPath).sink().buffer()
            zipBufferedSink.use {
                zipBufferedSink.write(contentByteData)
                zipBufferedSink.flush()
                zipBufferedSink.close()
            }

            trace = newTrace(configCode).apply {
                this.type = type
                this.version = version
                path = tempDecompressConfigPath
                // Records the type and the incoming version in the trace's cacheInfo.
                cacheInfo.update(this.type, version)
            }
        } catch (ignore: Exception) {
            // a stream that cannot be read yields no trace
        } finally {
            // The stream is closed on every path, so it cannot be reused.
            inputStream.close()
        }
        return trace
    }
}
