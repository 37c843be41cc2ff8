package com.evlaro.tv.audio

import java.lang.reflect.Method

/**
 * Runtime introspection of the FFmpeg decoder extension via reflection.
 *
 * When the extension is not on the classpath,
 * `androidx.media3.decoder.ffmpeg.FfmpegLibrary` doesn't exist and a direct
 * reference would fail. Reflection lets us probe for it without a hard
 * compile-time dependency.
 */
object FfmpegAvailability {
    data class Status(
        val isAvailable: Boolean,
        val version: String?,
        val supportedCodecs: List<String>,
    )

    // Probe the codecs we care about:
    // DTS family, TrueHD, AC3, E-AC3, MP3, AAC, FLAC, Opus.
    private val CHECKED_MIME_TYPES = listOf(
        "audio/ac3" to "AC3",
        "audio/eac3" to "E-AC3",
        "audio/eac3-joc" to "E-AC3 JOC",
        "audio/vnd.dts" to "DTS",
        "audio/vnd.dts.hd" to "DTS-HD",
        "audio/true-hd" to "TrueHD",
        "audio/mp4a-latm" to "AAC",
        "audio/mpeg" to "MP3",
        "audio/opus" to "Opus",
        "audio/flac" to "FLAC",
    )

    fun inspect(): Status {
        /**
         * Any failure here, such as a missing class, missing isAvailable method or failed
         * invocation, yields an unavailable status instead of throwing.
         */
        return runCatching {
            val clazz = Class.forName("androidx.media3.decoder.ffmpeg.FfmpegLibrary")
            val isAvailableMethod = clazz.getMethod("isAvailable")
            val available = (isAvailableMethod.invoke(null) as? Boolean) ?: false
            // Because runCatching is inline, this returns from inspect() itself, skipping the
            // version and codec probes.
            if (!available) return Status(false, null, emptyList())

            val version = runCatching {
                clazz.getMethod("getVersion").invoke(null) as? String
            }.getOrNull()

            // If supportsFormat is absent, FFmpeg still reports available, but with an empty codec
            // list.
            val supportsFormatMethod: Method? = runCatching {
                clazz.getMethod("supportsFormat", String::class.java)
            }.getOrNull()

            val supported = if (supportsFormatMethod != null) {
                // A MIME probe that throws counts as unsupported. Labels keep CHECKED_MIME_TYPES
                // order.
                CHECKED_MIME_TYPES.mapNotNull { (mime, label) ->
                    val ok = runCatching {
                        (supportsFormatMethod.invoke(null, mime) as? Boolean) ?: false
                    }.getOrElse { false }
                    if (ok) label else null
                }
            } else emptyList()

            Status(true, version, supported)
        }.getOrDefault(Status(false, null, emptyList()))
    }
}
