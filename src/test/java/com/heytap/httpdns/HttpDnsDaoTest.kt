/*
 * Checks HttpDnsDao against a Robolectric application database. Each test writes through the DAO
 * and compares what its queries, or a raw read of a table, give back. reset clears the DAO's
 * cached INSTANCE before each test so the next dao() builds a new instance. The ip() helper builds
 * rows whose defaults form the key host h, carrier c, type 1, which matches the HTTP_DNS queries
 * used throughout.
 */
package com.heytap.httpdns

import android.util.Log
import com.heytap.baselib.database.param.QueryParam
import com.heytap.httpdns.dnsList.AddressInfo
import com.heytap.httpdns.domainUnit.DomainUnitEntity
import com.heytap.httpdns.serverHost.ServerHostInfo
import com.heytap.httpdns.whilteList.DomainWhiteEntity
import com.heytap.netprobe.Logger
import com.heytap.netprobe.dns.DnsSource.HTTP_DNS
import okhttp3.httpdns.IpInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class HttpDnsDaoTest {
    private val ctx get() = RuntimeEnvironment.getApplication()
    private fun dao(suffix: String? = "", log: Logger? = null) = HttpDnsDao.getInstance(ctx, log, suffix)
    /**
     * Reads every IpInfo row straight from the DAO's database with an empty QueryParam, bypassing
     * the DAO's own queries, so writes can be checked as stored.
     */
    private fun ips() = dao().database.query(QueryParam(), IpInfo::class.java)
    /**
     * Values go in positional order: host, carrier, dnsType, ip, port, then the unit set as the
     * sixth value.
     */
    private fun ip(host: String = "h", carrier: String = "c", type: Int = 1, ip: String = "1", port: Int = 443, set: String = "u") =
            IpInfo(host, carrier, type, ip, port, set)

    @Before
    fun reset() {
        // Setting the static field to null makes the next getInstance call build a new DAO.
        HttpDnsDao::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
    }

    @Test
    fun serverListsReplacedPerPresetHostWithCarrier() {
        // This old list for p under carrier x must be gone after the later write for p, even
        // though the carrier differs.
        dao().updateServerHostList("p", "x", listOf(ServerHostInfo("p", "old")))
        // A null carrier comes back as an empty carrier, as the final expected list shows.
        dao().updateServerHostList("q", null, listOf(ServerHostInfo("q", "q1")))
        // The carrier argument is written into each row, since the objects passed carry none.
        dao().updateServerHostList("p", "c", listOf(ServerHostInfo("p", "a"), ServerHostInfo("p", "b")))
        val p = listOf(ServerHostInfo("p", "a", "c"), ServerHostInfo("p", "b", "c"))
        assertEquals(p, dao().queryServerListByHost("p"))
        // The expected order follows write order: q's row was written before p's new rows.
        assertEquals(listOf(ServerHostInfo("q", "q1", "")) + p, dao().queryServerHostList())
    }

    @Test
    fun ipRecordsReplacedPerKeyReadGroupedAndUpdatedByExactRow() {
        dao().insertOrReplaceIpInfo(listOf(ip(ip = "0"), ip(carrier = "d"), ip(carrier = "d", ip = "2")))
        val hc = listOf(ip(), ip(ip = "2"), ip(port = 80), ip(set = "v"))
        // This write replaces every h/c/1 row, so ip 0 disappears. Rows that differ only in port
        // or unit set are kept as separate rows, while d's rows, g's row and the type 2 row stay
        // untouched.
        dao().insertOrReplaceIpInfo(hc + listOf(ip(host = "g"), ip(type = 2)))
        assertEquals(hc, dao().queryIpInfoList("h", HTTP_DNS, "c"))
        // Groups are keyed by host then carrier, such as "hd", and ordered by when their rows were
        // written. The type 2 row is left out.
        assertEquals(listOf("hd" to listOf(ip(carrier = "d"), ip(carrier = "d", ip = "2")), "hc" to hc, "gc" to listOf(ip(host = "g"))),
                dao().queryIpInfoByType(HTTP_DNS).toList())
        val before = ips()!!
        val failed = ip().copy(failCount = 2, failTime = 5, failMsg = "m")
        dao().updateIpInfo(listOf(failed))
        // Only the row equal to ip() in all six values takes the fail fields. The rows that differ
        // in ip, port or unit set keep theirs, and row order is unchanged.
        assertEquals(before.map { if (it == ip()) failed else it }, ips())
    }

    @Test
    fun addressWrittenWithTheIpRowsStoredForIt() {
        // This carrier d row must survive the address writes below.
        dao().insertOrReplaceIpInfo(listOf(ip(carrier = "d")))
        val a = AddressInfo("h", "c", 1, mutableListOf(ip(), ip(ip = "2")))
        // Writing an address also stores its ipList as IpInfo rows, as the read-back equality
        // shows.
        dao().updateAddressInfos(a)
        assertEquals(a, dao().queryAddressInfoList("h", HTTP_DNS, "c"))
        dao().insertOrReplaceIpInfo(listOf(ip(ip = "3")))
        // A later IP write for the same key replaces those rows, and the address read back shows
        // the IpInfo table, not the list it was written with.
        assertEquals(listOf(ip(ip = "3")), dao().queryAddressInfoList("h", HTTP_DNS, "c")!!.ipList)
        dao().updateAddressInfos(a.copy(ipList = mutableListOf()))
        // An empty ipList removes the key's IP rows but keeps the address.
        assertEquals(AddressInfo("h", "c", 1), dao().queryAddressInfoList("h", HTTP_DNS, "c"))
        // Repeated writes for one key keep a single address row.
        assertEquals(1, dao().database.query(QueryParam(), AddressInfo::class.java)!!.size)
        assertEquals(listOf(ip(carrier = "d")), ips())
    }

    @Test
    fun whiteListAddKeepsAndUpdateReplaces() {
        // A fresh database gives an empty list, not null.
        assertEquals(emptyList<DomainWhiteEntity>(), dao().queryWhiteDomainList())
        dao().addWhiteList(listOf(DomainWhiteEntity("a")))
        dao().addWhiteList(listOf(DomainWhiteEntity("b")))
        assertEquals(listOf(DomainWhiteEntity("a"), DomainWhiteEntity("b")), dao().queryWhiteDomainList())
        dao().updateWhiteDomainList(listOf(DomainWhiteEntity("c")))
        assertEquals(listOf(DomainWhiteEntity("c")), dao().queryWhiteDomainList())
    }

    @Test
    fun dnUnitSetReplacedAndClearedByAugOrWholeHost() {
        // Rows are keyed by host and aug, so (h, a, 4) replaces (h, a, 1). The replacing row comes
        // after (h, b, 2) in the result.
        listOf(DomainUnitEntity("h", "a", "1"), DomainUnitEntity("h", "b", "2"), DomainUnitEntity("g", "a", "3"), DomainUnitEntity("h", "a", "4")).forEach { dao().updateDnUnitSet(it) }
        assertEquals(listOf(DomainUnitEntity("h", "b", "2"), DomainUnitEntity("h", "a", "4")), dao().getDnUnitSet("h"))
        dao().clearDnUnitSet("h", "b")
        assertEquals(listOf(DomainUnitEntity("h", "a", "4")), dao().getDnUnitSet("h"))
        // An empty aug acts on the whole host: this write leaves only itself for h, and the clear
        // below removes every h row while g's row stays.
        dao().updateDnUnitSet(DomainUnitEntity("h", "", "5"))
        assertEquals(listOf(DomainUnitEntity("h", "", "5")), dao().getDnUnitSet("h"))
        dao().updateDnUnitSet(DomainUnitEntity("h", "b", "6"))
        dao().clearDnUnitSet("h", "")
        assertEquals(emptyList<DomainUnitEntity>(), dao().getDnUnitSet("h"))
        assertEquals(listOf(DomainUnitEntity("g", "a", "3")), dao().getDnUnitSet("g"))
    }

    @Test
    fun dbFileNamedFromSuffixAndCreatedOnFirstUse() {
        // A null suffix names the file without one.
        for ((suffix, name) in listOf("abc" to "net_okhttp_v2_abc.db", null to "net_okhttp_v2.db")) {
            reset()
            val dao = dao(suffix)
            // The file does not exist right after getInstance; the first query creates it.
            assertFalse(ctx.getDatabasePath(name).exists())
            dao.queryWhiteDomainList()
            assertTrue(ctx.getDatabasePath(name).exists())
        }
    }

    @Test
    fun databaseFailureReachesNoCaller() {
        // A directory at the database path makes every database open fail.
        assertTrue(ctx.getDatabasePath("net_okhttp_v2.db").mkdirs())
        val d = dao(log = Logger())
        // The Elvis chain yields null only if all four queries give null on failure.
        assertNull(d.queryServerHostList() ?: d.queryServerListByHost("p") ?: d.queryIpInfoList("h", HTTP_DNS, "c")
                ?: d.queryAddressInfoList("h", HTTP_DNS, "c"))
        // These three give empty collections on failure instead of null.
        assertTrue(d.queryWhiteDomainList().isEmpty() && d.getDnUnitSet("h").isEmpty() && d.queryIpInfoByType(HTTP_DNS).isEmpty())
        d.insertOrReplaceIpInfo(listOf(ip()))
        d.updateIpInfo(listOf(ip()))
        d.updateAddressInfos(AddressInfo())
        d.addWhiteList(listOf(DomainWhiteEntity("a")))
        d.updateWhiteDomainList(listOf())
        d.updateDnUnitSet(DomainUnitEntity())
        d.clearDnUnitSet("h", "")
        d.updateServerHostList("p", null, listOf())
        // Fifteen warnings, one per DAO call above: seven queries and eight writes.
        assertEquals(15, ShadowLog.getLogsForTag("HttpDnsDao").count { it.type == Log.WARN && it.msg.endsWith("sqlite error") })
    }

    /**
     * Hosts, augs and messages with a single quote are stored and matched as whole values: each
     * second write replaces the first, and the clear removes the row.
     */
    @Test
    fun quotedHostOrMessageStaysInsideItsLiteralAndMatches() {
        val q = "o'h"
        dao().updateServerHostList(q, "c", listOf(ServerHostInfo(q, "a")))
        dao().updateServerHostList(q, "c", listOf(ServerHostInfo(q, "b")))
        assertEquals(listOf(ServerHostInfo(q, "b", "c")), dao().queryServerListByHost(q))
        dao().insertOrReplaceIpInfo(listOf(ip(host = q)))
        dao().insertOrReplaceIpInfo(listOf(ip(host = q, ip = "2")))
        val failed = ip(host = q, ip = "2").copy(failMsg = "it's")
        dao().updateIpInfo(listOf(failed))
        // The second IP write replaced the first row for o'h, and the message containing a quote
        // is stored intact.
        assertEquals(listOf(failed), ips())
        dao().updateAddressInfos(AddressInfo(q, "c", 1, mutableListOf(ip(host = q))))
        dao().updateAddressInfos(AddressInfo(q, "c", 1))
        assertEquals(AddressInfo(q, "c", 1), dao().queryAddressInfoList(q, HTTP_DNS, "c"))
        assertEquals(1, dao().database.query(QueryParam(), AddressInfo::class.java)!!.size)
        dao().updateDnUnitSet(DomainUnitEntity(q, "a'b", "1"))
        dao().updateDnUnitSet(DomainUnitEntity(q, "a'b", "2"))
        assertEquals(listOf(DomainUnitEntity(q, "a'b", "2")), dao().getDnUnitSet(q))
        dao().clearDnUnitSet(q, "a'b")
        assertEquals(emptyList<DomainUnitEntity>(), dao().getDnUnitSet(q))
    }

    @Test
    fun updateIpInfoMatchingNoRowChangesNothing() {
        val rows = listOf(ip(), ip(ip = "2"))
        dao().insertOrReplaceIpInfo(rows)
        // Neither entry matches a stored row. The first has ip 9, and the second host is matched
        // as a plain string, quotes included, so no row gets failCount 1.
        dao().updateIpInfo(listOf(ip(ip = "9").copy(failCount = 1), ip(host = "x' OR 'a'='a").copy(failCount = 1)))
        assertEquals(rows, ips())
    }
}
