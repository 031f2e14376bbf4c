// Stand-in for the write handle of the outside database library.
package com.heytap.baselib.database

import android.content.ContentValues

interface DbHandler {
    /**
     * An empty where deletes every row of the class's table.
     */
    fun delete(where: String, clazz: Class<*>): Int

    /**
     * Inserts each entity into its class's table and gives the new row ids.
     */
    fun insert(list: List<Any>, type: InsertType): List<Long>?

    fun update(values: ContentValues, where: String, clazz: Class<*>): Int

    enum class InsertType {
        TYPE_INSERT_REPLACE_ON_CONFLICT
    }
}
