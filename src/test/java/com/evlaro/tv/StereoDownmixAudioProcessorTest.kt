/*
 * Tests the stereo downmix processor by feeding it little-endian PCM in each channel count and
 * encoding, then reading back 16-bit stereo samples. The mix helper builds an input buffer from a
 * writer lambda, configures the processor, flushes it, queues the input and reads the output.
 * Expected values are matched within one unit.
 */
package com.evlaro.tv

import androidx.media3.common.C
import androidx.media3.common.audio.AudioProcessor
import com.evlaro.tv.audio.StereoDownmixAudioProcessor
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StereoDownmixAudioProcessorTest {
  /**
   * Allows a difference of one per sample so that rounding in the mix cannot fail a test. A size
   * mismatch fails first, with the actual list as its message.
   */
  private fun assertNear(expected: List<Int>, actual: List<Int>) {
    assertEquals("$actual", expected.size, actual.size)
    expected.zip(actual).forEach { (e, a) -> assertTrue("expected $expected but was $actual", Math.abs(e - a) <= 1) }
  }

  /**
   * Each expected pair is the (left, right) of one frame. A mono frame lands equally on both
   * sides.
   */
  @Test fun mixesEachChannelLayoutTo16BitStereo() {
    assertNear(listOf(16383, 16383), mix(1, C.ENCODING_PCM_16BIT, pcm16(16384)))
    assertNear(listOf(21822, 10026), mix(3, C.ENCODING_PCM_16BIT, pcm16(16384, 0, 16384)))
    assertNear(listOf(19577, 4054), mix(4, C.ENCODING_PCM_16BIT, pcm16(16384, 0, 16384, 8192)))
    assertNear(listOf(8355, 15306), mix(5, C.ENCODING_PCM_16BIT, pcm16(0, 0, 16384, 0, 16384)))
    assertNear(listOf(4851, 5875), mix(6, C.ENCODING_PCM_16BIT, pcm16(1000, 2000, 3000, 4000, 5000, 6000)))
    assertNear(listOf(4259, 10283), mix(7, C.ENCODING_PCM_16BIT, pcm16(0, 0, 0, 0, 16384, 0, 16384)))
  }

  @Test fun readsEveryPcmEncodingAndClips() {
    // Little-endian 24-bit sample with only the top byte 0x80 set, the most negative 24-bit value.
    val minus24 = byteArrayOf(0, 0, 0x80.toByte())
    // Two frames: the all-negative one clips to -32767 on both sides. In the second, only the
    // first channel is at half scale (0x400000), giving 9830 left and 0 right.
    assertNear(listOf(-32767, -32767, 9830, 0), mix(6, C.ENCODING_PCM_24BIT) {
      repeat(6) { put(minus24) }; put(byteArrayOf(0, 0, 0x40)); repeat(5) { put(byteArrayOf(0, 0, 0)) }
    })
    assertNear(listOf(6024, 6024), mix(8, C.ENCODING_PCM_32BIT) { listOf(0, 0, 0, 0, 1 shl 30, 0, 0, 1 shl 30).forEach { putInt(it) } })
    // 2f is beyond full scale and clips to 32767, while -0.25f gives -8191. Each mono value
    // appears on both sides.
    assertNear(listOf(32767, 32767, -8191, -8191), mix(1, C.ENCODING_PCM_FLOAT) { putFloat(2f); putFloat(-0.25f) })
    assertNear(listOf(16383, -16383), mix(2, C.ENCODING_PCM_FLOAT) { putFloat(0.5f); putFloat(-0.5f) })
  }

  @Test fun leavesATrailingPartialFrameUnread() {
    val input = ByteBuffer.allocate(100).order(ByteOrder.LITTLE_ENDIAN)
    val processor = StereoDownmixAudioProcessor()
    processor.configure(AudioProcessor.AudioFormat(48000, 6, C.ENCODING_PCM_16BIT)); processor.flush()
    processor.queueInput(input)
    // Six 16-bit channels make 12-byte frames, so 8 frames use 96 of the 100 bytes, leaving 4.
    // They yield 8 × 4 = 32 output bytes.
    assertEquals(listOf(4, 32), listOf(input.remaining(), processor.output.remaining()))
  }

  @Test fun passesStereo16ThroughAndRefusesWhatItCannotRead() {
    val processor = StereoDownmixAudioProcessor()
    // Stereo 16-bit input returns NOT_SET and leaves the processor inactive. A disabled processor
    // also returns NOT_SET. 8-bit input and 9 channels throw.
    assertEquals(AudioProcessor.AudioFormat.NOT_SET, processor.configure(AudioProcessor.AudioFormat(48000, 2, C.ENCODING_PCM_16BIT)))
    assertFalse(processor.isActive)
    processor.isEnabled = false
    assertEquals(AudioProcessor.AudioFormat.NOT_SET, processor.configure(AudioProcessor.AudioFormat(48000, 6, C.ENCODING_PCM_16BIT)))
    processor.isEnabled = true
    for (format in listOf(AudioProcessor.AudioFormat(48000, 6, C.ENCODING_PCM_8BIT), AudioProcessor.AudioFormat(48000, 9, C.ENCODING_PCM_16BIT)))
      assertThrows(AudioProcessor.UnhandledAudioFormatException::class.java) { processor.configure(format) }
  }

  companion object {
    fun mix(channels: Int, encoding: Int, write: ByteBuffer.() -> Unit): List<Int> {
      // The flip limits reading to the bytes the lambda wrote.
      val input = ByteBuffer.allocate(256).order(ByteOrder.LITTLE_ENDIAN).apply(write).flip() as ByteBuffer
      val processor = StereoDownmixAudioProcessor()
      processor.configure(AudioProcessor.AudioFormat(48000, channels, encoding)); processor.flush()
      processor.queueInput(input)
      val out = processor.output.order(ByteOrder.LITTLE_ENDIAN)
      return List(out.remaining() / 2) { out.short.toInt() }
    }

    /**
     * Returns a writer lambda so that mix applies it to its own buffer.
     */
    fun pcm16(vararg samples: Int): ByteBuffer.() -> Unit = { samples.forEach { putShort(it.toShort()) } }

    /** What the processor makes of one 16-bit frame, as (left, right). */
    fun downmix16(vararg samples: Int) = mix(samples.size, C.ENCODING_PCM_16BIT, pcm16(*samples)).let { it[0] to it[1] }
  }
}
