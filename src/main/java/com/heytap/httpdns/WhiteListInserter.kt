/*
 * Adds the given white-list entries with a replace-on-conflict insert and no delete beforehand, so
 * stored rows that are absent from dnList remain.
 */
package com.heytap.httpdns

import com.heytap.baselib.database.DbHandler
import com.heytap.baselib.database.DbTransaction
import com.heytap.httpdns.whilteList.DomainWhiteEntity

class WhiteListInserter(private val dnList: List<DomainWhiteEntity>) : DbTransaction {
    override fun onTransaction(db: DbHandler): Boolean {
        db.insert(dnList, DbHandler.InsertType.TYPE_INSERT_REPLACE_ON_CONFLICT)
        return true
    }
}
