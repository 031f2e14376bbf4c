// Stand-in for the object store's configuration in the outside database library.
package com.heytap.baselib.database

/**
 * The database file's name, its version and the entity classes it keeps, one table each.
 */
class DatabaseConfig(
        val name: String,
        val version: Int,
        val entities: Array<Class<*>>
)
