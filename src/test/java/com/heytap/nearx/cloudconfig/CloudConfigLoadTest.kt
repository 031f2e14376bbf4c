/*
 * Tests how CloudConfig loads signed config files, either fetched over HTTP from a loopback server
 * or read from a stream. Each test checks the regular files left under the app's cloud_config
 * directory, the row count of the stored SQLite file, and what reached the callback. The callback
 * fills stages and errors as the test runs, so assertions on them only see that test's own loads.
 * The final test drives ConfigFileCacher by hand to check how a downloaded temp file is turned
 * into the stored file.
 */
package com.heytap.nearx.cloudconfig

import com.heytap.nearx.cloudconfig.api.ConfigPathResolver
import com.heytap.nearx.cloudconfig.bean.ConfigKey
import com.heytap.nearx.cloudconfig.bean.UpdateConfigItem
import com.heytap.nearx.cloudconfig.datasource.ConfigDirectory
import com.heytap.nearx.cloudconfig.source.ConfigFileCacher
import com.heytap.nearx.cloudconfig.source.SourceDownloadResult
import com.heytap.nearx.cloudconfig.stat.ConfigCallback
import android.database.sqlite.SQLiteDatabase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class CloudConfigLoadTest {
    private val context = RuntimeEnvironment.getApplication()
    private val stages = mutableListOf<String>()
    private val errors = mutableListOf<Throwable>()
    private val callback = object : ConfigCallback {
        override fun report(stage: Int, path: String) {
            // A report with an empty path is kept as the bare stage number, otherwise as
            // "stage:path"; stage 4 with path p becomes "4:p".
            stages += if (path.isEmpty()) "$stage" else "$stage:$path"
        }

        override fun onError(e: Throwable) {
            errors += e
        }
    }
    /**
     * The key comes from the same generated pair that ConfigFiles.sign uses, so files signed there
     * verify unless a test signs other bytes.
     */
    private val cloudConfig = CloudConfig(context, ConfigFiles.publicKey, callback = callback)
    /**
     * A one-row database, so rows() on a successfully stored copy is expected to give 1.
     */
    private val database = ConfigFiles.database(context.cacheDir, listOf(mapOf("country" to "CN")))
    private val root = File(context.filesDir, "cloud_config")

    private fun load(body: ByteArray, code: Int = 200): Pair<Boolean, String> {
        val server = ConfigFiles.serve(body, code)
        try {
            // The server is stopped in finally, so its port is released even when loadConfig
            // throws.
            return cloudConfig.loadConfig(UpdateConfigItem("code", 1, 3, ConfigFiles.url(server)))
        } finally {
            server.stop(0)
        }
    }

    /**
     * Only regular files are listed, as paths relative to root, so directories created along the
     * way never show up in the expected lists.
     */
    private fun files() = root.walk().filter { it.isFile }.map { it.relativeTo(root).path }.toList()

    /**
     * Opens the stored file read-only and counts the rows of table entity; use closes both the
     * cursor and the database.
     */
    private fun rows(path: String) = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY)
            .use { db -> db.rawQuery("SELECT country FROM entity", null).use { it.count } }

    @Test
    fun loadsConfigFromItsUrl() {
        val (success, path) = load(ConfigFiles.configFile("code", 3, ConfigFiles.gzip(database)))
        assertTrue(success)
        // A file with version 3 and the default type 1 is expected under code/3_1.db.
        assertEquals(File(root, "code/3_1.db").path, path)
        assertEquals(listOf("code/3_1.db"), files())
        assertEquals(1, rows(path))
        // A successful load is expected to report stages 0 to 3 without a path, then stage 4 with
        // the stored path.
        assertEquals(listOf("0", "1", "2", "3", "4:$path"), stages)
    }

    @Test
    fun loadsConfigFromStreamOnce() {
        val file = ConfigFiles.configFile("code", 3, ConfigFiles.gzip(database))
        val (success, path) = cloudConfig.loadConfig(file.inputStream())
        assertTrue(success)
        assertEquals(1, rows(path))
        val modified = File(path).lastModified()
        // Loading the same bytes again is expected to give (false, "") and leave the stored file
        // untouched, which the unchanged lastModified checks.
        assertEquals(Pair(false, ""), cloudConfig.loadConfig(file.inputStream()))
        assertEquals(listOf("code/3_1.db"), files())
        assertEquals(modified, File(path).lastModified())
    }

    @Test
    fun streamOlderThanLocalCopyWritesNothing() {
        cloudConfig.loadConfig(ConfigFiles.configFile("code", 5, ConfigFiles.gzip(database)).inputStream())
        val older = ConfigFiles.configFile("code", 4, ConfigFiles.gzip(database))
        // A version 4 file arriving after version 5 is refused, and only 5_1.db remains.
        assertEquals(Pair(false, ""), cloudConfig.loadConfig(older.inputStream()))
        assertEquals(listOf("code/5_1.db"), files())
    }

    @Test
    fun failedLoadsLeaveNoFile() {
        val content = ConfigFiles.gzip(database)
        // An HTTP 404 fails the load before anything is written.
        assertFalse(load(ConfigFiles.configFile("code", 3, content), 404).first)
        assertEquals(emptyList<String>(), files())

        // The signature covers other bytes, so it does not match the content; the test expects
        // stage -101, one error, and the downloaded temp_file_code_3 left behind.
        val badSign = ConfigFiles.configFile("code", 3, content, sign = ConfigFiles.sign("other".toByteArray()))
        assertFalse(load(badSign).first)
        assertTrue("-101" in stages)
        assertEquals(1, errors.size)
        assertEquals(listOf("temp_file_code_3"), files())

        // Correctly signed content that is not gzip fails at decompression and adds a second
        // error.
        assertFalse(load(ConfigFiles.configFile("code", 3, "not gzip".toByteArray())).first)
        assertEquals(2, errors.size)
    }

    @Test
    fun cacherReusesExistingFileWhileWriteIsClaimed() {
        val dir = ConfigDirectory(context)
        val temp = File(ConfigPathResolver.resolvePath(dir, "code", 3, tempPath = "temp_config"))
        // The download result points at the temp path that the cacher later reads.
        val cacher = ConfigFileCacher(dir, SourceDownloadResult(true, temp.path, ConfigKey("code", 1, 3)), callback)
        temp.writeBytes("not gzip".toByteArray())
        // With only an unreadable temp file and no stored file, the cacher fails.
        assertFalse(cacher.getCacheResult().first)

        val final = File(ConfigPathResolver.resolvePath(dir, "code", 3))
        final.writeBytes(database)
        temp.writeBytes(ConfigFiles.gzip(ConfigFiles.database(context.cacheDir, listOf(mapOf("country" to "A"), mapOf("country" to "B")))))
        // An existing stored file (one row) wins over the two-row temp file: the result is
        // success, the stored file keeps 1 row, and the temp file is deleted.
        assertTrue(cacher.getCacheResult().first)
        assertEquals(1, rows(final.path))
        assertFalse(temp.exists())
    }
}
