/*
 * Plays a PlaybackRequest in a PlayerView laid over other content, driven by JSON commands and
 * reporting JSON state through the state callback. start tears down any previous player, builds a
 * new ExoPlayer with stereo downmix and the request's HTTP headers, and tags the run with a
 * session id. command drops messages whose id differs. A 250 ms tick and the player's events
 * publish position, buffering and size. Errors and stop release the player and clear the session,
 * so later ticks, events and commands for the old id do nothing. A dialog lets the user switch
 * audio and subtitle tracks.
 */
package com.evlaro.tv.player

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import androidx.appcompat.app.AlertDialog
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.TrackSelectionParameters
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import androidx.media3.ui.PlayerView
import com.evlaro.tv.audio.StereoDownmixAudioProcessor
import com.evlaro.tv.model.AudioMode
import com.evlaro.tv.model.PlaybackRequest
import java.util.concurrent.TimeUnit
import kotlin.math.roundToInt
import okhttp3.OkHttpClient
import org.json.JSONObject

/**
 * state receives the session id and a JSON object: a full snapshot from publish, {"failed":true}
 * on errors, or a "notice" text after a track change.
 */
class InlineNativePlayer(private val context: Context, private val view: PlayerView, private val state: (String, JSONObject) -> Unit) {
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Redirects that switch between http and https are not followed; other redirects are.
     */
    private val client = OkHttpClient.Builder().connectTimeout(20, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS).followRedirects(true).followSslRedirects(false).build()
    private var player: ExoPlayer? = null
    private var selector: DefaultTrackSelector? = null
    private var dialog: AlertDialog? = null
    /**
     * Id of the current playback, null when nothing plays; every callback compares against it so
     * stale listeners stay silent.
     */
    var session: String? = null
        private set
    /**
     * Whether playback should restart in resumeFromBackground; only pauseForBackground sets it to
     * true.
     */
    private var resume = false
    /**
     * Reposts itself every 250 ms while a player exists; stop removes it and nulls player, which
     * ends the loop.
     */
    private val tick = object : Runnable { override fun run() { publish(); if (player != null) handler.postDelayed(this, 250) } }

