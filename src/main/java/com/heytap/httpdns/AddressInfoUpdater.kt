/*
 * Replaces the stored record for one host, carrier and dnsType key with the given AddressInfo and
 * its IP list. onTransaction first clears and rewrites the AddressInfo row, then clears and
 * rewrites the IpInfo rows under the same three-column key. Rows stored under any other key are
 * left untouched.
 */
package com.heytap.httpdns

import android.database.DatabaseUtils
import com.heytap.baselib.database.DbHandler
import com.heytap.baselib.database.DbTransaction
import com.heytap.httpdns.dnsList.AddressInfo
import okhttp3.httpdns.IpInfo

class AddressInfoUpdater(private val addressInfo: AddressInfo) : DbTransaction {
    override fun onTransaction(db: DbHandler): Boolean {
        // Each key value goes through toString() and then sqlEscapeString, so a host of a'b
        // appears in the condition as 'a''b'.
        db.delete("host = " + DatabaseUtils.sqlEscapeString(addressInfo.host.toString()) + " AND " +
                "carrier = " + DatabaseUtils.sqlEscapeString(addressInfo.carrier.toString()) + " AND " +
                "dnsType = " + DatabaseUtils.sqlEscapeString(addressInfo.dnsType.toString()),
                AddressInfo::class.java)
        db.insert(
                listOf(addressInfo),
                DbHandler.InsertType.TYPE_INSERT_REPLACE_ON_CONFLICT
        )
        db.delete("host = " + DatabaseUtils.sqlEscapeString(addressInfo.host.toString()) + " AND " +
                                "carrier = " + DatabaseUtils.sqlEscapeString(addressInfo.carrier.toString()) + " AND " +
                                "dnsType = " + DatabaseUtils.sqlEscapeString(addressInfo.dnsType.toString()),
                        IpInfo::class.java)
        db.insert(
                addressInfo.ipList,
                DbHandler.InsertType.TYPE_INSERT_REPLACE_ON_CONFLICT
        )
        return true
    }
}
