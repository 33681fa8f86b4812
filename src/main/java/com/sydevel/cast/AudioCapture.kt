/*
 * Records the playback audio of game, media and unknown-usage streams through a media projection,
 * then hands each chunk of 16-bit stereo PCM to a callback on its own thread. The constructor
 * builds the recorder, start runs the read loop, and stop ends the loop and releases the recorder,
 * so an instance cannot be started again.
 */
package com.sydevel.cast

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioPlaybackCaptureConfiguration
import android.media.AudioRecord
import android.media.projection.MediaProjection
import android.util.Log

/**
 * Captures the system/app audio mix via [AudioPlaybackCaptureConfiguration]
 * and forwards raw PCM chunks to [sink].
 *
 * Format: 48 kHz, stereo, int16.
 */
class AudioCapture(
  projection: MediaProjection,
  private val sink: (ByteArray, Int) -> Unit,
) {
  private val record: AudioRecord
  private var thread: Thread? = null

  @Volatile private var running = false

  init {
    val config = AudioPlaybackCaptureConfiguration.Builder(projection)
      .addMatchingUsage(AudioAttributes.USAGE_GAME)
      .addMatchingUsage(AudioAttributes.USAGE_MEDIA)
      .addMatchingUsage(AudioAttributes.USAGE_UNKNOWN)
      .build()

    val format = AudioFormat.Builder()
      .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
      .setSampleRate(SAMPLE_RATE)
      .setChannelMask(AudioFormat.CHANNEL_IN_STEREO)
      .build()

    val minBuf = AudioRecord.getMinBufferSize(
      SAMPLE_RATE, AudioFormat.CHANNEL_IN_STEREO, AudioFormat.ENCODING_PCM_16BIT,
    )
    // At least four chunks (3840 bytes), or the platform minimum if that is larger.
    val recordBuf = maxOf(minBuf, CHUNK_BYTES * 4)

    record = AudioRecord.Builder()
      .setAudioFormat(format)
      .setBufferSizeInBytes(recordBuf)
      .setAudioPlaybackCaptureConfig(config)
      .build()
  }

  fun start() {
    running = true
    record.startRecording()
    thread = Thread({
      val buf = ByteArray(CHUNK_BYTES)
      while (running) {
        val read = record.read(buf, 0, buf.size)
        if (read > 0) {
          // The same buffer is reused on every read, so the sink must copy or consume the first
          // read bytes before returning.
          sink(buf, read)
        } else if (read < 0) {
          Log.w("SydeVelCast", "audio read error $read")
          break
        }
      }
    }, "audio").also { it.start() }
  }

  fun stop() {
    running = false
    try { record.stop() } catch (_: IllegalStateException) {}
    // The join gives up after 500 ms, so release can still run while the loop is inside a read.
    thread?.join(500)
    record.release()
  }

  companion object {
    const val SAMPLE_RATE = 48_000
    // 5 ms of stereo int16 @ 48 kHz = 960 bytes.
    const val CHUNK_BYTES = 960
  }
}
