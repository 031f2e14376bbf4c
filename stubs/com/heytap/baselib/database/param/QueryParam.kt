// Stand-in for the query parameters of the outside database library.
package com.heytap.baselib.database.param

/**
 * A null selection reads every row.
 */
class QueryParam(
        val selection: String? = null,
        val selectionArgs: Array<String>? = null
)
