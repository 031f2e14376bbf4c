/*
 * Makes annotated service interfaces into proxies that query configs cached as SQLite files under
 * a ConfigDirectory, and loads those files from a download or a stream. Loading runs a source to
 * get a SourceDownloadResult, and only a valid result goes to ConfigFileCacher, whose answer is
 * the (success, path) pair. A proxy call builds a handler list for the method's parameters and
 * hands it, with the config code, to a call adapter chosen from the return type and annotations.
 * getEntityProvider reads a version's rows as CoreEntity column maps, and getEntityConverter maps
 * those onto a class by field name.
 */
package com.heytap.nearx.cloudconfig

import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import com.heytap.nearx.cloudconfig.api.ConfigPathResolver
import com.heytap.nearx.cloudconfig.api.EntityConverter
import com.heytap.nearx.cloudconfig.api.EntityProvider
import com.heytap.nearx.cloudconfig.bean.ConfigTrace
import com.heytap.nearx.cloudconfig.bean.CoreEntity
import com.heytap.nearx.cloudconfig.bean.MethodParams
import com.heytap.nearx.cloudconfig.bean.QueryParams
import com.heytap.nearx.cloudconfig.bean.UpdateConfigItem
import com.heytap.nearx.cloudconfig.datasource.ConfigDirectory
import com.heytap.nearx.cloudconfig.proxy.CountryCodeHandler
import com.heytap.nearx.cloudconfig.proxy.IterableProvider
import com.heytap.nearx.cloudconfig.proxy.ServiceMethod
import com.heytap.nearx.cloudconfig.source.ConfigFileCacher
import com.heytap.nearx.cloudconfig.source.RemoteConfigSource
import com.heytap.nearx.cloudconfig.source.SourceDownloadResult
import com.heytap.nearx.cloudconfig.source.StreamConfigSource
import com.heytap.nearx.cloudconfig.stat.ConfigCallback
import com.heytap.nearx.net.HttpClient
import com.heytap.netprobe.Logger
import java.io.File
import java.io.InputStream
import java.lang.reflect.Proxy
import java.lang.reflect.Type

/**
 * Loads configs into a [ConfigDirectory], checked with publicKey, and queries them through
 * annotated service interfaces made by [create].
 */
