/*
 * Walks the user from a USB connection to a running cast. It finds the bridge accessory, gets USB
 * permission through a broadcast, asks once for audio recording, then requests screen capture and
 * passes the capture result and accessory to CastService as a foreground service. Each callback
 * (permissionReceiver, onRequestPermissionsResult, onActivityResult) starts the next step, and the
 * accessory found in handle waits in a field until the last step. The two buttons only open system
 * settings, with a text hint when no settings screen can handle the intent.
 */
package com.sydevel.cast

import android.Manifest
import android.app.Activity
import android.app.PendingIntent
import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.hardware.usb.UsbAccessory
import android.hardware.usb.UsbManager
import android.media.projection.MediaProjectionConfig
import android.media.projection.MediaProjectionManager
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

class MainActivity : Activity() {
    private var accessory: UsbAccessory? = null
    /**
     * Set once the audio prompt has been shown, so a denial is not asked again and the flow moves
     * on to capture either way.
     */
    private var askedAudio = false
    private lateinit var status: TextView

    /**
     * Keeps the receiver registered at most once across repeated handle calls, and lets onDestroy
     * unregister it only when it was registered.
     */
    private var receiverRegistered = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        status = TextView(this).apply { setPadding(56, 56, 56, 56); textSize = 16f }
        val screen = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        screen.addView(status)
        Button(screen.context).apply {
            text = "Allow active game detection"
            setOnClickListener {
                try {
                    startActivity(Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS))
                } catch (_: ActivityNotFoundException) {
                    status.text = "Open Usage access in Android Settings and select SydeVel Cast (Game Detection)."
                }
            }
        }.also(screen::addView)
        Button(this).apply {
            text = "Enable Android HUD detection"
            setOnClickListener {
                try {
                    startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS))
                } catch (_: ActivityNotFoundException) {
                    status.text = "Open Android Accessibility settings and choose SydeVel HUD Detection."
                }
            }
        }.also(screen::addView)
        setContentView(screen)
        handle(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes getIntent return the newest intent, for example a new accessory attach
        // while this activity is already open.
        setIntent(intent)
        handle(intent)
    }

    // Finds the bridge accessory, from the launching intent or the attached list,
    // and asks for USB access before going on to capture.
    private fun handle(intent: Intent) {
        if (CastService.running) { status.text = "Already casting to the PC. Stop it from the notification."; return }
        val usb = getSystemService(UsbManager::class.java)
        // An accessory in the intent wins. Only when there is none is the attached list searched
        // for the first entry with a matching manufacturer and model. The typed getParcelableExtra
        // overload exists only from API 33.
        val found: UsbAccessory? = (if (Build.VERSION.SDK_INT >= 33)
            intent.getParcelableExtra(UsbManager.EXTRA_ACCESSORY, UsbAccessory::class.java)
        else @Suppress("DEPRECATION") intent.getParcelableExtra<UsbAccessory>(UsbManager.EXTRA_ACCESSORY))
            ?: usb.accessoryList?.firstOrNull { it.manufacturer == "SydeVel" && it.model == "CastBridge" }
        if (found == null) {
            status.text = "Plug the phone into the PC and start cast.py there. This screen opens by itself when it connects."
            return
        }
        accessory = found
        if (!usb.hasPermission(found)) {
            status.text = "Allow SydeVel Cast to use the USB connection."
            if (!receiverRegistered) {
                registerReceiver(permissionReceiver, IntentFilter(ACTION_USB_PERMISSION), Context.RECEIVER_NOT_EXPORTED); receiverRegistered = true
            }
            // FLAG_MUTABLE lets the system add EXTRA_PERMISSION_GRANTED to this intent, and
            // onReceive reads that extra.
            val pending = PendingIntent.getBroadcast(this, 0,
                // Package-scoped, so only this app receives the result.
                Intent(ACTION_USB_PERMISSION).setPackage(packageName),
                PendingIntent.FLAG_MUTABLE)
            usb.requestPermission(found, pending)
            return
        }
        askAudioThenCapture()
    }

    // Result of the USB permission dialog.
    private val permissionReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // A missing extra defaults to false, so it counts as refused.
            if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) askAudioThenCapture()
            else status.text = "USB access was not allowed."
        }
    }

    private fun askAudioThenCapture() {
        // After the first prompt in this activity instance, later calls go straight to capture
        // even if audio is still denied.
        if (!askedAudio && checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            askedAudio = true
            status.text = "Allow audio so game sound plays on the PC. It captures the phone's sound, not the microphone."
            requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), REQ_AUDIO)
        } else {
            requestCapture()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Capture is requested whatever the user answered, so audio is optional for casting.
        if (requestCode == REQ_AUDIO) requestCapture()
    }

    private fun requestCapture() {
        val mpm = getSystemService(MediaProjectionManager::class.java)
        // From API 34, a config for the default display is passed to the capture intent.
        val intent = if (Build.VERSION.SDK_INT >= 34)
            mpm.createScreenCaptureIntent(MediaProjectionConfig.createConfigForDefaultDisplay())
        else mpm.createScreenCaptureIntent()
        status.text = "Tap Start to send your screen to the PC."
        startActivityForResult(intent, REQ_CAPTURE)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode != REQ_CAPTURE) return
        // Both RESULT_OK and non-null data are required, and a missing one is handled as
        // cancelled. The activity then finishes, leaving the cast to the service.
        if (resultCode == Activity.RESULT_OK && data != null) {
            startForegroundService(Intent(this, CastService::class.java).apply {
                putExtra("resultCode", resultCode); putExtra("resultData", data)
                putExtra(UsbManager.EXTRA_ACCESSORY, accessory)
            })
            status.text = "Casting to the PC."
            finish()
        } else {
            status.text = "Casting was cancelled. Unplug and replug, or reopen this app, to try again."
        }
    }

    companion object {
        private const val ACTION_USB_PERMISSION = "com.sydevel.cast.USB_PERMISSION"
        /**
         * These codes only have to differ from each other, because they route
         * onRequestPermissionsResult and onActivityResult.
         */
        private const val REQ_CAPTURE = 1
        private const val REQ_AUDIO = 2
    }

    override fun onDestroy() {
        // Unregistering a receiver that was never registered throws, so the flag guards the call.
        if (receiverRegistered) unregisterReceiver(permissionReceiver)
        super.onDestroy()
    }
}
