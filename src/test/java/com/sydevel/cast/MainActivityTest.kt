package com.sydevel.cast

import android.accessibilityservice.AccessibilityService
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.usb.UsbAccessory
import android.hardware.usb.UsbManager
import android.provider.Settings
import android.view.ViewGroup
import android.widget.TextView
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.Pc
import stubs.answerUsbDialog
import stubs.projectionToken

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val attached = Intent(UsbManager.ACTION_USB_ACCESSORY_ATTACHED).putExtra(UsbManager.EXTRA_ACCESSORY, Pc.accessory)

    @After fun reset() { CastService.running = false }

    private fun launch(intent: Intent) = Robolectric.buildActivity(MainActivity::class.java, intent).setup()

    private fun Activity.view(index: Int) =
        (findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup).getChildAt(index) as TextView

    private fun Activity.status() = view(0).text.toString()

    @Test fun screenWithoutThePcAndItsSettingsButtons() {
        val activity = launch(Intent(Intent.ACTION_MAIN)).get()
        assertTrue(activity.status().startsWith("Plug the phone into the PC"))
        assertEquals("Allow active game detection", activity.view(1).text)
        activity.view(1).performClick()
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(activity).nextStartedActivity.action)
        assertEquals("Enable Android HUD detection", activity.view(2).text)
        activity.view(2).performClick()
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(activity).nextStartedActivity.action)
        val hud = app.packageManager.queryIntentServices(Intent(AccessibilityService.SERVICE_INTERFACE).setPackage(app.packageName), 0)
        assertEquals("SydeVel HUD Detection", hud.single().loadLabel(app.packageManager))
        shadowOf(app).checkActivities(true)
        activity.view(1).performClick()
        assertTrue(activity.status().startsWith("Open Usage access in Android Settings"))
        activity.view(2).performClick()
        assertTrue(activity.status().startsWith("Open Android Accessibility settings"))
    }

    @Test fun usbDialogAnswers() {
        val activity = launch(attached).get()
        assertEquals("Allow SydeVel Cast to use the USB connection.", activity.status())
        answerUsbDialog(false)
        assertEquals("USB access was not allowed.", activity.status())
        assertNull(shadowOf(activity).lastRequestedPermission)
        answerUsbDialog(true)
        assertEquals(android.Manifest.permission.RECORD_AUDIO, shadowOf(activity).lastRequestedPermission.requestedPermissions.single())
    }

    @Test fun cancelledCaptureIsAskedAgainWithoutAudioThenStartsTheCast() {
        assertEquals(MainActivity::class.java.name,
            app.packageManager.resolveActivity(Intent(attached).setPackage(app.packageName), 0)!!.activityInfo.name)
        shadowOf(app.getSystemService(UsbManager::class.java)).run { setAttachedUsbAccessory(Pc.accessory); grantPermission(Pc.accessory) }
        val controller = launch(Intent(Intent.ACTION_MAIN))
        val activity = controller.get()
        val asked = shadowOf(activity).lastRequestedPermission
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertTrue(activity.status().startsWith("Casting was cancelled"))
        controller.newIntent(attached)
        assertEquals("Tap Start to send your screen to the PC.", activity.status())
        assertEquals(asked, shadowOf(activity).lastRequestedPermission)
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, projectionToken())
        val cast = shadowOf(activity).nextStartedService
        assertEquals(CastService::class.java.name, cast.component!!.className)
        assertEquals(Activity.RESULT_OK, cast.getIntExtra("resultCode", 0))
        assertEquals(Pc.accessory, cast.getParcelableExtra(UsbManager.EXTRA_ACCESSORY, UsbAccessory::class.java))
        assertEquals("Casting to the PC.", activity.status())
        assertTrue(activity.isFinishing)
    }

    @Test fun secondLaunchWhileCastingAsksForNothing() {
        CastService.running = true
        val activity = launch(attached).get()
        assertTrue(activity.status().startsWith("Already casting to the PC"))
        assertNull(shadowOf(activity).nextStartedActivityForResult)
    }
}
