// Stand-in for the outside database library: a small SQLite object store over
// android.database.sqlite, one table per entity class.
package com.heytap.baselib.database

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.heytap.baselib.database.annotation.Column
import com.heytap.baselib.database.param.QueryParam
import java.lang.reflect.Field
import java.lang.reflect.Modifier

/**
 * Table name is the class's simple name; each plain field (String, Int, Long, Boolean, Double) is
 * a column, named after the field unless [Column] names it.
 */
class TapDatabase(context: Context, private val config: DatabaseConfig) {

    private val helper = object : SQLiteOpenHelper(context, config.name, null, config.version) {
        override fun onCreate(db: SQLiteDatabase) {
            for (clazz in config.entities.distinct()) {
                val columns = columnsOf(clazz).joinToString(", ") { "${columnName(it)} ${sqlType(it)}" }
                db.execSQL("CREATE TABLE IF NOT EXISTS ${clazz.simpleName} ($columns)")
            }
        }

        // Only version 1 exists, so there is nothing to upgrade.
        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}
    }

    fun <T> query(param: QueryParam, clazz: Class<T>): List<T>? {
        val db = helper.readableDatabase
        return db.query(clazz.simpleName, null, param.selection, param.selectionArgs, null, null, null)
                .use { cursor -> generateSequence { if (cursor.moveToNext()) read(cursor, clazz) else null }.toList() }
    }

    fun doTransaction(transaction: DbTransaction) {
        val db = helper.writableDatabase
        db.beginTransaction()
        try {
            if (transaction.onTransaction(Handler(db))) {
                db.setTransactionSuccessful()
            }
        } finally {
            db.endTransaction()
        }
    }

    private class Handler(private val db: SQLiteDatabase) : DbHandler {
        override fun delete(where: String, clazz: Class<*>): Int =
                db.delete(clazz.simpleName, where.ifEmpty { null }, null)

        override fun insert(list: List<Any>, type: DbHandler.InsertType): List<Long>? = list.map { entity ->
            val values = ContentValues()
            for (field in columnsOf(entity.javaClass)) {
                when (val value = field.get(entity)) {
                    null -> values.putNull(columnName(field))
                    is Boolean -> values.put(columnName(field), value)
                    is Double -> values.put(columnName(field), value)
                    is Number -> values.put(columnName(field), value.toLong())
                    else -> values.put(columnName(field), value.toString())
                }
            }
            db.insertWithOnConflict(entity.javaClass.simpleName, null, values, SQLiteDatabase.CONFLICT_REPLACE)
        }

        override fun update(values: ContentValues, where: String, clazz: Class<*>): Int =
                db.update(clazz.simpleName, values, where.ifEmpty { null }, null)
    }

    private fun <T> read(cursor: Cursor, clazz: Class<T>): T {
        val entity = clazz.getDeclaredConstructor().newInstance()
        for (field in columnsOf(clazz)) {
            val index = cursor.getColumnIndex(columnName(field))
            if (index < 0 || cursor.isNull(index)) continue
            field.set(entity, when (field.type) {
                String::class.java -> cursor.getString(index)
                Int::class.java, Int::class.javaObjectType -> cursor.getInt(index)
                Long::class.java, Long::class.javaObjectType -> cursor.getLong(index)
                Boolean::class.java, Boolean::class.javaObjectType -> cursor.getInt(index) != 0
                else -> cursor.getDouble(index)
            })
        }
        return entity
    }

    companion object {
        private val plainTypes = setOf<Class<*>>(
                String::class.java,
                Int::class.java, Int::class.javaObjectType,
                Long::class.java, Long::class.javaObjectType,
                Boolean::class.java, Boolean::class.javaObjectType,
                Double::class.java, Double::class.javaObjectType
        )

        private fun columnsOf(clazz: Class<*>): List<Field> = clazz.declaredFields
                .filter { !Modifier.isStatic(it.modifiers) && !it.isSynthetic && it.type in plainTypes }
                .onEach { it.isAccessible = true }

        private fun columnName(field: Field): String = field.getAnnotation(Column::class.java)?.name ?: field.name

        private fun sqlType(field: Field): String = when (field.type) {
            String::class.java -> "TEXT"
            Double::class.java, Double::class.javaObjectType -> "REAL"
            else -> "INTEGER"
        }
    }
}
