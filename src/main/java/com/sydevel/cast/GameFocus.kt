package com.sydevel.cast

import android.app.AppOpsManager
import android.app.KeyguardManager
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.Context
import android.os.PowerManager
import android.os.Process
import org.json.JSONObject

// Reports which supported game is in front, from the usage-stats events recorded since the last read.
class GameFocus(private val context: Context) {
    // Package name to game id.
    private val packages = supportedGamePackages(context)
    /**
     * Event time in epoch milliseconds up to which events were read. 0 means nothing has been read
     * yet.
     */
    private var cursor = 0L
    private var foreground = ""
    /**
     * Class of the activity last resumed, so that a pause from a different activity of the same
     * package does not clear the foreground.
     */
    private var activity = ""

    /**
     * Returns its argument so a caller can clear the state and answer in one step.
     */
    private fun reset(result: String): String {
        cursor = 0
        foreground = ""
        activity = ""
        return result
    }

    // "?" means unknown: permission not granted or events withheld by the device.
    // Unknown forgets the cursor.
    fun current(): String {
        if (
            context.getSystemService(AppOpsManager::class.java)
                .unsafeCheckOpNoThrow(
                    AppOpsManager.OPSTR_GET_USAGE_STATS,
                    Process.myUid(),
                    context.packageName,
                ) != AppOpsManager.MODE_ALLOWED
        ) {
            return reset("?")
        }
        // Only an unlocked, interactive phone can have a game in front.
        val keyguard = context.getSystemService(KeyguardManager::class.java)
        val power = context.getSystemService(PowerManager::class.java)
        // A locked or dark screen answers "-" and drops the cursor, so the next read looks back a
        // full day again.
        if (keyguard.isKeyguardLocked || !power.isInteractive) {
            return reset("-")
        }
        val now = System.currentTimeMillis()
        // The clock went backwards: start over from the last day.
        if (now < cursor) reset("-")
        // One second of overlap.
        val from = if (cursor > 0) cursor - 1_000 else now - 86_400_000L
        val events = try {
            context.getSystemService(UsageStatsManager::class.java).queryEvents(from, now)
        } catch (_: SecurityException) {
            return reset("?")
        } ?: return reset("?")
        // A single event object is refilled by each getNextEvent call. Only the copied strings
        // outlive an iteration.
        val event = UsageEvents.Event()
        while (events.hasNextEvent()) {
            events.getNextEvent(event)
            when (event.eventType) {
                UsageEvents.Event.ACTIVITY_RESUMED -> {
                    foreground = event.packageName ?: ""
                    activity = event.className ?: ""
                }
                // The device shut down or started up; nothing is in front.
                UsageEvents.Event.DEVICE_SHUTDOWN, UsageEvents.Event.DEVICE_STARTUP -> foreground = ""
                // The activity that was in front left it.
                UsageEvents.Event.ACTIVITY_PAUSED, UsageEvents.Event.ACTIVITY_STOPPED ->
                    if (foreground == event.packageName && activity == (event.className ?: "")) foreground = ""
            }
        }
        // The cursor advances only after a complete read. Every early return above resets it
        // instead.
        cursor = now
        // An app missing from the table, or nothing in front, gives "-".
        return packages[foreground] ?: "-"
    }
}

// Built-in packages, extended by the game catalog bundled in the APK.
fun supportedGamePackages(context: Context): Map<String, String> {
    val packages = mutableMapOf(
        "com.activision.callofduty.shooter" to "MP",
        "com.garena.game.codm" to "MP",
        "com.tencent.ig" to "PUBG",
        "com.pubg.krmobile" to "PUBG",
        "com.pubg.imobile" to "PUBG",
        "com.vng.pubgmobile" to "PUBG",
        "com.rekoo.pubgm" to "PUBG",
        "com.epicgames.fortnite" to "FN",
    )
    // Nothing here is caught. A missing or malformed catalog throws, and so does constructing a
    // GameFocus, which builds this map. Catalog ids replace built-in ids for the same package.
    val games = JSONObject(context.assets.open("game-catalog.json").bufferedReader().use { it.readText() })
        .getJSONArray("games")
    for (index in 0 until games.length()) {
        val game = games.getJSONObject(index)
        val gamePackages = game.getJSONArray("packages")
        for (position in 0 until gamePackages.length()) packages[gamePackages.getString(position)] = game.getString("id")
    }
    return packages
}
