/*
 * Converts PCM audio of one to eight channels into 16-bit stereo as a Media3 audio processor.
 * onConfigure decides whether the processor takes part: it returns NOT_SET when disabled or when
 * the input is already 16-bit stereo, and otherwise promises 16-bit stereo at the input sample
 * rate. queueInput then turns each whole input frame into normalized floats, mixes them into left
 * and right with fixed gains, and writes clipped shorts. isEnabled is read only in onConfigure, so
 * changing it takes effect at the next configuration.
 */
package com.evlaro.tv.audio

import androidx.media3.common.C
import androidx.media3.common.audio.AudioProcessor
import androidx.media3.common.audio.BaseAudioProcessor
import java.nio.ByteBuffer
import java.nio.ByteOrder

class StereoDownmixAudioProcessor : BaseAudioProcessor() {
    @Volatile
    var isEnabled: Boolean = true

    override fun onConfigure(inputAudioFormat: AudioProcessor.AudioFormat): AudioProcessor.AudioFormat {
        // NOT_SET here leaves the processor inactive, so audio passes through untouched.
        if (!isEnabled) return AudioProcessor.AudioFormat.NOT_SET
        // No point downmixing something already stereo PCM.
        if (inputAudioFormat.channelCount == 2 &&
            inputAudioFormat.encoding == C.ENCODING_PCM_16BIT
        ) {
            return AudioProcessor.AudioFormat.NOT_SET
        }
        val supportedEncoding = when (inputAudioFormat.encoding) {
            C.ENCODING_PCM_16BIT,
            C.ENCODING_PCM_FLOAT,
            C.ENCODING_PCM_24BIT,
            C.ENCODING_PCM_32BIT -> true
            else -> false
        }
        // Rejecting other encodings and channel counts guarantees that queueInput only ever sees
        // one to eight channels in an encoding it can read.
        if (!supportedEncoding ||
            inputAudioFormat.channelCount !in 1..8
        ) {
            throw AudioProcessor.UnhandledAudioFormatException(inputAudioFormat)
        }
        // Always emit 16-bit stereo regardless of input bit depth/channel count.
        return AudioProcessor.AudioFormat(inputAudioFormat.sampleRate, 2, C.ENCODING_PCM_16BIT)
    }

