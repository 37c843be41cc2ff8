/*
 * Plays one PlaybackRequest, read from the launching intent, in a full-screen ExoPlayer whose
 * OkHttp fetches carry the request's headers, cookie and referer. Each player instance is built by
 * initializePlayer and torn down by releasePlayer. Recreating it, whether for an audio-mode
 * switch, a retry or a return from the background, works by first saving position and play/pause
 * state into savedPositionMs and savedPlayWhenReady, which initializePlayer then reapplies. A
 * main-thread Handler drives a periodic progress poll and a delayed auto-hide of the controls
 * overlay, and every release cancels both. Remote keys go through dispatchKeyEvent, and the
 * activity finishes with RESULT_OK or with RESULT_FALLBACK_WEB plus the failed media URL.
 */
package com.evlaro.tv

import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.widget.SeekBar
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.TrackSelectionParameters
import androidx.media3.common.Tracks
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.TimeBar
import com.evlaro.tv.audio.FfmpegAvailability
import com.evlaro.tv.audio.StereoDownmixAudioProcessor
import com.evlaro.tv.databinding.ActivityPlayerBinding
import com.evlaro.tv.model.AudioMode
import com.evlaro.tv.model.PlaybackRequest
import com.evlaro.tv.player.AudioTrackDetector
import com.evlaro.tv.player.EvlaroRenderersFactory
import com.evlaro.tv.player.TrackSelectionDialog
import java.util.Locale
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient

/**
 * Reproductor nativo de EVLARO TV.
 *
 * - Reproduce con ExoPlayer usando OkHttp como motor de red.
 * - El interruptor "Original / Estéreo 2.0" recrea ExoPlayer con un
 *   [com.evlaro.tv.audio.StereoDownmixAudioProcessor] para el modo estéreo.
 * - Headers/cookies del origen se inyectan tal cual vienen del
 *   [PlaybackRequest.headers].
 */
class PlayerActivity : AppCompatActivity() {

    private lateinit var binding: ActivityPlayerBinding
    /**
     * Assigned only when the intent carries a request; onStart checks isInitialized before
     * touching it, because onCreate may finish early without setting it.
     */
    private lateinit var playbackRequest: PlaybackRequest
    private lateinit var audioManager: AudioManager

    /**
     * Null between releasePlayer and the next initializePlayer; every control action returns early
     * on null instead of queueing work.
     */
    private var player: ExoPlayer? = null
    /**
     * Kept alongside the player so the track dialogs can rewrite the live selector's parameters;
     * replaced on every initializePlayer.
     */
    private var trackSelector: DefaultTrackSelector? = null
    /**
     * One processor instance for the whole activity, handed to each new renderers factory so all
     * recreated players share it.
     */
    private val stereoDownmixProcessor = StereoDownmixAudioProcessor()

    /**
     * Outlives individual players; initializePlayer reads it to choose the offload mode and the
     * renderers, so changing it has no effect until the player is rebuilt.
     */
    private var currentAudioMode: AudioMode = AudioMode.STEREO_2_0
    /**
     * Handoff state between a released player and the next one; initializePlayer seeks only when
     * the position is above zero.
     */
    private var savedPositionMs: Long = 0L
    private var savedPlayWhenReady: Boolean = true

    /**
     * Posting to the main looper keeps both runnables on the UI thread, where views and the
     * ExoPlayer are touched.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Mirrors the overlay's visibility; the back key and the D-pad handling in dispatchKeyEvent
     * branch on it.
     */
    private var isControlsVisible: Boolean = true
    /**
     * While true, updateProgressUi returns early so the 500 ms poll does not yank the time bar
     * away from the user's thumb.
     */
    private var isScrubbing: Boolean = false
    private var isFullscreenZoomed: Boolean = false

    private val hideControlsRunnable = Runnable { setControlsVisible(false) }
    /**
     * Reschedules itself after every run, so the poll lasts until releasePlayer removes it;
     * initializePlayer posts the first run.
     */
    private val progressUpdateRunnable = object : Runnable {
        override fun run() {
            updateProgressUi()
            handler.postDelayed(this, PROGRESS_POLL_INTERVAL_MS)
        }
    }

