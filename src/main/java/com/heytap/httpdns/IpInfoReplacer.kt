/*
 * For every host, carrier and dnsType group that appears in ipList, replaces all stored IpInfo
 * rows with the list's entries; groups not in the list keep their rows.
 */
package com.heytap.httpdns

import android.database.DatabaseUtils
import com.heytap.baselib.database.DbHandler
import com.heytap.baselib.database.DbTransaction
import okhttp3.httpdns.IpInfo

class IpInfoReplacer(private val ipList: List<IpInfo>) : DbTransaction {
    override fun onTransaction(db: DbHandler): Boolean {
        for (ipInfo in ipList) {
            // All deletes run before the single insert, so entries that share a group cannot
            // remove each other.
            db.delete("host = " + DatabaseUtils.sqlEscapeString(ipInfo.host.toString()) + " AND " +
                    "carrier = " + DatabaseUtils.sqlEscapeString(ipInfo.carrier.toString()) + " AND" +
                    " dnsType = " + DatabaseUtils.sqlEscapeString(ipInfo.dnsType.toString()), IpInfo::class.java)
        }
        db.insert(ipList, DbHandler.InsertType.TYPE_INSERT_REPLACE_ON_CONFLICT)
        return true
    }
}
