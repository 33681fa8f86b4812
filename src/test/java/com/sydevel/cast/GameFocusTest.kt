package com.sydevel.cast

import android.app.AppOpsManager
import android.app.KeyguardManager
import android.app.usage.UsageEvents.Event
import android.app.usage.UsageStatsManager
import android.os.PowerManager
import android.os.Process
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowUsageStatsManager.EventBuilder

@RunWith(RobolectricTestRunner::class)
class GameFocusTest {
    private val app = RuntimeEnvironment.getApplication()
    private val focus = GameFocus(app)

    private fun usageAccess(mode: Int) = shadowOf(app.getSystemService(AppOpsManager::class.java))
        .setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.packageName, mode)

    private fun event(type: Int, pkg: String, activity: String = "Game") {
        usageAccess(AppOpsManager.MODE_ALLOWED)
        shadowOf(app.getSystemService(UsageStatsManager::class.java)).addEvent(EventBuilder.buildEvent()
            .setEventType(type).setPackage(pkg).setClass(activity).setTimeStamp(System.currentTimeMillis() - 1).build())
    }

    @Test fun gameInFrontUntilItsActivityPausesOrTheScreenLocksOrDarkens() {
        event(Event.ACTIVITY_RESUMED, "com.dts.freefiremax")
        assertEquals("FF", focus.current())
        event(Event.ACTIVITY_RESUMED, "com.tencent.ig")
        event(Event.ACTIVITY_PAUSED, "com.tencent.ig", "Splash")
        assertEquals("PUBG", focus.current())
        event(Event.ACTIVITY_PAUSED, "com.tencent.ig")
        assertEquals("-", focus.current())
        event(Event.ACTIVITY_RESUMED, "com.tencent.ig")
        val keyguard = shadowOf(app.getSystemService(KeyguardManager::class.java))
        val power = shadowOf(app.getSystemService(PowerManager::class.java))
        keyguard.setKeyguardLocked(true)
        assertEquals("-", focus.current())
        keyguard.setKeyguardLocked(false)
        power.setIsInteractive(false)
        assertEquals("-", focus.current())
        power.setIsInteractive(true)
        assertEquals("PUBG", focus.current())
        usageAccess(AppOpsManager.MODE_IGNORED)
        assertEquals("?", focus.current())
    }
}