    // OkHttp compartido para toda la sesión: se reutiliza al recrear ExoPlayer.
    private val okHttpClient: OkHttpClient by lazy {
        // Connect and read timeouts are 20 s and 30 s; a stalled stream surfaces through
        // onPlayerError as a network error.
        OkHttpClient.Builder()
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .followRedirects(true)
            .followSslRedirects(false)
            .build()
    }

    /**
     * The views are set up before initializePlayer because the player listener and
     * initializePlayer itself write into them right away.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keeps the TV screen awake for as long as this activity's window is shown.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        binding = ActivityPlayerBinding.inflate(layoutInflater)
        setContentView(binding.root)

        val request = readPlaybackRequest(intent)
        if (request == null) {
            // Sin contenido que reproducir no tiene sentido montar el reproductor.
            finishReturningToEvlaro()
            return
        }
        playbackRequest = request
        // Start position taken from the request. Later it is overwritten by onStop, and by Retry
        // and switchAudioMode before the player is recreated.
        savedPositionMs = request.initialPositionMs
        // Needed before setupVolumeControl, which reads the STREAM_MUSIC range from it.
        audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager

        applyImmersiveFullscreen(enable = true)
        bindMetadata()
        setupControls()
        setupVolumeControl()
        updateAudioModeButtons()

        initializePlayer()
    }

    /**
     * On API 33 and above the typed overload is used; below it the as? cast turns a missing or
     * wrongly typed extra into null, which makes onCreate close the activity.
     */
    @Suppress("DEPRECATION")
    private fun readPlaybackRequest(intent: Intent): PlaybackRequest? {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getSerializableExtra(EXTRA_PLAYBACK_REQUEST, PlaybackRequest::class.java)
        } else {
            intent.getSerializableExtra(EXTRA_PLAYBACK_REQUEST) as? PlaybackRequest
        }
    }

    private fun bindMetadata() {
        binding.playerTitle.text = playbackRequest.title
        if (!playbackRequest.subtitle.isNullOrBlank()) {
            binding.playerSubtitle.text = playbackRequest.subtitle
            binding.playerSubtitle.visibility = View.VISIBLE
        } else {
            binding.playerSubtitle.visibility = View.GONE
        }
        // With no tracks yet, the badge shows only the mode and decoder labels; onTracksChanged
        // adds the codec label later.
        updateEngineBadge(tracks = null)
    }

    /**
     * Each button handler also calls scheduleControlsAutoHide, so any press restarts the hide
     * countdown while playback runs.
     */
    private fun setupControls() {
        binding.playerView.setOnClickListener { toggleControlsVisibility() }

        binding.btnBackToEvlaro.setOnClickListener { finishReturningToEvlaro() }

        binding.btnPlayPause.setOnClickListener {
            togglePlayPause()
            scheduleControlsAutoHide()
        }
        binding.btnRewind.setOnClickListener {
            seekRelative(-SEEK_INCREMENT_MS)
            scheduleControlsAutoHide()
        }
        binding.btnForward.setOnClickListener {
            seekRelative(SEEK_INCREMENT_MS)
            scheduleControlsAutoHide()
        }

        binding.btnAudioTracks.setOnClickListener {
            showAudioTrackSelector()
            scheduleControlsAutoHide()
        }
        binding.btnSubtitles.setOnClickListener {
            showSubtitleTrackSelector()
            scheduleControlsAutoHide()
        }

        binding.btnAudioStereo20.setOnClickListener {
            switchAudioMode(AudioMode.STEREO_2_0)
            scheduleControlsAutoHide()
        }
        binding.btnAudioOriginal.setOnClickListener {
            switchAudioMode(AudioMode.ORIGINAL)
            scheduleControlsAutoHide()
        }

        binding.btnFullscreen.setOnClickListener {
            toggleFullscreenMode()
            scheduleControlsAutoHide()
        }

        // While the thumb is dragged, only the position text follows it; the seek happens once,
        // when a drag stops without being cancelled.
        binding.timeBar.addListener(object : TimeBar.OnScrubListener {
            override fun onScrubStart(timeBar: TimeBar, position: Long) {
                isScrubbing = true
                // Cancels any pending hide so the overlay cannot vanish in the middle of a drag.
                handler.removeCallbacks(hideControlsRunnable)
                binding.positionText.text = formatDuration(position)
            }

            override fun onScrubMove(timeBar: TimeBar, position: Long) {
                binding.positionText.text = formatDuration(position)
            }

            override fun onScrubStop(timeBar: TimeBar, position: Long, canceled: Boolean) {
                isScrubbing = false
                if (!canceled) {
                    player?.seekTo(position)
                }
                scheduleControlsAutoHide()
            }
        })

        binding.btnErrorRetry.setOnClickListener {
            binding.errorPanel.visibility = View.GONE
            // The failed player's position and play/pause state carry over to the new one.
            releasePlayer(saveState = true)
            initializePlayer()
        }
        binding.btnErrorStereoFallback.setOnClickListener {
            binding.errorPanel.visibility = View.GONE
            // As with Retry, the failed player's state is kept. Already in stereo there is no mode
            // to switch to, so the player is only recreated.
            releasePlayer(saveState = true)
            if (currentAudioMode == AudioMode.STEREO_2_0) initializePlayer()
            else switchAudioMode(AudioMode.STEREO_2_0)
        }
        binding.btnErrorWebFallback.setOnClickListener { returnWithWebFallback() }
        binding.btnErrorBack.setOnClickListener { finishReturningToEvlaro() }
    }

    /**
     * The seek bar maps one to one onto the STREAM_MUSIC volume index, so its max equals the
     * stream's max index.
     */
    private fun setupVolumeControl() {
        // Forcing max to at least 1 keeps the bar usable and the unmute fallback above zero even
        // if the stream reports a zero range.
        val maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC).coerceAtLeast(1)
        val initialVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC).coerceIn(0, maxVolume)
        binding.volumeSeekBar.max = maxVolume
        binding.volumeSeekBar.progress = initialVolume
        updateVolumeIcon(initialVolume)

        binding.volumeSeekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // Only user drags write the stream volume; the mute button sets progress in code,
                // and this guard keeps those changes from re-entering setStreamVolume.
                if (fromUser) {
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0)
                    updateVolumeIcon(progress)
                    scheduleControlsAutoHide()
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {
                handler.removeCallbacks(hideControlsRunnable)
            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                scheduleControlsAutoHide()
            }
        })

        // Toggles between silence and the last nonzero level. Because it reads the live stream
        // volume, a volume lowered to 0 by other means also counts as muted.
        binding.btnVolumeMute.setOnClickListener {
            val current = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
            if (current > 0) {
                savedVolumeBeforeMute = current
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0)
                binding.volumeSeekBar.progress = 0
                updateVolumeIcon(0)
            } else {
                // With nothing remembered yet (-1), unmute falls back to half the range, for
                // example max 15 gives 15 / 2 = 7.
                val targetVolume = if (savedVolumeBeforeMute > 0) {
                    savedVolumeBeforeMute
                } else {
                    (maxVolume / 2).coerceAtLeast(1)
                }
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, targetVolume, 0)
                binding.volumeSeekBar.progress = targetVolume
                updateVolumeIcon(targetVolume)
            }
            scheduleControlsAutoHide()
        }
    }

    /**
     * -1 means no level has been saved yet; it is set only when muting from a volume above 0.
     */
    private var savedVolumeBeforeMute: Int = -1

    private fun updateVolumeIcon(volume: Int) {
        binding.btnVolumeMute.setImageResource(
            if (volume == 0) R.drawable.ic_volume_off else R.drawable.ic_volume_up
        )
    }

    /**
     * Builds a complete player from the current request, audio mode and saved state. It releases
     * any existing player without saving first, so callers that must keep position have to save it
     * beforehand, as switchAudioMode and Retry do.
     */
    private fun initializePlayer() {
        releasePlayer(saveState = false)

        // Blank names or values are dropped; the cookie then overwrites any header stored under
        // the exact key "Cookie".
        val requestHeaders = mutableMapOf<String, String>()
        playbackRequest.headers.forEach { (name, value) ->
            if (name.isNotBlank() && value.isNotBlank()) requestHeaders[name] = value
        }
        if (!playbackRequest.cookieHeader.isNullOrBlank()) {
            requestHeaders["Cookie"] = playbackRequest.cookieHeader!!
        }
        // The page URL becomes the Referer only when the request headers lack that exact key, so a
        // Referer supplied by the origin wins.
        if (!playbackRequest.pageUrl.isNullOrBlank() && !requestHeaders.containsKey("Referer")) {
            requestHeaders["Referer"] = playbackRequest.pageUrl
        }

        // A blank user agent from the request is replaced by DEFAULT_USER_AGENT; the same shared
        // OkHttp client backs every player instance.
        val dataSourceFactory = OkHttpDataSource.Factory(okHttpClient)
            .setUserAgent(playbackRequest.userAgent.ifBlank { DEFAULT_USER_AGENT })
            .setDefaultRequestProperties(requestHeaders)

        val mediaSourceFactory = DefaultMediaSourceFactory(this)
            .setDataSourceFactory(dataSourceFactory)

        // Allows up to 8 audio channels, so multichannel tracks stay selectable in both modes.
        val selector = DefaultTrackSelector(this).apply {
            parameters = buildUponParameters()
                .setMaxAudioChannelCount(8)
                .setAudioOffloadPreferences(
                    TrackSelectionParameters.AudioOffloadPreferences.Builder()
                        // En modo estéreo se desactiva el offload para que la mezcla 2.0
                        // pase por el procesador propio.
                        .setAudioOffloadMode(
                            if (currentAudioMode == AudioMode.STEREO_2_0)
                                TrackSelectionParameters.AudioOffloadPreferences.AUDIO_OFFLOAD_MODE_DISABLED
                            else
                                TrackSelectionParameters.AudioOffloadPreferences.AUDIO_OFFLOAD_MODE_ENABLED
                        )
                        .build()
                ).build()
        }
        trackSelector = selector

        // The renderers factory receives the current mode and the shared processor, which is why a
        // mode change requires a new player.
        val renderersFactory = EvlaroRenderersFactory(this, currentAudioMode, stereoDownmixProcessor)

        // The player's own seek increments match SEEK_INCREMENT_MS, so they agree with the manual
        // seekRelative steps. Becoming-noisy handling pauses playback when audio output switches
        // away, for example when headphones are unplugged.
        val exoPlayer = ExoPlayer.Builder(this, renderersFactory)
            .setTrackSelector(selector)
            .setMediaSourceFactory(mediaSourceFactory)
            .setSeekBackIncrementMs(SEEK_INCREMENT_MS)
            .setSeekForwardIncrementMs(SEEK_INCREMENT_MS)
            .setHandleAudioBecomingNoisy(true)
            .build()

        // Passing true lets ExoPlayer manage audio focus itself for movie content.
        exoPlayer.setAudioAttributes(
            AudioAttributes.Builder()
                .setUsage(C.USAGE_MEDIA)
                .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
                .build(),
            true
        )

        exoPlayer.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(playbackState: Int) {
                binding.bufferingIndicator.visibility =
                    if (playbackState == Player.STATE_BUFFERING) View.VISIBLE else View.GONE
                updatePlayPauseButton()
                updateProgressUi()
            }

            override fun onIsPlayingChanged(isPlaying: Boolean) {
                updatePlayPauseButton()
                // Starting playback arms the auto-hide; pausing does not cancel a pending hide,
                // but no new one is scheduled while paused.
                if (isPlaying) scheduleControlsAutoHide()
            }

            override fun onTracksChanged(tracks: Tracks) {
                updateEngineBadge(tracks)
            }

            override fun onPlayerError(error: PlaybackException) {
                showPlayerError(error)
            }
        })

        // A mime type hint is set only when present; otherwise ExoPlayer infers the format from
        // the URI.
        val mediaItemBuilder = MediaItem.Builder().setUri(playbackRequest.mediaUrl)
        if (!playbackRequest.mimeTypeHint.isNullOrBlank()) {
            mediaItemBuilder.setMimeType(playbackRequest.mimeTypeHint)
        }
        exoPlayer.setMediaItem(mediaItemBuilder.build())
        // The seek comes before prepare so loading starts at the saved spot; position 0 skips the
        // seek.
        if (savedPositionMs > 0L) exoPlayer.seekTo(savedPositionMs)
        exoPlayer.playWhenReady = savedPlayWhenReady
        exoPlayer.prepare()

        player = exoPlayer
        binding.playerView.player = exoPlayer
        // Showing the controls also moves focus to play/pause and arms auto-hide if playback is
        // already running.
        setControlsVisible(true)
        handler.post(progressUpdateRunnable)
    }

    /**
     * Cambia entre Audio original y Estéreo 2.0 recreando el reproductor.
     *
     * Conserva la posición de reproducción y el estado play/pause.
     */
    private fun switchAudioMode(targetMode: AudioMode) {
        // Picking the active mode is a no-op, so the player is not rebuilt needlessly.
        if (currentAudioMode == targetMode) return
        // The player can already be null here (the stereo fallback releases it first), in which
        // case the state saved during that release is kept.
        player?.let { exo ->
            savedPositionMs = exo.currentPosition.coerceAtLeast(0L)
            savedPlayWhenReady = exo.playWhenReady
        }
        currentAudioMode = targetMode
        updateAudioModeButtons()
        initializePlayer()
    }

    private fun updateAudioModeButtons() {
        val isStereo = currentAudioMode == AudioMode.STEREO_2_0
        binding.btnAudioStereo20.isSelected = isStereo
        binding.btnAudioOriginal.isSelected = !isStereo
    }

    /**
     * Builds a label such as mode · decoder · codec; listOfNotNull drops the codec part when no
     * tracks are known or the detector returns null.
     */
    private fun updateEngineBadge(tracks: Tracks?) {
        val ffmpegStatus = FfmpegAvailability.inspect()
        val modeLabel = if (currentAudioMode == AudioMode.STEREO_2_0) "Audio 2.0 (Downmix)" else "Audio original"
        val decoderLabel = if (ffmpegStatus.isAvailable) "FFmpeg activo" else "Decodificador del sistema"

        val codecLabel = tracks?.let { AudioTrackDetector.describeActiveAudioTrack(it) }
        binding.audioStatusText.text = listOfNotNull(modeLabel, decoderLabel, codecLabel).joinToString(" · ")
    }

    /**
     * Audio cannot be disabled from this dialog. Choosing a track re-enables the audio type and
     * replaces any earlier audio override, since setOverrideForType clears overrides of the same
     * track type.
     */
    private fun showAudioTrackSelector() {
        val exo = player ?: return
        val selector = trackSelector ?: return
        val audioTracks = AudioTrackDetector.extractAudioTracks(exo.currentTracks)
        TrackSelectionDialog.show(
            context = this,
            title = "Idioma y pista de audio",
            tracks = audioTracks,
            allowDisable = false,
            isNoneSelected = false
        ) { selected ->
            selector.parameters = selector.buildUponParameters()
                .setTrackTypeDisabled(C.TRACK_TYPE_AUDIO, false)
                .setOverrideForType(
                    TrackSelectionOverride(selected.trackGroup, selected.trackIndex)
                ).build()
        }
    }

    /**
     * The dialog's "none" entry is marked when no subtitle track is selected. Disabling turns off
     * the whole text track type, and picking a track re-enables it and overrides the selection.
     */
    private fun showSubtitleTrackSelector() {
        val exo = player ?: return
        val selector = trackSelector ?: return
        val subtitleTracks = AudioTrackDetector.extractSubtitleTracks(exo.currentTracks)
        val noneSelected = subtitleTracks.none { it.isSelected }
        TrackSelectionDialog.show(
            context = this,
            title = "Subtítulos",
            tracks = subtitleTracks,
            allowDisable = true,
            isNoneSelected = noneSelected,
            onDisableSelected = {
                selector.parameters = selector.buildUponParameters()
                    .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true).build()
            },
            onTrackSelected = { selected ->
                selector.parameters = selector.buildUponParameters()
                    .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)
                    .setOverrideForType(
                        TrackSelectionOverride(selected.trackGroup, selected.trackIndex)
                    ).build()
            }
        )
    }

    /**
     * Pressing play after the end first rewinds to 0, because play alone would leave the player
     * sitting in STATE_ENDED.
     */
    private fun togglePlayPause() {
        val exo = player ?: return
        if (exo.isPlaying) {
            exo.pause()
        } else {
            if (exo.playbackState == Player.STATE_ENDED) exo.seekTo(0L)
            exo.play()
        }
        updatePlayPauseButton()
    }

    /**
     * An unknown duration leaves only the lower bound. For example, position 5000 with -10000
     * clamps to 0; position 95000 in a 100000 ms video with +10000 clamps to 100000.
     */
    private fun seekRelative(deltaMs: Long) {
        val exo = player ?: return
        val duration = exo.duration.takeIf { it != C.TIME_UNSET } ?: Long.MAX_VALUE
        val target = (exo.currentPosition + deltaMs).coerceIn(0L, duration)
        exo.seekTo(target)
        updateProgressUi()
    }

    /**
     * Switches between cropping to fill the screen (ZOOM) and letterboxing (FIT), then hides the
     * system bars again in case a swipe revealed them.
     */
    private fun toggleFullscreenMode() {
        isFullscreenZoomed = !isFullscreenZoomed
        binding.playerView.resizeMode = if (isFullscreenZoomed) {
            AspectRatioFrameLayout.RESIZE_MODE_ZOOM
        } else {
            AspectRatioFrameLayout.RESIZE_MODE_FIT
        }
        binding.btnFullscreen.setImageResource(
            if (isFullscreenZoomed) R.drawable.ic_fullscreen_exit else R.drawable.ic_fullscreen
        )
        applyImmersiveFullscreen(enable = true)
    }

    private fun updatePlayPauseButton() {
        // The == true comparison treats a null player as not playing, so the play icon shows.
        val playing = player?.isPlaying == true
        binding.btnPlayPause.setImageResource(
            if (playing) R.drawable.ic_pause else R.drawable.ic_play
        )
    }

    /**
     * An unknown or nonpositive duration shows as 0, which formatDuration renders as 00:00.
     */
    private fun updateProgressUi() {
        val exo = player ?: return
        if (isScrubbing) return
        val position = exo.currentPosition.coerceAtLeast(0L)
        val duration = exo.duration.takeIf { it != C.TIME_UNSET && it > 0 } ?: 0L
        val buffered = exo.bufferedPosition.coerceAtLeast(0L)

        binding.timeBar.setPosition(position)
        binding.timeBar.setDuration(duration)
        binding.timeBar.setBufferedPosition(buffered)

        binding.positionText.text = formatDuration(position)
        binding.durationText.text = formatDuration(duration)
    }

    /**
     * Maps the playback error code to one of four messages; unmatched codes show errorCodeName.
     * Focus goes to the web fallback button so a remote's D-pad lands on the panel.
     */
    private fun showPlayerError(error: PlaybackException) {
        binding.bufferingIndicator.visibility = View.GONE
        val detail = when (error.errorCode) {
            PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED,
            PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT ->
                "Error de red al cargar el video. Verifica tu conexión a internet."
            PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS ->
                "El servidor rechazó el enlace temporal o requiere renovar tu sesión en Evlaro."
            PlaybackException.ERROR_CODE_DECODER_INIT_FAILED,
            PlaybackException.ERROR_CODE_DECODING_FAILED,
            PlaybackException.ERROR_CODE_AUDIO_TRACK_INIT_FAILED ->
                "El hardware no pudo decodificar este formato. Prueba cambiar a Audio 2.0 o usar el reproductor web."
            else -> "No se pudo reproducir este contenido (${error.errorCodeName}). Puedes reintentar o usar el reproductor web."
        }
        binding.errorDetailText.text = detail
        binding.errorPanel.visibility = View.VISIBLE
        binding.btnErrorWebFallback.requestFocus()
    }

    private fun toggleControlsVisibility() {
        setControlsVisible(!isControlsVisible)
    }

    /**
     * Focusing play/pause on show gives D-pad navigation a starting point; hiding cancels any
     * pending hide so it cannot fire again.
     */
    private fun setControlsVisible(visible: Boolean) {
        isControlsVisible = visible
        binding.controlsOverlay.visibility = if (visible) View.VISIBLE else View.GONE
        if (visible) {
            binding.btnPlayPause.requestFocus()
            scheduleControlsAutoHide()
        } else {
            handler.removeCallbacks(hideControlsRunnable)
        }
    }

    /**
     * Auto-hide is armed only while playing, so paused or buffering playback keeps the overlay up
     * until the user hides it.
     */
    private fun scheduleControlsAutoHide() {
        handler.removeCallbacks(hideControlsRunnable)
        if (player?.isPlaying == true) {
            handler.postDelayed(hideControlsRunnable, CONTROLS_AUTO_HIDE_MS)
        }
    }

    /**
     * Only ACTION_DOWN is handled. With the controls hidden, D-pad keys show them, and left/right
     * also seek. With the controls shown, D-pad keys fall through to normal focus navigation and
     * just restart the hide timer.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (event.action != KeyEvent.ACTION_DOWN) return super.dispatchKeyEvent(event)

        when (event.keyCode) {
            // Back exits from the error panel, hides a visible overlay, and otherwise exits, so it
            // is always consumed.
            KeyEvent.KEYCODE_BACK -> {
                if (binding.errorPanel.visibility == View.VISIBLE) {
                    finishReturningToEvlaro()
                    return true
                }
                if (isControlsVisible) {
                    setControlsVisible(false)
                    return true
                }
                finishReturningToEvlaro()
                return true
            }
            KeyEvent.KEYCODE_DPAD_CENTER,
            KeyEvent.KEYCODE_ENTER,
            KeyEvent.KEYCODE_DPAD_UP,
            KeyEvent.KEYCODE_DPAD_DOWN -> {
                if (!isControlsVisible) {
                    setControlsVisible(true)
                    return true
                }
            }
            KeyEvent.KEYCODE_DPAD_LEFT -> {
                if (!isControlsVisible) {
                    seekRelative(-SEEK_INCREMENT_MS)
                    setControlsVisible(true)
                    return true
                }
            }
            KeyEvent.KEYCODE_DPAD_RIGHT -> {
                if (!isControlsVisible) {
                    seekRelative(SEEK_INCREMENT_MS)
                    setControlsVisible(true)
                    return true
                }
            }
            // Media keys act whether or not the overlay is showing, and they always bring it up.
            KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE -> {
                togglePlayPause()
                setControlsVisible(true)
                return true
            }
            KeyEvent.KEYCODE_MEDIA_FAST_FORWARD -> {
                seekRelative(SEEK_INCREMENT_MS)
                setControlsVisible(true)
                return true
            }
            KeyEvent.KEYCODE_MEDIA_REWIND -> {
                seekRelative(-SEEK_INCREMENT_MS)
                setControlsVisible(true)
                return true
            }
        }
        if (isControlsVisible) scheduleControlsAutoHide()
        return super.dispatchKeyEvent(event)
    }

    /**
     * Turning off decor fitting lets the video draw behind the system bars; hidden bars reappear
     * only briefly after a swipe.
     */
    private fun applyImmersiveFullscreen(enable: Boolean) {
        WindowCompat.setDecorFitsSystemWindows(window, !enable)
        val windowInsetsController: WindowInsetsControllerCompat = WindowInsetsControllerCompat(window, binding.root)
        if (enable) {
            windowInsetsController.hide(WindowInsetsCompat.Type.systemBars())
            windowInsetsController.systemBarsBehavior =
                WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        } else {
            windowInsetsController.show(WindowInsetsCompat.Type.systemBars())
        }
    }

    /**
     * Negative input clamps to 0. For example, 3725000 ms gives 3725 s, which is 1 h 2 min 5 s and
     * shows as "01:02:05"; 65000 ms shows as "01:05".
     */
    private fun formatDuration(durationMs: Long): String {
        val totalSeconds = (durationMs / 1000L).coerceAtLeast(0L)
        val hours = totalSeconds / 3600L
        val minutes = (totalSeconds % 3600L) / 60L
        val seconds = totalSeconds % 60L
        return if (hours > 0L) {
            String.format(Locale.US, "%02d:%02d:%02d", hours, minutes, seconds)
        } else {
            String.format(Locale.US, "%02d:%02d", minutes, seconds)
        }
    }

    /**
     * Cancels both runnables before releasing so neither can run against a dead player; with
     * saveState the current position and play/pause state are copied into the handoff fields
     * first.
     */
    private fun releasePlayer(saveState: Boolean) {
        handler.removeCallbacks(progressUpdateRunnable)
        handler.removeCallbacks(hideControlsRunnable)
        player?.let { exo ->
            if (saveState) {
                savedPositionMs = exo.currentPosition.coerceAtLeast(0L)
                savedPlayWhenReady = exo.playWhenReady
            }
            // The view is detached before release so it does not keep rendering a released player.
            binding.playerView.player = null
            exo.release()
        }
        player = null
    }

    /**
     * Returns the failed media URL together with RESULT_FALLBACK_WEB so the caller can choose
     * another way to play it.
     */
    private fun returnWithWebFallback() {
        releasePlayer(saveState = false)
        val resultIntent = Intent().putExtra(EXTRA_FAILED_MEDIA_URL, playbackRequest.mediaUrl)
        setResult(RESULT_FALLBACK_WEB, resultIntent)
        finish()
    }

    private fun finishReturningToEvlaro() {
        releasePlayer(saveState = false)
        setResult(RESULT_OK)
        finish()
    }

    /**
     * Together with onStart this gives one player per visible period, rebuilt on return at the
     * saved position.
     */
    override fun onStop() {
        super.onStop()
        // Se libera el player cuando la Activity deja de estar visible, guardando
        // la posición y el estado play/pause para reanudar después.
        releasePlayer(saveState = true)
    }

    override fun onStart() {
        super.onStart()
        // Reanudar al volver al primer plano, salvo que se esté mostrando un error.
        if (player == null && ::playbackRequest.isInitialized && binding.errorPanel.visibility != View.VISIBLE) {
            initializePlayer()
        }
    }

    /**
     * Releases without saving because nothing resumes after destruction; onStop has usually
     * released the player already.
     */
    override fun onDestroy() {
        releasePlayer(saveState = false)
        super.onDestroy()
    }

    companion object {
        /**
         * Intent extra key under which the caller passes the PlaybackRequest.
         */
        const val EXTRA_PLAYBACK_REQUEST = "extra_playback_request"

        /**
         * Result extra key that carries the failed media URL back alongside RESULT_FALLBACK_WEB.
         */
        const val EXTRA_FAILED_MEDIA_URL = "extra_failed_media_url"

        /** Código de resultado con el que esta Activity pide reintentar el
         *  contenido con el reproductor web. */
        const val RESULT_FALLBACK_WEB = 42

        /**
         * 10 s per seek step, shared by the buttons, the remote keys and ExoPlayer's own
         * increments.
         */
        private const val SEEK_INCREMENT_MS = 10_000L
        /**
         * Controls hide 4.5 s after the last interaction while playback runs.
         */
        private const val CONTROLS_AUTO_HIDE_MS = 4500L
        /**
         * Progress poll period for the time bar and the time labels.
         */
        private const val PROGRESS_POLL_INTERVAL_MS = 500L
        private const val DEFAULT_USER_AGENT = "EVLARO-AndroidTV/1.0"
    }
}