    fun start(id: String, request: PlaybackRequest, volume: Float) {
        // stop runs first so the previous player, dialog and tick are gone before the new id is
        // stored.
        stop(); session = id
        // Any exception while building or preparing is reported as a failure for this id rather
        // than thrown to the caller.
        try {
            // The request's headers go out as PlayerActivity sends them: blank entries are skipped
            // and cookieHeader replaces any "Cookie" entry.
            val http = OkHttpDataSource.Factory(client).setUserAgent(request.userAgent.ifBlank { "EVLARO-AndroidTV/1.0" })
                .setDefaultRequestProperties(request.headers.filter { (name, value) -> name.isNotBlank() && value.isNotBlank() } + listOfNotNull(request.cookieHeader?.takeIf { it.isNotBlank() }?.let { "Cookie" to it }))
            val trackSelector = DefaultTrackSelector(context)
            // Allows tracks of up to 8 channels and disables audio offload, so audio is decoded
            // and reaches the downmix processor.
            trackSelector.parameters = trackSelector.buildUponParameters().setMaxAudioChannelCount(8).setAudioOffloadPreferences(TrackSelectionParameters.AudioOffloadPreferences.Builder().setAudioOffloadMode(TrackSelectionParameters.AudioOffloadPreferences.AUDIO_OFFLOAD_MODE_DISABLED).build()).build()
            selector = trackSelector; val downmix = StereoDownmixAudioProcessor()
            // The mode is always STEREO_2_0 here, so every sink this player builds downmixes.
            val renderersFactory = EvlaroRenderersFactory(context, AudioMode.STEREO_2_0, downmix)
            ExoPlayer.Builder(context, renderersFactory).setTrackSelector(trackSelector).setMediaSourceFactory(DefaultMediaSourceFactory(context).setDataSourceFactory(http)).setHandleAudioBecomingNoisy(true).build().also { exo ->
                player = exo
                // Built-in controls are hidden; playback is driven only through command.
                view.useController = false; view.player = exo
                // Passing true lets the player manage audio focus.
                exo.setAudioAttributes(AudioAttributes.Builder().setUsage(C.USAGE_MEDIA).setContentType(C.AUDIO_CONTENT_TYPE_MOVIE).build(), true)
                // Out-of-range volume is clamped, for example 1.5 becomes 1.0.
                exo.volume = volume.coerceIn(0f, 1f)
                exo.addListener(object : Player.Listener {
                    override fun onEvents(player: Player, events: Player.Events) { if (session == id) publish() }
                    override fun onPlayerError(error: PlaybackException) { if (session == id) fail(id) }
                })
                // initialPositionMs is the start position; when present, the MIME hint replaces
                // type detection from the URL.
                exo.setMediaItem(MediaItem.Builder().setUri(request.mediaUrl).apply { request.mimeTypeHint?.let { setMimeType(it) } }.build(), request.initialPositionMs)
                // The tick is posted after prepare and keeps publishing until stop.
                exo.playWhenReady = true; exo.prepare(); handler.post(tick)
            }
        } catch (_: Exception) { fail(id) }
    }
    /**
     * stop clears session, so the failure is reported with the id passed in.
     */
    private fun fail(id: String) { stop(); state(id, JSONObject().put("failed", true)) }
    // "ready" levels 0, 2 and 4 mirror HTMLMediaElement.readyState
    private fun publish() { val id = session ?: return; val p = player ?: return; val ready = when (p.playbackState) { Player.STATE_BUFFERING -> if (p.duration == C.TIME_UNSET) 0 else 2; Player.STATE_READY, Player.STATE_ENDED -> 4; else -> 0 }
        // Negative values, such as C.TIME_UNSET for an unknown duration, are sent as 0. "seeking"
        // is true whenever the player buffers, and "paused" follows playWhenReady, not whether
        // frames advance.
        state(id, JSONObject().put("pos", p.currentPosition.coerceAtLeast(0)).put("dur", p.duration.coerceAtLeast(0)).put("buf", p.bufferedPosition.coerceAtLeast(0)).put("paused", !p.playWhenReady).put("ready", ready).put("ended", p.playbackState == Player.STATE_ENDED).put("seeking", p.playbackState == Player.STATE_BUFFERING).put("width", p.videoSize.width).put("height", p.videoSize.height)) }
    fun command(message: JSONObject, viewportWidth: Int, viewportHeight: Int) {
        // Messages for another or an ended session are dropped, as is every message when no player
        // exists.
        if (message.optString("id") != session) return; val p = player ?: return
        // seek clamps to 0 through duration, or only at 0 when duration is unknown. In bounds, x,
        // y, w and h are fractions of the viewport, and the reported viewport must have an aspect
        // within 0.8 to 1.25 of the real one. For example, on 1920x1080 the values w 0.5, h 0.5, x
        // 0.25 and y 0.25 give a 960x540 view with margins 480 and 270. A zero reported height
        // makes the ratio infinite or NaN, so the check fails.
        when (message.optString("cmd")) {
            "play" -> { if (p.playbackState == Player.STATE_ENDED) p.seekTo(0); p.play() }
            "pause" -> p.pause(); "seek" -> p.seekTo(message.optLong("positionMs", 0).coerceIn(0, p.duration.takeIf { it > 0 } ?: Long.MAX_VALUE))
            "volume" -> p.volume = message.optDouble("volume", 1.0).coerceIn(0.0, 1.0).toFloat()
            // Rejected geometry leaves the view as it is; only a hidden or empty viewport hides it
            "bounds" -> { if (viewportWidth <= 0 || viewportHeight <= 0 || !message.optBoolean("visible")) view.visibility = View.INVISIBLE else { val reported = listOf(message.optDouble("viewportWidth", 0.0), message.optDouble("viewportHeight", 0.0)); val bounds = listOf(message.optDouble("x", 0.0), message.optDouble("y", 0.0), message.optDouble("w", 0.0), message.optDouble("h", 0.0)); val aspect = reported[0] / reported[1] / (viewportWidth.toDouble() / viewportHeight); if (reported.all { it.isFinite() && it > 0 } && aspect in 0.8..1.25 && bounds.all { it.isFinite() } && bounds[2] > 0 && bounds[3] > 0 && bounds[2] <= 4 && bounds[3] <= 8 && bounds[0] in -4.0..4.0 && bounds[1] in -8.0..8.0) { view.layoutParams = FrameLayout.LayoutParams((viewportWidth * bounds[2]).roundToInt().coerceAtLeast(1), (viewportHeight * bounds[3]).roundToInt().coerceAtLeast(1)).apply { leftMargin = (viewportWidth * bounds[0]).roundToInt(); topMargin = (viewportHeight * bounds[1]).roundToInt() }; view.visibility = View.VISIBLE } } }
            "tracks" -> showTracks(); "stop" -> stop()
        }
    }
    private fun showTracks() {
        // Nothing happens when nothing plays or a dialog is already showing.
        val p = player ?: return; val ts = selector ?: return; if (dialog?.isShowing == true) return
        val options = mutableListOf<Option>()
        // Only supported audio tracks are offered, and the selected one gets a check mark.
        for (track in AudioTrackDetector.extractAudioTracks(p.currentTracks).filter { it.isSupported }) options.add(Option("${if (track.isSelected) "✓ " else ""}Audio · ${track.label} · ${track.detail}", track, C.TRACK_TYPE_AUDIO))
        val subs = AudioTrackDetector.extractSubtitleTracks(p.currentTracks)
        // The "off" entry is checked when no subtitle track is selected; this test also counts
        // unsupported tracks, since subs is not filtered yet.
        options.add(Option("${if (subs.any { it.isSelected }) "" else "✓ "}Subtítulos · Desactivados", null, C.TRACK_TYPE_TEXT))
        for (track in subs.filter { it.isSupported }) options.add(Option("${if (track.isSelected) "✓ " else ""}Subtítulos · ${track.label}", track, C.TRACK_TYPE_TEXT))
        dialog = AlertDialog.Builder(context).setTitle("Audio y subtítulos").setItems(options.map { it.label }.toTypedArray()) { _, index ->
            val option = options[index]; val track = option.track
            // Choosing "off" disables the text type. Choosing a track re-enables its type and pins
            // that track with an override.
            ts.parameters = ts.buildUponParameters().setTrackTypeDisabled(option.type, track == null).apply {
                if (track != null) setOverrideForType(TrackSelectionOverride(track.trackGroup, track.trackIndex))
            }.build()
            // The notice goes to the session current when the item is picked and is skipped if
            // playback has stopped.
            session?.let {
                val message = when {
                    option.type == C.TRACK_TYPE_AUDIO -> "Cargando audio…"
                    track == null -> "Subtítulos desactivados"
                    else -> "Cargando subtítulos…"
                }
                state(it, JSONObject().put("notice", message))
            }
        }.setNegativeButton("Cerrar", null).create().also(AlertDialog::show)
    }
    /**
     * resume records whether playback was active, so returning from the background restarts only
     * what was playing; it is cleared after use.
     */
    fun pauseForBackground() { resume = player?.playWhenReady == true; player?.pause() }; fun resumeFromBackground() { if (resume) player?.play(); resume = false }
    /**
     * Also works when nothing plays. The view is detached before the player is released and stays
     * hidden until a visible bounds command.
     */
    fun stop() { handler.removeCallbacks(tick); dialog?.dismiss(); dialog = null; session = null; view.player = null; player?.release(); player = null; selector = null; view.visibility = View.INVISIBLE; resume = false }

    /**
     * type is a C.TRACK_TYPE_ constant; a null track stands for subtitles off.
     */
    private data class Option(val label: String, val track: AudioTrackDetector.TrackOption?, val type: Int)
}
