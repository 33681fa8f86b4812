// Stand-in for the PC program, cast.py: the accessory it attaches as, the licence proof it sends and
// what it reads back over the link.
package stubs

import android.hardware.usb.UsbAccessory
import java.io.DataInputStream
import java.nio.ByteBuffer
import org.robolectric.RuntimeEnvironment

object Pc {
    val accessory = UsbAccessory("SydeVel", "CastBridge", "Cast bridge", "1", null, "1")

    // Robolectric's openAccessory opens this file at offset 0: the phone reads the proof written
    // first, and what it sends follows it.
    private fun link() =
        RuntimeEnvironment.getTempDirectory().createIfNotExists("usb-accessory").resolve("usb-accessory-file").toFile()

    fun sendProof(proof: ByteArray) =
        link().writeBytes(ByteBuffer.allocate(5 + proof.size).put('L'.code.toByte()).putInt(proof.size).put(proof).array())

    // Each message the phone sent, as its type and payload.
    fun received() = DataInputStream(link().inputStream()).use {
        val messages = mutableListOf<Pair<Char, ByteArray>>()
        while (it.available() > 0) messages += it.readByte().toInt().toChar() to ByteArray(it.readInt()).also(it::readFully)
        messages.drop(1)
    }
}
