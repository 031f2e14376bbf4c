/*
 * Gives one shared SQLite store for server host, white list, domain unit, IP and address tables,
 * reached through a TapDatabase that opens on first use. getInstance builds a single HttpDnsDao.
 * Reads pass their values as bound QueryParam arguments, while writes run inside doTransaction,
 * either through the separate DbTransaction classes or through inline objects that build escaped
 * conditions with sqlLiteral. Every public method catches any Exception, logs a warning when a
 * logger is set, and then returns null, an empty collection or nothing.
 */
package com.heytap.httpdns

import android.content.ContentValues
import android.content.Context
import android.database.DatabaseUtils
import com.heytap.baselib.database.DatabaseConfig
import com.heytap.baselib.database.DbHandler
import com.heytap.baselib.database.DbTransaction
import com.heytap.baselib.database.TapDatabase
import com.heytap.baselib.database.param.QueryParam
import com.heytap.httpdns.dnsList.AddressInfo
import com.heytap.httpdns.domainUnit.DomainUnitEntity
import com.heytap.httpdns.serverHost.ServerHostInfo
import com.heytap.httpdns.whilteList.DomainWhiteEntity
import com.heytap.netprobe.Logger
import com.heytap.netprobe.dns.DnsSource
import com.heytap.netprobe.util.MathUtils
import okhttp3.httpdns.IpInfo

