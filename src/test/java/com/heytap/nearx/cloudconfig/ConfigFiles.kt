/*
 * Builds the fixtures for the cloud-config tests: SQLite table bytes, gzip, signed config files,
 * and a loopback HTTP server that serves them. Data flows from database to gzip to configFile,
 * which signs the content with the same key pair whose public half CloudConfig is given. The
 * result is then either served by serve/url or read as a stream. The key pair is created once,
 * when this object is first used, and is shared by every test in the process.
 */
package com.heytap.nearx.cloudconfig

import android.database.sqlite.SQLiteDatabase
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyPairGenerator
import java.security.Signature
import java.util.Base64
import java.util.zip.GZIPOutputStream

/**
 * Builds signed config files (a gzipped SQLite table) and serves them from a loopback server.
 */
object ConfigFiles {
    /**
     * A 2048-bit RSA pair; publicKey is the X.509 encoding of its public half, in Base64.
     */
    private val keys = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
    val publicKey: String = Base64.getEncoder().encodeToString(keys.public.encoded)

    /** A SQLite file holding table `entity` with a row per map, every column TEXT. */
    fun database(dir: File, rows: List<Map<String, String>>): ByteArray {
        val file = File.createTempFile("config", ".db", dir)
        // The temp file is deleted at once, so openOrCreateDatabase starts from no file at that
        // path.
        file.delete()
        SQLiteDatabase.openOrCreateDatabase(file, null).use { db ->
            db.execSQL("CREATE TABLE entity (" + rows.first().keys.joinToString(", ") { "$it TEXT" } + ")")
            // Columns come from the first row's keys, so an empty list throws from first(), and
            // every row must list its keys in the same order, since values are bound by position.
            rows.forEach { row ->
                db.execSQL("INSERT INTO entity VALUES (" + row.keys.joinToString(", ") { "?" } + ")", row.values.toTypedArray())
            }
        }
        // The bytes are read only after use has closed the database, then the temp file is
        // removed.
        return file.readBytes().also { file.delete() }
    }

    fun gzip(data: ByteArray): ByteArray =
            ByteArrayOutputStream().also { out -> GZIPOutputStream(out).use { it.write(data) } }.toByteArray()

    /** The config file: header, signature over content, then content. */
    fun configFile(code: String, version: Int, content: ByteArray, type: Int = 1, sign: ByteArray = sign(content)): ByteArray {
        val codeBytes = code.toByteArray()
        val out = ByteArrayOutputStream()
        DataOutputStream(out).apply {
            writeShort(1)
            writeShort(0)
            // This counts the header bytes after this int; for code "code" and a 256-byte
            // signature from the 2048-bit key, it is 2 + 4 + 4 + 1 + 256 = 267. The content that
            // follows is not counted.
            writeInt(2 + codeBytes.size + 4 + 1 + sign.size)
            writeShort(codeBytes.size)
            write(codeBytes)
            writeInt(version)
            writeByte(type)
            write(sign)
            write(content)
        }
        return out.toByteArray()
    }

    /**
     * Signs the content alone with SHA256withRSA; tests pass other bytes here to get a signature
     * that does not match.
     */
    fun sign(data: ByteArray): ByteArray = Signature.getInstance("SHA256withRSA").run {
        initSign(keys.private)
        update(data)
        sign()
    }

    /** Serves body with code at /config on 127.0.0.1; stop it after use. */
    fun serve(body: ByteArray, code: Int = 200): HttpServer =
            HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
                // Every request under /config gets the same code and full body, with its length
                // declared up front.
                createContext("/config") { exchange ->
                    exchange.sendResponseHeaders(code, body.size.toLong())
                    exchange.responseBody.use { it.write(body) }
                }
                // Port 0 lets the system pick a free port, which url reads back from the server's
                // address.
                start()
            }

    fun url(server: HttpServer) = "http://127.0.0.1:${server.address.port}/config"
}
