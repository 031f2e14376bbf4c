/*
 * Runs a delete on the white-list table and then inserts dnList with replace-on-conflict, both
 * within one onTransaction call, so the list is written only after the delete has run.
 */
package com.heytap.httpdns

import com.heytap.baselib.database.DbHandler
import com.heytap.baselib.database.DbTransaction
import com.heytap.httpdns.whilteList.DomainWhiteEntity

class WhiteListReplacer(private val dnList: List<DomainWhiteEntity>) : DbTransaction {
    override fun onTransaction(db: DbHandler): Boolean {
        db.delete("", DomainWhiteEntity::class.java)
        db.insert(dnList, DbHandler.InsertType.TYPE_INSERT_REPLACE_ON_CONFLICT)
        return true
    }
}
