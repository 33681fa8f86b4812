package com.sydevel.cast

import android.accessibilityservice.AccessibilityService
import android.view.accessibility.AccessibilityEvent

// Remembers the supported game whose window came to the front, for CastService's game report when
// GameFocus has no usage access. Its config delivers window-state-changed events only.
class HudDetectionService : AccessibilityService() {
    private val packages by lazy { supportedGamePackages(this) }

    override fun onAccessibilityEvent(event: AccessibilityEvent) {
        game = packages[event.packageName?.toString()] ?: "-"
    }

    override fun onInterrupt() {}

    override fun onDestroy() {
        game = null
        super.onDestroy()
    }

    companion object {
        // The game id, "-" for any other window, or null while the service is not running.
        @Volatile var game: String? = null
    }
}
