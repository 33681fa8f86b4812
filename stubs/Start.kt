// The start, run by JUnitCore under Robolectric: plays Android and the PC around the app's real
// classes. The PC sends the licence proof in the file -Dproof names; the phone plays the PCM of -Dsound.
package stubs

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.usb.UsbManager
import android.view.ViewGroup
import android.widget.TextView
import com.sydevel.cast.CastService
import com.sydevel.cast.MainActivity
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class Start {
    private fun file(name: String) = System.getProperty(name)?.let { File(it).readBytes() } ?: ByteArray(0)

    @Test fun cast() {
        val proof = file("proof")
        Pc.sendProof(proof)
        println("\nPC: accessory SydeVel/CastBridge attached, licence proof of ${proof.size} bytes sent")
        val activity = Robolectric.buildActivity(MainActivity::class.java, Intent(UsbManager.ACTION_USB_ACCESSORY_ATTACHED)
            .putExtra(UsbManager.EXTRA_ACCESSORY, Pc.accessory)).setup().get()
        val screen = activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup
        val (status, usage, hud) = (0..2).map { screen.getChildAt(it) as TextView }
        fun show(step: String) = println("Phone: $step\n  ${status.text}")
        show("SydeVel Cast opens, buttons [${usage.text}] [${hud.text}]")
        answerUsbDialog(true)
        show("USB access allowed")
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.RECORD_AUDIO)
        val asked = shadowOf(activity).lastRequestedPermission
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        show("audio allowed")
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, projectionToken())
        show("screen capture allowed")
        playSound(file("sound"))
        val service = Robolectric.buildService(CastService::class.java, shadowOf(activity).nextStartedService).create().startCommand(0, 1)
        val notification = shadowOf(service.get()).lastForegroundNotification
        println("Phone: notification \"${notification.extras.getString("android.title")}\" [${notification.actions[0].title}]")
        Thread.sleep(2_000)
        service.withIntent(shadowOf(notification.actions[0].actionIntent).savedIntent).startCommand(0, 2)
        if (shadowOf(service.get()).isStoppedBySelf) service.destroy()
        println("Phone: Stop pressed, casting: ${CastService.running}")
        val messages = Pc.received()
        messages.groupBy { it.first }.forEach { (type, of) -> println("PC: '$type' ${of.size} messages, ${of.sumOf { it.second.size }} bytes") }
        if (messages.isEmpty()) println("PC: nothing received")
        messages.filter { it.first == 'G' }.forEach { println("PC: game ${String(it.second)}") }
    }
}
