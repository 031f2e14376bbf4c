/*
 * Replaces all server host rows stored under one presetHost with list, first setting each entry's
 * carrier in place from the carrier argument through MathUtils.nonNull.
 */
package com.heytap.httpdns

import android.database.DatabaseUtils
import com.heytap.baselib.database.DbHandler
import com.heytap.baselib.database.DbTransaction
import com.heytap.httpdns.serverHost.ServerHostInfo
import com.heytap.netprobe.util.MathUtils

class ServerHostUpdater internal constructor(
        private val presetHost: String,
        private val list: List<ServerHostInfo>, private val carrier: String?) : DbTransaction {
    override fun onTransaction(db: DbHandler): Boolean {
        // Rows are matched only by the presetHost argument, so rows of every carrier under it are
        // removed.
        db.delete("presetHost = " + DatabaseUtils.sqlEscapeString(presetHost), ServerHostInfo::class.java)
        for (serverHostInfo in list) {
            serverHostInfo.carrier = MathUtils.nonNull(carrier)
        }
        db.insert(list, DbHandler.InsertType.TYPE_INSERT_REPLACE_ON_CONFLICT)
        return true
    }
}