class HttpDnsDao private constructor(
        val context: Context,
        private val logger: Logger?,
        private var dbSuffix: String?
) {

    /**
     * Computed once, on the first access to database: a null or empty dbSuffix gives
     * net_okhttp_v2.db, while a suffix such as abc gives net_okhttp_v2_abc.db.
     */
    private val dbName by lazy {
        if (dbSuffix.isNullOrEmpty()) {
            DATABASE_NAME
        } else {
            "$DATABASE_PREFIX$dbSuffix$DATABASE_POSTFIX"
        }
    }

    /**
     * Opened on first access with version 1; every table the methods below read or write comes
     * from one of these entity classes.
     */
    val database: TapDatabase by lazy {
        TapDatabase(
                context, DatabaseConfig(
                dbName,
                DATABASE_VERSION, arrayOf(
                DomainUnitEntity::class.java,
                DomainWhiteEntity::class.java,
                ServerHostInfo::class.java,
                IpInfo::class.java,
                DomainUnitEntity::class.java,
                AddressInfo::class.java
        )))
    }

    /**
     * Returns whatever the unfiltered query yields, and null when it throws.
     */
    fun queryServerHostList(): List<ServerHostInfo>? {
        var list: List<ServerHostInfo>? = null
        try {
            list = database.query(QueryParam(), ServerHostInfo::class.java)
        } catch (e: Exception) {
            logger?.warn(TAG, "queryServerHostList sqlite error")
        }
        return list
    }

    /**
     * IpInfoReplacer clears every host, carrier and dnsType group that appears in ipList before
     * inserting the list.
     */
    fun insertOrReplaceIpInfo(ipList: List<IpInfo>) {
        try {
            database.doTransaction(IpInfoReplacer(ipList))
        } catch (e: Exception) {
            logger?.warn(TAG, "insertOrReplaceIpInfo sqlite error")
        }
    }

    /**
     * Only rewrites the failure fields of rows that match an entry on all six key columns. An
     * entry with no matching row is not inserted, and the update count for each entry is logged.
     */
    fun updateIpInfo(ipList: List<IpInfo>) {
        try {
            database.doTransaction(object : DbTransaction {
                override fun onTransaction(db: DbHandler): Boolean {
                    for (ipInfo in ipList) {
                        val values = ContentValues()
                        values.put("failCount", ipInfo.failCount)
                        values.put("failTime", ipInfo.failTime)
                        values.put("failMsg", ipInfo.failMsg)
                        // Numbers pass through sqlLiteral as well, so a port of 443 is compared as
                        // '443' and a null value as 'null'.
                        val updateResult = db.update(
                                values, "host = " + sqlLiteral(ipInfo.host) +
                                " AND " + "carrier = " + sqlLiteral(ipInfo.carrier) +
                                " AND" + " dnsType = " + sqlLiteral(ipInfo.dnsType) +
                                " AND" + " ip = " + sqlLiteral(ipInfo.ip) +
                                " AND" + " port = " + sqlLiteral(ipInfo.port) +
                                " AND" + " dn_unit_set = " + sqlLiteral(ipInfo.dnUnitSet),
                                IpInfo::class.java
                        )
                        logger?.warn(TAG, "updateIpInfo $ipInfo result $updateResult")
                    }
                    return true
                }
            })
        } catch (e: Exception) {
            logger?.warn(TAG, "updateIpInfo sqlite error")
        }
    }

    /**
     * Unlike queryServerHostList, this falls back to an empty list both when the query returns
     * null and when it throws.
     */
    fun queryWhiteDomainList(): List<DomainWhiteEntity> {
        var list: List<DomainWhiteEntity>
        try {
            list = database.query(QueryParam(), DomainWhiteEntity::class.java) ?: emptyList()
        } catch (e: Exception) {
            logger?.warn(TAG, "getWhiteDomainList sqlite error")
            list = emptyList()
        }
        return list
    }

    fun queryServerListByHost(host: String): List<ServerHostInfo>? {
        var list: List<ServerHostInfo>? = null
        try {
            list = database.query(QueryParam(selection = "presetHost = ?", selectionArgs = arrayOf(host)),
                    ServerHostInfo::class.java)
        } catch (e: Exception) {
            logger?.warn(TAG, "queryServerListByHost sqlite error")
        }
        return list
    }

    /**
     * dnsType is matched by the text of its value(). The result is null both when the query
     * returns null and when it throws, and callers such as queryAddressInfoList cannot tell these
     * two cases apart.
     */
    fun queryIpInfoList(host: String, dnsType: DnsSource, carrier: String): List<IpInfo>? {
        var list: List<IpInfo>? = null
        try {
            list = database.query(QueryParam(
                    selection = "host = ? AND dnsType = ? AND carrier = ?", selectionArgs = arrayOf(
                    host,
                    dnsType.value().toString(), carrier
            )), IpInfo::class.java)
        } catch (e: Exception) {
            logger?.warn(TAG, "queryIpInfoList sqlite error")
        }
        return list
    }

    /**
     * 添加白名单
     */
    fun addWhiteList(dnList: List<DomainWhiteEntity>) {
        try {
            database.doTransaction(WhiteListInserter(dnList))
        } catch (e: Exception) {
            logger?.warn(TAG, "addWhiteList sqlite error")
        }
    }

    /**
     * Combines two reads: the first AddressInfo row for the key, then the IpInfo rows for the same
     * key, which go into its ipList. A null IP result keeps the list as it was loaded, while any
     * non-null result, even an empty one, replaces it.
     */
    fun queryAddressInfoList(host: String, dnsType: DnsSource, carrier: String): AddressInfo? {
        var addressInfo: AddressInfo? = null
        try {
            val list = database.query(QueryParam(
                    selection = "host = ? AND dnsType = ? AND carrier = ?",
                    selectionArgs = arrayOf(host, dnsType.value().toString(), carrier)
            ),
                    AddressInfo::class.java)
            addressInfo = list?.firstOrNull()
            val ipList = queryIpInfoList(host, dnsType, carrier)
            if (null != addressInfo) {
                val ipInfos = addressInfo.ipList
                if (null != ipList) {
                    ipInfos.clear()
                    ipInfos.addAll(ipList)
                }
            }
        } catch (e: Exception) {
            logger?.warn(TAG, "queryAddressInfoList sqlite error")
            addressInfo = null
        }
        return addressInfo
    }

    fun getDnUnitSet(host: String): List<DomainUnitEntity> {
        var list: List<DomainUnitEntity>
        try {
            list = database.query(QueryParam(selection = "host = ?", selectionArgs = arrayOf(host)),
                    DomainUnitEntity::class.java) ?: emptyList()
        } catch (e: Exception) {
            logger?.warn(TAG, "getDnUnitSet sqlite error")
            list = emptyList()
        }
        return list
    }

    /**
     * Groups the IP rows of one DNS source under host followed directly by carrier, in first-seen
     * order: host a.com with carrier cm gives the key a.comcm.
     */
    fun queryIpInfoByType(dnsType: DnsSource): Map<String, List<IpInfo>> {
        var ipInfoMap: Map<String, List<IpInfo>>
        try {
            val ipInfos = database.query(QueryParam(selection = "dnsType = ?",
                    selectionArgs = arrayOf(dnsType.value().toString())),
                    IpInfo::class.java)
            if (null != ipInfos) {
                val groupedMap = linkedMapOf<String, MutableList<IpInfo>>()
                for (ipInfo in ipInfos) {
                    val key = ipInfo.host + ipInfo.carrier
                    (groupedMap.getOrPut(key) {
                        ArrayList()
                    }).add(ipInfo)
                }
                ipInfoMap = groupedMap
            } else {
                ipInfoMap = emptyMap()
            }
        } catch (e: Exception) {
            logger?.warn(TAG, "queryIpInfoByType sqlite error")
            ipInfoMap = emptyMap()
        }
        return ipInfoMap
    }

    /**
     * 更新ip直连信息
     */
    fun updateAddressInfos(addressInfo: AddressInfo) {
        // AddressInfoUpdater rewrites both the AddressInfo row and its IpInfo rows for the key of
        // addressInfo.
        try {
            database.doTransaction(AddressInfoUpdater(addressInfo))
        } catch (e: Exception) {
            logger?.warn(TAG, "updateAddressInfos sqlite error")
        }
    }

    /**
     * 添加单元化信息
     */
    fun updateDnUnitSet(setInfo: DomainUnitEntity) {
        try {
            val host = setInfo.host
            database.doTransaction(object : DbTransaction {
                override fun onTransaction(db: DbHandler): Boolean {
                    // An aug that is empty after MathUtils.nonNull clears every unit row for the
                    // host. Otherwise only rows with this host and aug are removed, so units with
                    // other aug values stay.
                    val delWhere: String = if (MathUtils.nonNull(setInfo.aug).isEmpty()) {
                        "host = ${sqlLiteral(host)}"
                    } else {
                        "host=${sqlLiteral(host)} and aug=${sqlLiteral(setInfo.aug)}"
                    }
                    val delResult = db.delete(delWhere, DomainUnitEntity::class.java)
                    val insertRet = db.insert(
                            listOf(setInfo),
                            DbHandler.InsertType.TYPE_INSERT_REPLACE_ON_CONFLICT
                    )
                    logger?.i(TAG, "updateDnUnitSet del $setInfo: $delResult and insertRet:${insertRet?.firstOrNull()}")
                    return true
                }

            })
        } catch (e: Exception) {
            logger?.warn(TAG, "updateDnUnitSet sqlite error")
        }
    }

    /**
     * 清除单元化信息
     */
    fun clearDnUnitSet(host: String, aug: String) {
        try {
            database.doTransaction(object : DbTransaction {
                override fun onTransaction(db: DbHandler): Boolean {
                    // Uses the same condition as updateDnUnitSet but inserts nothing afterwards,
                    // so matching rows are only removed.
                    val delWhere: String = if (MathUtils.nonNull(aug).isEmpty()) {
                        "host = ${sqlLiteral(host)}"
                    } else {
                        "host=${sqlLiteral(host)} and aug=${sqlLiteral(aug)}"
                    }
                    val delResult = db.delete(delWhere, DomainUnitEntity::class.java)
                    logger?.i(TAG, "updateDnUnitSet del $host: $delResult")
                    return true
                }
            })
        } catch (e: Exception) {
            logger?.warn(TAG, "clearDnUnitSet sqlite error")
        }
    }

    /**
     * 添加servers信息
     */
    fun updateServerHostList(
            presetHost: String, carrier: String?,
            list: List<ServerHostInfo>
    ) {
        try {
            // ServerHostUpdater deletes every row for presetHost, whatever its carrier, and stamps
            // carrier onto each entry of list before inserting it.
            database.doTransaction(ServerHostUpdater(presetHost, list, carrier))
        } catch (e: Exception) {
            logger?.warn(TAG, "updateServerHostList sqlite error")
        }
    }

    /**
     * 更新白名单
     */
    fun updateWhiteDomainList(dnList: List<DomainWhiteEntity>) {
        try {
            // Unlike addWhiteList, which only inserts, WhiteListReplacer runs a delete on the
            // white-list table before inserting dnList.
            database.doTransaction(WhiteListReplacer(dnList))
        } catch (e: Exception) {
            logger?.warn(TAG, "updateWhiteDomainList sqlite error")
        }
    }

    /**
     * Quotes any value for a hand-built condition. toString() runs first, so null becomes 'null',
     * and sqlEscapeString then doubles inner quotes, turning a'b into 'a''b'.
     */
    private fun sqlLiteral(value: Any?): String = DatabaseUtils.sqlEscapeString(value.toString())

    companion object {
        private const val TAG = "HttpDnsDao"
        private const val DATABASE_PREFIX = "net_okhttp_v2_"
        private const val DATABASE_NAME = "net_okhttp_v2.db"
        private const val DATABASE_POSTFIX = ".db"
        private const val DATABASE_VERSION = 1

        // Together with the synchronized block, the volatile field gives double-checked locking,
        // so at most one instance is built.
        @Volatile
        private var INSTANCE: HttpDnsDao? = null

        // Only the first call's context, logger and dbSuffix take effect; later calls return the
        // existing instance and ignore their arguments.
        fun getInstance(
                context: Context,
                logger: Logger? = null,
                dbSuffix: String? = "",
                appIdSuffix: String = ""
        ): HttpDnsDao {
            if (INSTANCE == null) {
                synchronized(HttpDnsDao::class.java) {
                    if (INSTANCE == null) {
                        INSTANCE = HttpDnsDao(context, logger, dbSuffix)
                    }
                }
            }
            return INSTANCE!!
        }
    }
}
