/*
 * Starts PlayerActivity through its intent extra with requests pointing at a local MediaServer. It
 * checks headers and start position, on-screen and D-pad controls, system volume and mute, stereo
 * downmix against original audio, the track dialogs, the error panel's choices, and the time
 * texts. Each launch replaces the activity field, so the helpers read the latest activity, and
 * several tests launch more than once. ShadowAudioTrack listeners capture the PCM actually
 * written.
 */
package com.evlaro.tv

import android.app.Activity
import android.content.Intent
import android.media.AudioManager
import android.os.SystemClock
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.widget.SeekBar
import android.widget.TextView
import androidx.media3.common.C
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import com.evlaro.tv.model.PlaybackRequest
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowDialog

/** PlayerActivity started as Android would, playing a generated WAV from a local server. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp", shadows = [ShadowPacedAudioTrack::class])
class PlayerActivityTest {
  /**
   * The default server serves a 30 s stereo WAV on a free port.
   */
  private val server = MediaServer()
  private lateinit var activity: PlayerActivity

  @After fun close() = server.close()

  /**
   * With playing true, launch waits for isPlaying; with false, it returns right after setup, for
   * error or paused cases.
   */
  private fun launch(request: PlaybackRequest, playing: Boolean = true): ActivityController<PlayerActivity> {
    val intent = Intent(RuntimeEnvironment.getApplication(), PlayerActivity::class.java).putExtra(PlayerActivity.EXTRA_PLAYBACK_REQUEST, request)
    return Robolectric.buildActivity(PlayerActivity::class.java, intent).setup().also {
      activity = it.get()
      if (playing) runLooperUntil { player?.isPlaying == true }
    }
  }

  /**
   * Cast to ExoPlayer for track selection and seeking; null when the view has no player.
   */
  private val player get() = activity.findViewById<PlayerView>(R.id.playerView).player as ExoPlayer?
  private fun view(id: Int) = activity.findViewById<View>(id)
  private fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()
  private fun shown(id: Int) = view(id).visibility == View.VISIBLE
  /**
   * Sends only a down event and returns whether the activity consumed it.
   */
  private fun key(code: Int) = activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
  private fun request(url: String = server.url) = PlaybackRequest(mediaUrl = url, pageUrl = PAGE, title = "Serie")

  @Test fun playsTheRequestWithItsHeadersFromItsPosition() {
    // X-Token is kept, Cookie is replaced by cookieHeader, and blank X-Blank is dropped. Referer
    // comes from pageUrl, and the user agent defaults to EVLARO-AndroidTV/1.0.
    launch(request().copy(subtitle = "T1 · E2", headers = hashMapOf("X-Token" to "t", "Cookie" to "old", "X-Blank" to " "),
      cookieHeader = "sid=1", initialPositionMs = 5000))
    assertEquals(listOf("Serie", "T1 · E2"), listOf(text(R.id.playerTitle), text(R.id.playerSubtitle)))
    // The check is >= because playback has moved on since the 5000 ms start.
    assertTrue(player!!.currentPosition >= 5000)
    val headers = server.requests.first()
    assertEquals(listOf("t", "sid=1", PAGE, "EVLARO-AndroidTV/1.0", null),
      listOf(headers["X-token"], headers["Cookie"], headers["Referer"], headers["User-agent"], headers["X-blank"]))

    // A Referer in headers overrides pageUrl, userAgent replaces the default, and no subtitle
    // hides its text.
    launch(request().copy(userAgent = "UA/2", headers = hashMapOf("Referer" to "https://elsewhere.example/")), playing = false)
    assertFalse(shown(R.id.playerSubtitle))
    runLooperUntil { server.requests.any { it["User-agent"] == "UA/2" && it["Referer"] == "https://elsewhere.example/" } }
  }

  @Test fun controlsDriveThePlayer() {
    launch(request())
    val exo = player!!
    view(R.id.btnPlayPause).performClick(); assertFalse(exo.playWhenReady)
    view(R.id.btnPlayPause).performClick(); assertTrue(exo.playWhenReady)
    // Paused at 5000, rewind steps back 10 s clamped at 0, then forward gives 10000.
    exo.pause(); exo.seekTo(5000)
    view(R.id.btnRewind).performClick(); assertEquals(0, exo.currentPosition)
    view(R.id.btnForward).performClick(); assertEquals(10000, exo.currentPosition)

    val timeBar = view(R.id.timeBar)
    fun touch(action: Int, fraction: Float) = timeBar.dispatchTouchEvent(
      MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, timeBar.width * fraction, timeBar.height / 2f, 0))
    // A cancelled drag does not seek, while one released at 99 % does, e.g. about 29,700 of 30,000
    // ms.
    touch(MotionEvent.ACTION_DOWN, 0.5f); touch(MotionEvent.ACTION_MOVE, 0.9f); touch(MotionEvent.ACTION_CANCEL, 0.9f)
    assertEquals(10000, exo.currentPosition)
    touch(MotionEvent.ACTION_DOWN, 0.5f); touch(MotionEvent.ACTION_MOVE, 0.99f); touch(MotionEvent.ACTION_UP, 0.99f)
    assertTrue(exo.currentPosition > 25000)
    // Resumes so the WAV plays to its end; play/pause at STATE_ENDED then restarts from the start.
    view(R.id.btnPlayPause).performClick()
    runLooperUntil { exo.playbackState == Player.STATE_ENDED }
    view(R.id.btnPlayPause).performClick()
    assertTrue(exo.playWhenReady); assertTrue(exo.currentPosition < 1000)

    // Fullscreen switches the resize mode to zoom and the icon to exit.
    view(R.id.btnFullscreen).performClick()
    assertEquals(AspectRatioFrameLayout.RESIZE_MODE_ZOOM, (view(R.id.playerView) as PlayerView).resizeMode)
    assertEquals(R.drawable.ic_fullscreen_exit, shadowOf((view(R.id.btnFullscreen) as android.widget.ImageButton).drawable).createdFromResId)

    // During playback the controls hide by themselves; a key then shows them and still acts, e.g.
    // DPAD_LEFT seeks back 10 s.
    runLooperUntil { !shown(R.id.controlsOverlay) }
    val position = exo.currentPosition
    assertTrue(key(KeyEvent.KEYCODE_DPAD_LEFT)); assertTrue(shown(R.id.controlsOverlay))
    assertEquals(maxOf(position - 10000, 0), exo.currentPosition)
    runLooperUntil { exo.isPlaying }
    assertTrue(key(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)); assertFalse(exo.playWhenReady)
    val paused = exo.currentPosition
    assertTrue(key(KeyEvent.KEYCODE_MEDIA_REWIND)); assertEquals(maxOf(paused - 10000, 0), exo.currentPosition)
    // With the controls visible, back only hides them.
    assertTrue(key(KeyEvent.KEYCODE_BACK)); assertFalse(shown(R.id.controlsOverlay)); assertFalse(activity.isFinishing)
    assertTrue(key(KeyEvent.KEYCODE_DPAD_CENTER)); assertTrue(shown(R.id.controlsOverlay))
    // The first back hides the controls shown by DPAD_CENTER, and the second finishes the
    // activity.
    key(KeyEvent.KEYCODE_BACK); key(KeyEvent.KEYCODE_BACK)
    assertTrue(activity.isFinishing); assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
  }

  @Test fun volumeBarAndMute() {
    val audio = RuntimeEnvironment.getApplication().getSystemService(AudioManager::class.java)
    // Starts from a muted stream, so the first mute click has no earlier level to restore.
    audio.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0)
    launch(request(), playing = false)
    val bar = view(R.id.volumeSeekBar) as SeekBar
    val max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
    // Unmuting from 0 sets half the maximum, e.g. a max of 15 gives 7.
    view(R.id.btnVolumeMute).performClick()
    assertEquals(max / 2, audio.getStreamVolume(AudioManager.STREAM_MUSIC))
    // Each DPAD_RIGHT on the bar steps one unit and writes through to the stream.
    bar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT))
    assertEquals(max / 2 + 1, audio.getStreamVolume(AudioManager.STREAM_MUSIC))
    // Mute zeroes the stream and the bar; the next click restores the level from before the mute.
    view(R.id.btnVolumeMute).performClick()
    assertEquals(listOf(0, 0), listOf(audio.getStreamVolume(AudioManager.STREAM_MUSIC), bar.progress))
    assertEquals(R.drawable.ic_volume_off, shadowOf((view(R.id.btnVolumeMute) as android.widget.ImageButton).drawable).createdFromResId)
    view(R.id.btnVolumeMute).performClick()
    assertEquals(listOf(max / 2 + 1, max / 2 + 1), listOf(audio.getStreamVolume(AudioManager.STREAM_MUSIC), bar.progress))
  }

  @Test fun stereoModeDownmixesAndOriginalLeavesTheSourceAlone() {
    val written = mutableListOf<Pair<Int, ByteArray>>()
    // Records the channel count and bytes of every write; synchronized because writes arrive on
    // another thread.
    val listener = ShadowAudioTrack.OnAudioDataWrittenListener { _, data, format -> synchronized(written) { written.add(format.channelCount to data) } }
    ShadowAudioTrack.addAudioDataListener(listener)
    try {
      // In the 6-channel WAV, channel c carries 1000·(c+1), so every source frame is 1000…6000.
      MediaServer(channels = 6).use { surround ->
        launch(request(surround.url), playing = false)
        runLooperUntil { synchronized(written) { written.isNotEmpty() } }
        val expected = StereoDownmixAudioProcessorTest.downmix16(1000, 2000, 3000, 4000, 5000, 6000)
        fun frames() = synchronized(written) { written.toList() }.flatMap { (channels, data) ->
          val pcm = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN)
          // Each 4-byte chunk is read as a left/right 16-bit pair, tagged with the track's channel
          // count.
          List(data.size / 4) { channels to (pcm.short.toInt() to pcm.short.toInt()) }
        }
        runLooperUntil { (2 to expected) in frames() }
        // Every write so far was stereo, so the downmix happens before the AudioTrack.
        assertTrue(frames().all { it.first == 2 })
        runLooperUntil { text(R.id.audioStatusText).endsWith("(RAW · 5.1 · 48 kHz)") }
        assertEquals("Audio 2.0 (Downmix) · Decodificador del sistema · Idioma predeterminado (RAW · 5.1 · 48 kHz)", text(R.id.audioStatusText))

        // Original mode sends all six channels through.
        view(R.id.btnAudioOriginal).performClick()
        assertTrue(view(R.id.btnAudioOriginal).isSelected); assertFalse(view(R.id.btnAudioStereo20).isSelected)
        synchronized(written) { written.clear() }
        runLooperUntil { synchronized(written) { written.isNotEmpty() } }
        assertEquals(6, synchronized(written) { written.first().first })
        assertTrue(text(R.id.audioStatusText).startsWith("Audio original · Decodificador del sistema"))
      }
    } finally {
      ShadowAudioTrack.removeAudioDataListener(listener)
    }

    // Switching the audio mode builds a new player that keeps the position and the paused state.
    launch(request())
    player!!.pause(); player!!.seekTo(8000)
    val old = player
    view(R.id.btnAudioOriginal).performClick()
    assertNotSame(old, player)
    assertEquals(8000, player!!.currentPosition); assertFalse(player!!.playWhenReady)
  }

  @Test fun trackDialogsApplyThePick() {
    launch(request())
    view(R.id.btnAudioTracks).performClick()
    var dialog = ShadowDialog.getLatestDialog()
    assertEquals("Idioma y pista de audio", dialog.findViewById<TextView>(R.id.dialogTitle).text.toString())
    var rows = dialog.findViewById<android.widget.LinearLayout>(R.id.trackListContainer)
    assertEquals(1, rows.childCount)
    // The WAV's single audio track shows its codec, layout and rate.
    assertEquals("RAW · Estéreo 2.0 · 48 kHz", rows.getChildAt(0).findViewById<TextView>(R.id.trackSecondaryText).text.toString())
    rows.getChildAt(0).performClick()
    // Picking a row closes the dialog and sets one override.
    assertFalse(dialog.isShowing); assertEquals(1, player!!.trackSelectionParameters.overrides.size)

    view(R.id.btnSubtitles).performClick()
    dialog = ShadowDialog.getLatestDialog()
    rows = dialog.findViewById(R.id.trackListContainer)
    assertEquals("Subtítulos", dialog.findViewById<TextView>(R.id.dialogTitle).text.toString())
    // The subtitle list starts with Off, marked selected; picking it disables the text track type.
    assertEquals(View.VISIBLE, rows.getChildAt(0).findViewById<View>(R.id.trackSelectedTag).visibility)
    assertEquals("Desactivados", rows.getChildAt(0).findViewById<TextView>(R.id.trackPrimaryText).text.toString())
    rows.getChildAt(0).performClick()
    assertTrue(C.TRACK_TYPE_TEXT in player!!.trackSelectionParameters.disabledTrackTypes)

    // With a 404 URL there are no tracks, so the dialog shows its empty text.
    launch(request("${server.url}.missing"), playing = false)
    runLooperUntil { shown(R.id.errorPanel) }
    view(R.id.btnAudioTracks).performClick()
    assertEquals(View.VISIBLE, ShadowDialog.getLatestDialog().findViewById<View>(R.id.emptyTracksText).visibility)
  }

  @Test fun errorPanelOffersRetryStereoWebAndBack() {
    val missing = "${server.url}.missing"
    // Nothing is served at port 1 here, so the network error text shows.
    launch(request("http://127.0.0.1:1/closed"), playing = false)
    runLooperUntil { shown(R.id.errorPanel) }
    assertEquals("Error de red al cargar el video. Verifica tu conexión a internet.", text(R.id.errorDetailText))

    // A 404 shows the session text and focuses the web fallback button.
    launch(request(missing), playing = false)
    runLooperUntil { shown(R.id.errorPanel) }
    assertEquals("El servidor rechazó el enlace temporal o requiere renovar tu sesión en Evlaro.", text(R.id.errorDetailText))
    assertTrue(view(R.id.btnErrorWebFallback).isFocused)
    val failed = player
    // Retry builds a new player and hides the panel until the error recurs.
    view(R.id.btnErrorRetry).performClick()
    assertFalse(shown(R.id.errorPanel)); assertNotSame(failed, player)
    runLooperUntil { shown(R.id.errorPanel) }
    // Original mode on the failing URL fails again; the stereo fallback then selects stereo and
    // retries.
    view(R.id.btnAudioOriginal).performClick()
    runLooperUntil { shown(R.id.errorPanel) }
    view(R.id.btnErrorStereoFallback).performClick()
    assertFalse(shown(R.id.errorPanel)); assertTrue(view(R.id.btnAudioStereo20).isSelected)
    runLooperUntil { shown(R.id.errorPanel) }
    // Back on the error panel finishes with RESULT_OK.
    assertTrue(key(KeyEvent.KEYCODE_BACK)); assertTrue(activity.isFinishing)
    assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)

    launch(request(missing), playing = false)
    runLooperUntil { shown(R.id.errorPanel) }
    // The web fallback returns RESULT_FALLBACK_WEB with the failed media URL as an extra.
    view(R.id.btnErrorWebFallback).performClick()
    assertEquals(PlayerActivity.RESULT_FALLBACK_WEB, shadowOf(activity).resultCode)
    assertEquals(missing, shadowOf(activity).resultIntent.getStringExtra(PlayerActivity.EXTRA_FAILED_MEDIA_URL))

    launch(request(missing), playing = false)
    runLooperUntil { shown(R.id.errorPanel) }
    view(R.id.btnErrorBack).performClick()
    assertTrue(activity.isFinishing); assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)

    // A network error midway: both Retry and, already in stereo, the Stereo fallback resume where it failed.
    MediaServer(seconds = 120).use { launch(request(it.url)) }
    // Seeking to 100 s needs data the closed server cannot send.
    player!!.pause(); player!!.seekTo(100_000)
    for (button in listOf(R.id.btnErrorStereoFallback, R.id.btnErrorRetry)) {
      runLooperUntil { shown(R.id.errorPanel) }
      val failed = player
      view(button).performClick()
      // Both buttons resume paused at 100,000 ms on a new player.
      assertNotSame(failed, player); assertEquals(100_000, player!!.currentPosition); assertFalse(player!!.playWhenReady)
    }
  }

  @Test fun positionAndDurationTexts() {
    launch(request(), playing = false)
    // formatDuration is private and is reached by reflection.
    val format = PlayerActivity::class.java.getDeclaredMethod("formatDuration", Long::class.java).apply { isAccessible = true }
    // A negative value clamps to 00:00, and hours appear past 60 minutes, e.g. 3,725,000 ms is 1 h
    // 2 min 5 s.
    assertEquals(listOf("00:00", "01:05", "01:02:05"), listOf(-5L, 65_000L, 3_725_000L).map { format.invoke(activity, it) })
    // The 30 s WAV shows 00:30 once its duration is known.
    runLooperUntil { text(R.id.durationText) == "00:30" }
  }

  companion object {
    const val PAGE = "https://tvportal.example/serie/1"
  }
}
