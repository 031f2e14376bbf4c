/*
 * Downloads one config package over HTTP and checks it before handing it on. process chains
 * downloadConfig, which stores the raw body at a temp_file path, with verifyAndSave, which parses
 * the header, checks the content signature against publicKey and writes the content unchanged to a
 * temp_config path, deleting the download. The result always carries a key built from configItem,
 * whose code, type and version must be non-null, while the flag and path show whether both steps
 * passed. Progress and errors go to the optional callback.
 */
package com.heytap.nearx.cloudconfig.source

import com.heytap.baselib.security.SignatureUtils
import com.heytap.nearx.cloudconfig.api.ConfigPathResolver
import com.heytap.nearx.cloudconfig.api.ConfigSource
import com.heytap.nearx.cloudconfig.bean.ConfigKey
import com.heytap.nearx.cloudconfig.bean.UpdateConfigItem
import okio.BufferedSource
import okio.buffer
import okio.sink
import okio.source
import com.heytap.nearx.cloudconfig.datasource.ConfigDirectory
import com.heytap.nearx.cloudconfig.stat.ConfigCallback
import com.heytap.nearx.net.HttpClient
import com.heytap.nearx.net.HttpRequest
import java.io.File

internal class RemoteConfigSource(
        private val dirConfig: ConfigDirectory,
        private val httpClient: HttpClient,
        private val callback: ConfigCallback?,
        private val configItem: UpdateConfigItem,
        private val publicKey: String,
        private val readTimeout: Int
) : ConfigSource {

    companion object {
        /**
         * Upper bound for the read timeout, 30 000, in the same unit as readTimeout.
         */
        const val TIMEOUT = 30 * 1000
    }

    private val converter by lazy {
        object : SourceTask<UpdateConfigItem, SourceDownloadResult>(this) {}
    }

    /**
     * A null config_code becomes the text "null" through the string template.
     */
    fun configCode() = "${configItem.config_code}"

    fun fetchResult() = converter.execute()

    override fun process(): SourceDownloadResult {
        val (isSuccess, tempFile) = verifyAndSave(downloadConfig())
        return SourceDownloadResult(isSuccess, tempFile,
                ConfigKey(configItem.config_code!!, configItem.type!!, configItem.version!!))
    }

    private fun downloadConfig(): String? {
        try {
            val downloadUrl = this.configItem.url
            if (downloadUrl != null) {
                // stage 0: the download starts
                callback?.report(0)
                val request = HttpRequest.Builder().url(downloadUrl).let {
                    // The read timeout is capped: a readTimeout of 45 000 becomes 30 000, while 20
                    // 000 is passed as is.
                    it.timeout(10_000, if (readTimeout > TIMEOUT) TIMEOUT else readTimeout, -1)
                }.build()
                val result = this.httpClient.execute(request)
                if (result.isSuccessful()) {
                    val tempFilePath = ConfigPathResolver.resolvePath(dirConfig, configItem.config_code!!, configItem.version!!, tempPath = "temp_file")
                    val bufferedSink = File(tempFilePath).sink().buffer()
                    bufferedSink.use {
                        // A null body still leaves an empty file, and its path is returned.
                        result.body()?.also {
                            bufferedSink.write(it)
                        }
                        bufferedSink.flush()
                        bufferedSink.close()
                    }
                    return tempFilePath
                }

            }
        } catch (e: Exception) {
            callback?.onError(e)
        }
        // Reached when the url is null, the response is unsuccessful or an exception occurred.
        return null
    }

    private fun verifyAndSave(tempFilePath: String?): Pair<Boolean, String?> {
        var configTempBufferedSource: BufferedSource? = null
        try {
            if (tempFilePath != null) {
                // stage 1: the downloaded file is checked
                callback?.report(1)
                // header: two shorts, total header length, code length and code, version, type; then signature and content
                configTempBufferedSource = File(tempFilePath).source().buffer()
                configTempBufferedSource.readShort()
                configTempBufferedSource.readShort()
                // sumLength counts the bytes from the code length field through the end of the
                // signature.
                val sumLength = configTempBufferedSource.readInt()
                val codeLength = configTempBufferedSource.readShort()
                // The code bytes and the type byte are read only to move past them.
                configTempBufferedSource.readByteArray(codeLength.toLong())
                // This header version, not configItem.version, names the temp_config file.
                val version = configTempBufferedSource.readInt()
                configTempBufferedSource.readByte()
                val contentSignLength =
                        (sumLength - 2 - codeLength - 4 - 1).toLong()
                val contentSignData =
                        configTempBufferedSource.readByteArray(contentSignLength)
                val contentByteData = configTempBufferedSource.readByteArray()
                configTempBufferedSource.close()
                val isPassVerify =
                        SignatureUtils.Holder.instance.verify(contentByteData, contentSignData, publicKey)
                if (!isPassVerify) {
                    callback?.report(-101)
                    callback?.onError(IllegalArgumentException("配置项文件头部签名校验失败....请检查下载配置项文件是否正常"))
                    return Pair(false, null)
                }
                val tempDecompressConfigPath = ConfigPathResolver.resolvePath(dirConfig, configCode(), version, tempPath = "temp_config")
                val zipBufferedSink = File(tempDecompressConfigPath).sink().buffer()
                zipBufferedSink.use {
                    // The content is written unchanged; ConfigFileCacher later inflates the file
                    // it is given as gzip.
                    zipBufferedSink.write(contentByteData)
                    zipBufferedSink.flush()
                    zipBufferedSink.close()
                }
                // The download is deleted only after the content has been saved.
                File(tempFilePath).delete()
                return Pair(true, tempDecompressConfigPath)
            }
        } catch (e: Exception) {
            callback?.onError(e)
        } finally {
            // Closes the source when parsing throws before the explicit close.
            configTempBufferedSource?.close()
        }
        return Pair(false, null)
    }
}
