// Stand-ins for the phone's system parts that Robolectric lacks, each answering as the person would.
package stubs

import android.content.Intent
import android.hardware.usb.UsbManager
import android.media.AudioManager
import android.media.audiopolicy.AudioPolicy
import android.media.projection.IMediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Binder
import android.os.Bundle
import android.os.Looper
import java.lang.reflect.Proxy
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAudioManager
import org.robolectric.shadows.ShadowAudioRecord

// The USB dialog: its answer comes back as the broadcast that MainActivity asked for.
fun answerUsbDialog(granted: Boolean) {
    val app = RuntimeEnvironment.getApplication()
    if (granted) shadowOf(app.getSystemService(UsbManager::class.java)).grantPermission(Pc.accessory)
    app.sendBroadcast(Intent("com.sydevel.cast.USB_PERMISSION").setPackage(app.packageName)
        .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted))
    shadowOf(Looper.getMainLooper()).idle()
}

// The capture consent's result: a projection token whose IMediaProjection answers true, 0 or null.
fun projectionToken(): Intent = Intent().putExtras(Bundle().apply {
    putBinder(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, object : Binder() {
        override fun queryLocalInterface(descriptor: String) = Proxy.newProxyInstance(
            IMediaProjection::class.java.classLoader, arrayOf(IMediaProjection::class.java),
        ) { _, method, _ -> mapOf(java.lang.Boolean.TYPE to true, Integer.TYPE to 0)[method.returnType] } as IMediaProjection
    })
})

// The audio policy that playback capture registers, which Robolectric cannot: marked registered.
@Implements(AudioManager::class)
class ShadowPlaybackCaptureAudioManager : ShadowAudioManager() {
    companion object {
        @JvmStatic @Implementation
        fun registerAudioPolicyStatic(policy: AudioPolicy): Int {
            policy.setRegistration("playback-capture")
            return AudioManager.SUCCESS
        }
    }
}

// The phone plays these bytes once, then silence.
fun playSound(sound: ByteArray) {
    var fed = 0
    ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
        override fun readInByteArray(buf: ByteArray, offset: Int, size: Int, blocking: Boolean): Int {
            val read = minOf(size, sound.size - fed)
            if (read == 0) Thread.sleep(5)
            sound.copyInto(buf, offset, fed, fed + read)
            fed += read
            return read
        }
    })
}
