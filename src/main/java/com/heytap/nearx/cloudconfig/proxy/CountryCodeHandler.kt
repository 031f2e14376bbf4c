/*
 * Supplies the country code parameter of a config query. The companion factory builds one handler
 * for each method parameter marked with [CountryCode]. When a query is built, applyToParams takes
 * the argument if it is non-empty. Otherwise it uses a code cached from the configured region code
 * or, failing that, from device detection. It upper-cases the code and writes it under the
 * annotation's field name and under "countryCode", then adds the query's config code as
 * "areaHost".
 */
package com.heytap.nearx.cloudconfig.proxy

import android.content.Context
import com.heytap.nearx.cloudconfig.CloudConfig
import com.heytap.nearx.cloudconfig.RegionCode
import com.heytap.nearx.cloudconfig.handler.ParameterHandler
import com.heytap.nearx.cloudconfig.anotation.HandlerFactory
import com.heytap.nearx.cloudconfig.annotation.CountryCode
import com.heytap.nearx.cloudconfig.bean.QueryParams
import com.heytap.nearx.cloudconfig.device.SystemProperties
import com.heytap.netprobe.Logger
import java.lang.reflect.Method
import java.lang.reflect.Type
import java.util.Locale
import com.heytap.nearx.cloudconfig.util.Utils

/**
 * Puts the country code into the query params. It is taken from the [CountryCode] argument,
 * or else from the configured region code, or else detected from the device.
 */
internal class CountryCodeHandler<T>(
    private val cloudConfigCtrl: CloudConfig,
    private val method: Method,
    private val index: Int,
    private val fieldName: String
) : ParameterHandler<T>() {

    /**
     * Computed at most once per handler and then reused, even when the result is empty, so device
     * detection runs only on first use and only when the configured region code is empty.
     */
    private val countryCode: String by lazy {
        cloudConfigCtrl.regionCode().ifEmpty {
            detectCountryCode(cloudConfigCtrl.context(), cloudConfigCtrl.logger())
        }
    }

    override fun applyToParams(params: QueryParams, value: T?) {
        // An argument counts only when its toString is non-empty; a null or empty argument falls
        // back to the cached code.
        val code =
                if (!value?.toString().isNullOrEmpty()) {
                    value.toString()
                } else {
                    countryCode
                }


        // Example: an argument "oc" becomes "OC", which the next check turns into "CN"; any other
        // code passes through only upper-cased.
        var countryCode = code.uppercase(Locale.getDefault())

        //国号兼容
        if ("OC" == countryCode) {
            countryCode = "CN"
        }

        // The same code is stored twice, under the field name taken from the annotation and under
        // the fixed key countryCode.
        params.queryMap() += fieldName to countryCode
        params.putParam("countryCode", countryCode)

        // areaHost is filled from the query's config code, not from the country code.
        params.putParam("areaHost", params.configCode())
    }

    companion object {

        /**
         * Parameter types holding a type variable or wildcard are rejected before the annotation
         * is checked, and any annotation other than [CountryCode] also throws, so create never
         * returns null here.
         */
        val handlerFactory: HandlerFactory = object : HandlerFactory {
            override fun <T> create(
                cloudConfigCtrl: CloudConfig,
                method: Method,
                index: Int,
                type: Type,
                annotations: Array<Annotation>,
                annotation: Annotation
            ): ParameterHandler<T>? {
                if (Utils.hasUnresolvableType(type)) {
                    throw Utils.parameterError(
                        method,
                        index,
                        "Parameter type must not include a type variable or wildcard: %s",
                        type
                    )
                }
                if (annotation is CountryCode) {
                    return CountryCodeHandler<T>(
                        cloudConfigCtrl,
                        method,
                        index,
                        annotation.fieldName
                    )
                } else {
                    throw Utils.parameterError(
                        method,
                        index,
                        "Parameter <areaHost> must not be null or empty",
                        type
                    )
                }

            }

            override fun isSupported(annotation: Annotation): Boolean {
                return annotation is CountryCode
            }
        }

        /**
         * Tries four sources in a fixed order and returns the first non-empty value: the user
         * region property, the track region property, a vendor region property, then the country
         * of the resource configuration's locale. Each lookup has its own try, so a failing source
         * is logged and the next one is tried. If every source is empty or fails, the result is an
         * empty string.
         */
        fun detectCountryCode(context: Context, logger: Logger?): String {
            var countryCode: String?
            try {
                countryCode = SystemProperties.get(RegionCode.userRegionCode(), "")
                if (!countryCode.isNullOrEmpty()) {
                    logger?.i("DynamicAreaHost", "==== getCountryCode【$countryCode】 from UserRegionCode")
                    return countryCode
                }
            } catch (e: Exception) {
                logger?.e("DynamicAreaHost", e.message ?: "getUserRegionError", e)
            }
            try {
                countryCode = SystemProperties.get(RegionCode.trackRegionCode(), "")
                if (!countryCode.isNullOrEmpty()) {
                    logger?.i("DynamicAreaHost", "==== getCountryCode【$countryCode】 from TrackRegionCode")
                    return countryCode
                }
            } catch (e: Exception) {
                logger?.e("DynamicAreaHost", e.message ?: "getUserRegionError", e)
            }
            try {
                countryCode = SystemProperties.get("ro.vendor.oplus.regionmark", "")
                if (!countryCode.isNullOrEmpty()) {
                    logger?.i("DynamicAreaHost", "==== getCountryCode【$countryCode】 from TrackRegionCode")
                    return countryCode
                }
            } catch (e: Exception) {
                logger?.e("DynamicAreaHost", e.message ?: "getTrackRegionError", e)
            }
            try {
                countryCode = context.resources.configuration.locale.country
                if (!countryCode.isNullOrEmpty()) {
                    logger?.i(
                        "DynamicAreaHost",
                        "==== getCountryCode【$countryCode】 from SettingRegionCode"
                    )
                    return countryCode
                }
            } catch (e: Exception) {
                logger?.e("DynamicAreaHost", e.message ?: "getSettingRegionError", e)
            }
            return ""
        }

    }


}
