// Stand-in for the transaction callback of the outside database library.
package com.heytap.baselib.database

interface DbTransaction {
    /**
     * Runs inside one transaction, which commits when this returns true.
     */
    fun onTransaction(db: DbHandler): Boolean
}
