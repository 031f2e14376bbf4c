/*
 * Checks the preference file name ProcessPrefs builds for the current process. The shadowed
 * ActivityManager is made to list a single process with the given pid and name. The name's part
 * after the first colon, with further colons turned into underscores, is appended after "_a". A
 * process entry whose pid is not ours adds nothing.
 */
package com.heytap.netprobe.prefs

import android.app.ActivityManager
import android.app.ActivityManager.RunningAppProcessInfo
import android.os.Process
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ProcessPrefsTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun prefName(name: String, pid: Int = Process.myPid()): String {
        val am = app.getSystemService(ActivityManager::class.java)
        shadowOf(am).setProcesses(listOf(RunningAppProcessInfo().apply { this.pid = pid; processName = name }))
        return ProcessPrefs(app, null, "_a").prefName
    }

    @Test
    fun prefNameCarriesTheProcessFlag() {
        assertEquals("pref_net_okhttp_v2_a", prefName("com.app"))
        assertEquals("pref_net_okhttp_v2_a_push", prefName("com.app:push"))
        assertEquals("pref_net_okhttp_v2_a_push_x", prefName("com.app:push:x"))
        // The listed pid differs from ours, so the ":push" name is not used.
        assertEquals("pref_net_okhttp_v2_a", prefName("com.app:push", Process.myPid() + 1))
    }
}
