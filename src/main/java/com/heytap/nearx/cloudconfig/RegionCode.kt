package com.heytap.nearx.cloudconfig

/**
 * The system property keys that hold the device's region, read in this order.
 */
object RegionCode {
    fun userRegionCode() = "persist.sys.user.region"

    fun trackRegionCode() = "persist.sys.track.region"
}
