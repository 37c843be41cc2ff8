/*
 * Builds renderers whose audio path depends on the AudioMode. In STEREO_2_0 the audio sink sends
 * decoded audio through the given downmix processor, with float output and AudioTrack playback
 * parameters off. In other modes the processor is switched off and the default sink is used.
 * Decoder fallback is always on, and extension decoders are preferred only in stereo mode.
 */
package com.evlaro.tv.player

import android.content.Context
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.audio.AudioCapabilities
import androidx.media3.exoplayer.audio.AudioSink
import androidx.media3.exoplayer.audio.DefaultAudioSink
import com.evlaro.tv.audio.StereoDownmixAudioProcessor
import com.evlaro.tv.model.AudioMode

@UnstableApi
class EvlaroRenderersFactory(context: Context, private val audioMode: AudioMode, private val stereoDownmixProcessor: StereoDownmixAudioProcessor) : DefaultRenderersFactory(context) {
    init { setEnableDecoderFallback(true); setExtensionRendererMode(if (audioMode == AudioMode.STEREO_2_0) EXTENSION_RENDERER_MODE_PREFER else EXTENSION_RENDERER_MODE_ON) }
    override fun buildAudioSink(context: Context, enableFloatOutput: Boolean, enableAudioOutputPlaybackParameters: Boolean): AudioSink? {
        if (audioMode == AudioMode.STEREO_2_0) {
            // The flag is set each time a sink is built, so the processor follows the mode of the
            // factory that built a sink last.
            stereoDownmixProcessor.isEnabled = true
            return DefaultAudioSink.Builder().setAudioCapabilities(AudioCapabilities.DEFAULT_AUDIO_CAPABILITIES).setEnableFloatOutput(false).setEnableAudioTrackPlaybackParams(false).setAudioProcessors(arrayOf(stereoDownmixProcessor)).build()
        }
        // Turning the processor off here keeps an instance shared with a stereo factory from
        // downmixing this player's audio.
        stereoDownmixProcessor.isEnabled = false; return super.buildAudioSink(context, enableFloatOutput, enableAudioOutputPlaybackParameters)
    }
}
