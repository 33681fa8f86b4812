package com.sydevel.cast

import android.app.Notification
import android.content.Intent
import android.hardware.usb.UsbManager
import android.util.Base64
import android.view.accessibility.AccessibilityEvent
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.Pc
import stubs.playSound
import stubs.projectionToken

@RunWith(RobolectricTestRunner::class)
class CastServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val sound = ByteArray(AudioCapture.CHUNK_BYTES * 3) { it.toByte() }

    @After fun reset() { CastService.running = false }

    private fun cast(proof: String, data: Intent? = projectionToken()) = run {
        shadowOf(app).grantPermissions(android.Manifest.permission.RECORD_AUDIO)
        playSound(sound)
        Pc.sendProof(proof.toByteArray())
        Robolectric.buildService(CastService::class.java, Intent(app, CastService::class.java)
            .putExtra("resultCode", -1).putExtra("resultData", data).putExtra(UsbManager.EXTRA_ACCESSORY, Pc.accessory))
            .create().startCommand(0, 1)
    }

    @Test fun castWithoutLicenceSendsGameSoundUntilStoppedFromItsNotification() {
        val controller = cast("AIMFLOW1.U3lkZVZlbA.c2lnbmF0dXJl")
        assertTrue(CastService.running)
        val notification = shadowOf(controller.get()).lastForegroundNotification
        assertEquals("Casting to the PC", notification.extras.getString(Notification.EXTRA_TITLE))
        Thread.sleep(1_500)
        controller.withIntent(shadowOf(notification.actions[0].actionIntent).savedIntent).startCommand(0, 2)
        assertTrue(shadowOf(controller.get()).isStoppedBySelf)
        controller.destroy()
        assertFalse(CastService.running)
        val messages = Pc.received()
        assertEquals(setOf('A'), messages.map { it.first }.toSet())
        assertArrayEquals(sound, messages.fold(ByteArray(0)) { all, (_, bytes) -> all + bytes })
    }

    @Test fun withoutProjectionTheServiceStops() {
        val controller = cast("", data = null)
        assertTrue(shadowOf(controller.get()).isStoppedBySelf)
        assertFalse(CastService.running)
    }

    @Test fun hudDetectionKnowsTheGameWhoseWindowCameToTheFront() {
        val hud = Robolectric.setupService(HudDetectionService::class.java)
        for ((pkg, game) in listOf("com.dts.freefireth" to "FF", "com.android.chrome" to "-")) {
            hud.onAccessibilityEvent(AccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED).apply { packageName = pkg })
            assertEquals(game, HudDetectionService.game)
        }
    }

    private fun proof(payload: String) = "AIMFLOW1." + listOf(payload.toByteArray(), ByteArray(256) { 7 })
        .joinToString(".") { Base64.encodeToString(it, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING) }

    @Test fun licenceRefusesMalformedOtherProductAndUnsignedProofs() {
        val id = "0123abcd-0123-4567-89ab-0123456789ab"
        for (proof in listOf("", "AIMFLOW1.only-two", proof("SydeVel Basic lifetime $id"), proof("SydeVel Pro lifetime $id")))
            assertFalse(License.isPro(app, proof.toByteArray()))
    }
}