    override fun queueInput(inputBuffer: ByteBuffer) {
        val totalBytes = inputBuffer.remaining()
        if (totalBytes == 0) return

        // This is the format accepted by onConfigure, so its encoding always matches one of the
        // cases below.
        val inFormat = inputAudioFormat
        val inChannels = inFormat.channelCount
        val bytesPerSample = when (inFormat.encoding) {
            C.ENCODING_PCM_16BIT -> 2
            C.ENCODING_PCM_24BIT -> 3
            C.ENCODING_PCM_32BIT -> 4
            C.ENCODING_PCM_FLOAT -> 4
            else -> error("Unsupported PCM encoding: ${inFormat.encoding}")
        }
        val bytesPerFrame = inChannels * bytesPerSample
        // Integer division drops a trailing partial frame, whose bytes stay unread in inputBuffer;
        // for example, 6 channels of 24-bit give 18 bytes per frame, so 100 bytes yield 5 frames
        // and leave 10 bytes.
        val frameCount = totalBytes / bytesPerFrame
        if (frameCount <= 0) return

        // Each output frame is two shorts, so 5 frames need 20 bytes.
        val outputSize = frameCount * 4 // stereo, 16-bit
        val outBuffer = replaceOutputBuffer(outputSize)
        outBuffer.order(ByteOrder.LITTLE_ENDIAN)
        inputBuffer.order(ByteOrder.LITTLE_ENDIAN)

        // The array is reused for every frame, and each slot holds one channel's sample scaled to
        // roughly -1..1.
        val frame = FloatArray(inChannels)
        for (f in 0 until frameCount) {
            for (c in 0 until inChannels) {
                frame[c] = readNormalizedSample(inputBuffer, inFormat.encoding)
            }

            // With every one of six channels at 0.5, l = 0.5 + 0.425 + 0.125 + 0.3536 = 1.4036,
            // and scaling by GAIN_5_1 gives 0.842, which stays under the clip limit.
            val (left, right) = when (inChannels) {
                1 -> frame[0] to frame[0]
                2 -> frame[0] to frame[1]
                3 -> {
                    val l = frame[0] + CENTER_GAIN * frame[2]
                    val r = frame[1] + CENTER_GAIN * frame[2]
                    (l * GAIN_3_0) to (r * GAIN_3_0)
                }
                4 -> {
                    // Quadrophonic / basic surround — treat as 4.0.
                    val l = frame[0] + SURROUND_GAIN * frame[2]
                    val r = frame[1] + SURROUND_GAIN * frame[3]
                    (l * GAIN_4_0) to (r * GAIN_4_0)
                }
                5 -> {
                    val l = frame[0] + CENTER_GAIN * frame[2] + SURROUND_GAIN * frame[3]
                    val r = frame[1] + CENTER_GAIN * frame[2] + SURROUND_GAIN * frame[4]
                    (l * GAIN_5_1) to (r * GAIN_5_1)
                }
                6 -> {
                    val l = frame[0] + CENTER_GAIN * frame[2] + LFE_GAIN * frame[3] + SURROUND_GAIN * frame[4]
                    val r = frame[1] + CENTER_GAIN * frame[2] + LFE_GAIN * frame[3] + SURROUND_GAIN * frame[5]
                    (l * GAIN_5_1) to (r * GAIN_5_1)
                }
                7 -> {
                    val l = frame[0] + CENTER_GAIN * frame[2] + LFE_GAIN * frame[3] + BACK_CENTER_GAIN * frame[4] + SURROUND_GAIN * frame[5]
                    val r = frame[1] + CENTER_GAIN * frame[2] + LFE_GAIN * frame[3] + BACK_CENTER_GAIN * frame[4] + SURROUND_GAIN * frame[6]
                    (l * GAIN_7_1) to (r * GAIN_7_1)
                }
                else -> { // 8 channels
                    val l = frame[0] + CENTER_GAIN * frame[2] + LFE_GAIN * frame[3] + SURROUND_GAIN * (frame[4] + frame[6])
                    val r = frame[1] + CENTER_GAIN * frame[2] + LFE_GAIN * frame[3] + SURROUND_GAIN * (frame[5] + frame[7])
                    (l * GAIN_7_1) to (r * GAIN_7_1)
                }
            }

            outBuffer.putShort(floatToPcm16(left))
            outBuffer.putShort(floatToPcm16(right))
        }
        // Flipping turns the written bytes into the readable range that the base class hands out
        // as output.
        outBuffer.flip()
    }

    private fun readNormalizedSample(buffer: ByteBuffer, encoding: Int): Float {
        return when (encoding) {
            C.ENCODING_PCM_16BIT -> buffer.short / 32768f
            C.ENCODING_PCM_24BIT -> {
                // The two low bytes are masked so they count as unsigned. The top byte keeps its
                // sign, so bytes 00 00 80 become -8388608, which maps to -1.0.
                val b1 = buffer.get().toInt() and 0xFF
                val b2 = buffer.get().toInt() and 0xFF
                val b3 = buffer.get().toInt()
                val value = (b3 shl 16) or (b2 shl 8) or b1
                value / 8_388_608f
            }
            C.ENCODING_PCM_32BIT -> buffer.int / 2_147_483_648f
            C.ENCODING_PCM_FLOAT -> buffer.float
            else -> 0f
        }
    }

    private fun floatToPcm16(sample: Float): Short {
        // Clipping happens before scaling by 32767, so a mix of 1.4 writes 32767 and -1.0 writes
        // -32767. toInt truncates toward zero.
        val clipped = sample.coerceIn(-1f, 1f)
        return (clipped * Short.MAX_VALUE).toInt().toShort()
    }

    companion object {
        // Downmix gains per source channel.
        private const val CENTER_GAIN = 0.85f
        private const val SURROUND_GAIN = 0.7071f      // 1/sqrt(2)
        private const val BACK_CENTER_GAIN = 0.5f
        private const val LFE_GAIN = 0.25f

        // Headroom scaling to avoid clipping after summation.
        private const val GAIN_3_0 = 0.72f
        private const val GAIN_4_0 = 0.7f
        private const val GAIN_5_1 = 0.6f
        private const val GAIN_7_1 = 0.52f
    }
}