class CloudConfig(
        private val context: Context,
        private val publicKey: String,
        private val httpClient: HttpClient = HttpClient(),
        private val callback: ConfigCallback? = null,
        private val regionCode: String = "",
        val logger: Logger = Logger()
) {
    private val directory = ConfigDirectory(context)

    fun context() = context

    fun logger() = logger

    fun regionCode() = regionCode

    /**
     * A service whose methods query the cached config of configCode.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T> create(service: Class<T>, configCode: String): T =
            Proxy.newProxyInstance(service.classLoader, arrayOf(service)) { _, method, args ->
                val factory = CountryCodeHandler.handlerFactory
                // One entry per parameter, in order, so handler positions line up with the call's
                // args.
                val handlers = method.genericParameterTypes.mapIndexed { index, type ->
                    val annotations = method.parameterAnnotations[index]
                    // Only the first annotation the shared factory supports is used; a parameter
                    // with none gets a null handler.
                    annotations.firstOrNull { factory.isSupported(it) }?.let {
                        factory.create<Any?>(this, method, index, type, annotations, it)
                    }
                }
                // The adapter is picked anew on each call, and targetProduct is passed as null.
                val adapter = ServiceMethod.callAdapterFactory.createCallAdapter(method.genericReturnType, method.annotations, this)
                // A method with no parameters gives a null args array, which is replaced with an
                // empty one.
                adapter.execute(null, MethodParams(configCode, handlers), args ?: emptyArray())
            } as T

    /**
     * Downloads the item's file, checks it and caches its database; (success, final path).
     */
    fun loadConfig(item: UpdateConfigItem): Pair<Boolean, String> =
            cache(RemoteConfigSource(directory, httpClient, callback, item, publicKey, RemoteConfigSource.TIMEOUT).fetchResult())

    /**
     * Reads a config file from the stream, checks it and caches its database; (success, final
     * path).
     */
    fun loadConfig(inputStream: InputStream): Pair<Boolean, String> =
            cache(StreamConfigSource(directory, inputStream, publicKey) { ConfigTrace(it) }.readConfig())

    /**
     * An invalid result is not cached and gives (false, "").
     */
    private fun cache(result: SourceDownloadResult): Pair<Boolean, String> =
            if (result.isDataValid) ConfigFileCacher(directory, result, callback).getCacheResult() else Pair(false, "")

    /**
     * The rows of the config's cached database whose columns equal the query map; version 0 is
     * the newest version on disk.
     */
    fun getEntityProvider(configCode: String, version: Int): EntityProvider<*> {
        // The path is fixed when the provider is made, so a version cached later is not seen by
        // it. With version 0 and no final file, findIndex gives -1, which names a "-1_1.db" file
        // that does not exist, so each query gives an empty list.
        val file = File(ConfigPathResolver.resolvePath(directory, configCode, if (version == 0) directory.findIndex(configCode) else version))
        return object : IterableProvider<CoreEntity> {
            override fun query(queryParams: QueryParams): Iterable<CoreEntity> {
                if (!file.exists()) return emptyList()
                // The database is opened read-only and closed after each query. Only the first
                // user table that sqlite_master lists is read; a database with no such table gives
                // an empty list.
                return SQLiteDatabase.openDatabase(file.path, null, SQLiteDatabase.OPEN_READONLY).use { db ->
                    val table = db.rawQuery(
                            "SELECT name FROM sqlite_master WHERE type = 'table' AND name != 'android_metadata' AND name NOT LIKE 'sqlite_%'",
                            null
                    ).use { if (it.moveToFirst()) it.getString(0) else null } ?: return emptyList()
                    val filter = queryParams.getQueryMap()
                    // Each key becomes a quoted column test joined by AND, bound to the values in
                    // the same map order. For example, {country: CN, lang: zh} gives "country" = ?
                    // AND "lang" = ? with args [CN, zh]. An empty map gives a null where clause,
                    // so every row matches.
                    val where = filter.keys.joinToString(" AND ") { "\"$it\" = ?" }.ifEmpty { null }
                    // The table name is double-quoted so any table name works. Rows are collected
                    // until moveToNext returns false.
                    db.query("\"$table\"", null, where, filter.values.toTypedArray(), null, null, null).use { cursor ->
                        generateSequence { if (cursor.moveToNext()) readRow(cursor) else null }.toList()
                    }
                }
            }
        }
    }

    /**
     * Each column keeps its SQLite storage type: integers as Long, reals as Double, blobs as
     * ByteArray, NULL as null and text as String. columnValue later narrows these to field types.
     */
    private fun readRow(cursor: Cursor) = CoreEntity(cursor.columnNames.indices.associate { index ->
        cursor.getColumnName(index) to when (cursor.getType(index)) {
            Cursor.FIELD_TYPE_INTEGER -> cursor.getLong(index)
            Cursor.FIELD_TYPE_FLOAT -> cursor.getDouble(index)
            Cursor.FIELD_TYPE_BLOB -> cursor.getBlob(index)
            Cursor.FIELD_TYPE_NULL -> null
            else -> cursor.getString(index)
        }
    })

    /**
     * For core entities, a converter into the class named by key, built through its no-argument
     * constructor with each field set from the column of its name; null where there is none.
     */
    @Suppress("UNCHECKED_CAST")
    fun <In, Out> getEntityConverter(inType: Type, key: String): EntityConverter<In, Out>? {
        // Only CoreEntity input gets a converter; any other input type gives null.
        if (inType != CoreEntity::class.java) return null
        val constructor = try {
            // The class needs a no-argument constructor, made accessible so a private one works
            // too. A missing class or constructor gives null.
            Class.forName(key).getDeclaredConstructor().apply { isAccessible = true }
        } catch (e: ReflectiveOperationException) {
            return null
        }
        return object : EntityConverter<CoreEntity, Any> {
            /**
             * Each row gets a new instance. Only fields the class itself declares are set, not
             * inherited ones, and a field with no column of its name keeps its constructed value.
             */
            override fun convert(value: CoreEntity): Any? = constructor.newInstance().also { entity ->
                for (field in entity.javaClass.declaredFields) {
                    if (!value.columns.containsKey(field.name)) continue
                    field.isAccessible = true
                    field.set(entity, columnValue(value.columns[field.name], field.type))
                }
            }
        } as EntityConverter<In, Out>
    }

    /**
     * Any value becomes a String by toString for a String field, and non-numbers such as blobs
     * pass unchanged. Numbers narrow to Int, Long, Float or Boolean (nonzero is true), and any
     * other field type gets a Double. For example, a Long 3 gives true for a Boolean field and
     * 3.0f for a Float field.
     */
    private fun columnValue(value: Any?, type: Class<*>): Any? = when {
        value == null -> null
        type == String::class.java -> value.toString()
        value !is Number -> value
        type == Int::class.java || type == Int::class.javaObjectType -> value.toInt()
        type == Long::class.java || type == Long::class.javaObjectType -> value.toLong()
        type == Boolean::class.java || type == Boolean::class.javaObjectType -> value.toLong() != 0L
        type == Float::class.java || type == Float::class.javaObjectType -> value.toFloat()
        else -> value.toDouble()
    }
}
