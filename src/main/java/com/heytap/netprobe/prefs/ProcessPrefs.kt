/*
 * Builds a per-process preference file name. The current process name is found once, by matching
 * this pid against the running app processes. Any part after its first ':' is appended to a fixed
 * base plus the given suffix. Both lazy values are computed on first read, while processFlag
 * recomputes and logs on every access.
 */
package com.heytap.netprobe.prefs

import android.app.ActivityManager
import android.content.Context
import android.os.Process
import com.heytap.netprobe.Logger
import com.heytap.netprobe.util.safeInt

class ProcessPrefs(
    val context: Context,
    val logger: Logger?,
    appIdSuffix: String
) {
    val prefName by lazy {
        // For example, process "app:push:a" with suffix "_x" gives "pref_net_okhttp_v2_x_push_a".
        if (processFlag != null) prefBase + appIdSuffix + "_" + processFlag else prefBase + appIdSuffix
    }

    val processName by lazy {
        findProcessName(context).apply { logger?.log(logTag, "buildProperties process($this)") }
    }

    // Part of the process name after the first ':', with any further ':' replaced by '_'
    val processFlag: String?
        get() {
            val indexSplit = processName?.indexOf(":").safeInt()
            // A name without ':' (index -1) or one starting with ':' gives no flag.
            return if (indexSplit > 0) {
                processName!!.substring(indexSplit + 1).replace(":", "_")
                    .apply { logger?.log(logTag, "buildProperties processFlag ($this)") }
            } else {
                null
            }
        }


    private fun findProcessName(context: Context): String? {
        var processName: String? = null
        // Any thrown error, such as a failed cast, yields null instead of propagating.
        return try {
            val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            val processes = activityManager.runningAppProcesses
            if (processes != null) {
                for (info in processes) {
                    if (info.pid == Process.myPid()) {
                        processName = info.processName
                        break
                    }
                }
            }
            processName
        } catch (e: Throwable) {
            null
        }
    }

    companion object{
        private const val logTag = "properties"
        private const val prefBase = "pref_net_okhttp_v2"
    }
}
