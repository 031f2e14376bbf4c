// Stand-in for the HTTP engine's IP record entity, which the engine's own library defines.
package okhttp3.httpdns

import com.heytap.baselib.database.annotation.Column

/**
 * One IP address of a host, with its failure record.
 */
data class IpInfo(
        var host: String = "",
        var carrier: String = "",
        var dnsType: Int = 0,
        var ip: String = "",
        var port: Int = 0,
        @field:Column("dn_unit_set") var dnUnitSet: String = "",
        var failCount: Int = 0,
        var failTime: Long = 0L,
        var failMsg: String = ""
)
