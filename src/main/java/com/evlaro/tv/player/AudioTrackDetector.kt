/*
 * Turns a Media3 Tracks snapshot into flat lists of audio and subtitle choices with readable
 * Spanish labels for a picker. Both extract functions walk every track group, skip groups of other
 * types, and emit one TrackOption per track. The label comes from formatLanguage plus the format's
 * own label. The detail comes from formatAudioCodec, formatChannels and sample rate, or from a
 * subtitle format name. describeActiveAudioTrack reuses extractAudioTracks, so both share one
 * labeling path, and the object keeps no state.
 */
package com.evlaro.tv.player

import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.MimeTypes
import androidx.media3.common.TrackGroup
import androidx.media3.common.Tracks
import java.util.Locale

/**
 * Utilidades para detectar y formatear pistas de audio/subtitulos de ExoPlayer.
 */
object AudioTrackDetector {

    /**
     * groupIndex is the position in Tracks.groups, trackIndex the position inside that group, and
     * trackGroup the media track group that a selection override for this option would target.
     */
    data class TrackOption(
        val groupIndex: Int,
        val trackIndex: Int,
        val trackGroup: TrackGroup,
        val label: String,
        val detail: String,
        val isSelected: Boolean,
        val isSupported: Boolean
    )

    fun extractAudioTracks(tracks: Tracks): List<TrackOption> {
        val out = ArrayList<TrackOption>()
        tracks.groups.forEachIndexed { gi, group ->
            if (group.type != C.TRACK_TYPE_AUDIO) return@forEachIndexed
            for (ti in 0 until group.length) {
                val format = group.getTrackFormat(ti)
                val lang = formatLanguage(format.language)
                val codec = formatAudioCodec(format)
                val channels = formatChannels(format.channelCount)
                // Blank labels are dropped, and a label equal to the language name ignoring case
                // is not appended, so "Español" with label "español" stays just "Español".
                val label = format.label?.takeIf { it.isNotBlank() }
                val title = buildString {
                    append(lang)
                    if (label != null && !label.equals(lang, true)) {
                        append(" · ").append(label)
                    }
                }
                // Sample rate uses integer division, so 44100 shows as "44 kHz"; non-positive
                // rates are omitted, while codec and channels are always present.
                val detail = listOfNotNull(
                    codec,
                    channels,
                    format.sampleRate.takeIf { it > 0 }?.let { "${it / 1000} kHz" }
                ).joinToString(" · ")
                out.add(
                    TrackOption(
                        groupIndex = gi,
                        trackIndex = ti,
                        trackGroup = group.mediaTrackGroup,
                        label = title,
                        detail = detail,
                        isSelected = group.isTrackSelected(ti),
                        isSupported = group.isTrackSupported(ti)
                    )
                )
            }
        }
        return out
    }

    fun extractSubtitleTracks(tracks: Tracks): List<TrackOption> {
        val out = ArrayList<TrackOption>()
        tracks.groups.forEachIndexed { gi, group ->
            if (group.type != C.TRACK_TYPE_TEXT) return@forEachIndexed
            for (ti in 0 until group.length) {
                val format = group.getTrackFormat(ti)
                val lang = formatLanguage(format.language)
                val label = format.label?.takeIf { it.isNotBlank() }
                val title = when {
                    label != null && !label.equals(lang, true) -> "$lang · $label"
                    else -> lang
                }
                // Any other MIME type, including null, falls back to a generic name.
                val detail = when (format.sampleMimeType) {
                    MimeTypes.APPLICATION_SUBRIP -> "SRT"
                    MimeTypes.TEXT_VTT -> "WebVTT"
                    MimeTypes.TEXT_SSA -> "ASS / SSA"
                    MimeTypes.APPLICATION_TTML -> "TTML"
                    MimeTypes.APPLICATION_PGS -> "PGS"
                    else -> "Subtítulo"
                }
                out.add(
                    TrackOption(
                        groupIndex = gi,
                        trackIndex = ti,
                        trackGroup = group.mediaTrackGroup,
                        label = title,
                        detail = detail,
                        isSelected = group.isTrackSelected(ti),
                        isSupported = group.isTrackSupported(ti)
                    )
                )
            }
        }
        return out
    }

    fun describeActiveAudioTrack(tracks: Tracks): String {
        // Only the first selected audio track is described; with none selected a fixed text is
        // returned.
        val active = extractAudioTracks(tracks).firstOrNull { it.isSelected }
            ?: return "Sin pista de audio"
        return "${active.label} (${active.detail})"
    }

    fun formatAudioCodec(format: Format): String {
        // Prefers sampleMimeType, then the codecs string such as "mp4a.40.2", which matches AAC
        // through contains. Order matters: DTS-HD is tested before DTS because "dtsh" also
        // contains "dts". An unmatched "audio/x-foo" becomes "X-FOO".
        val mime = format.sampleMimeType ?: format.codecs ?: ""
        return when {
            mime.equals(MimeTypes.AUDIO_AC3, true) || mime.contains("ac-3", true) -> "AC3"
            mime.equals(MimeTypes.AUDIO_E_AC3, true) ||
                mime.equals(MimeTypes.AUDIO_E_AC3_JOC, true) ||
                mime.contains("ec-3", true) -> "E-AC3"
            mime.equals(MimeTypes.AUDIO_DTS_HD, true) || mime.contains("dtsh", true) -> "DTS-HD"
            mime.equals(MimeTypes.AUDIO_DTS, true) || mime.contains("dts", true) -> "DTS"
            mime.equals(MimeTypes.AUDIO_TRUEHD, true) || mime.contains("mlpa", true) -> "TrueHD"
            mime.equals(MimeTypes.AUDIO_AAC, true) || mime.contains("mp4a", true) -> "AAC"
            mime.equals(MimeTypes.AUDIO_MPEG, true) -> "MP3"
            mime.equals(MimeTypes.AUDIO_OPUS, true) -> "Opus"
            mime.equals(MimeTypes.AUDIO_FLAC, true) -> "FLAC"
            mime.equals(MimeTypes.AUDIO_VORBIS, true) -> "Vorbis"
            mime.isBlank() -> "Audio"
            else -> mime.substringAfter('/').uppercase(Locale.US)
        }
    }

    /**
     * For example 6 gives "5.1", 4 gives "4.0", 10 gives "10 ch", and zero or negative counts give
     * "Desconocido".
     */
    fun formatChannels(channelCount: Int): String = when {
        channelCount == 1 -> "Mono 1.0"
        channelCount == 2 -> "Estéreo 2.0"
        channelCount == 6 -> "5.1"
        channelCount == 7 -> "6.1"
        channelCount == 8 -> "7.1"
        channelCount in 3..5 -> "$channelCount.0"
        channelCount > 0 -> "$channelCount ch"
        else -> "Desconocido"
    }

    private fun formatLanguage(code: String?): String {
        // "und" is the ISO 639 code for an undetermined language. Other codes get their Spanish
        // display name with the first letter capitalized, so "en" yields "Inglés".
        if (code.isNullOrBlank() || code == "und") return "Idioma predeterminado"
        val locale = Locale.forLanguageTag(code)
        val display = locale.getDisplayLanguage(Locale("es", "ES"))
        return display.replaceFirstChar { if (it.isLowerCase()) it.titlecase(Locale("es", "ES")) else it.toString() }
    }
}
