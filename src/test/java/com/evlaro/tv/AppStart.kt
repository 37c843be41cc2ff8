package com.evlaro.tv

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import androidx.media3.common.Player
import androidx.media3.ui.PlayerView
import com.evlaro.tv.model.PlaybackRequest
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start. On a device Android starts MainActivity from the launcher; here Robolectric is the host
 * and this does the host's part and no more: it starts MainActivity with the launcher intent and,
 * given -Devlaro.media=URL, PlayerActivity with a PlaybackRequest for it, lets them run, prints what
 * shows and saves target/main.png and target/player.png. Run: mvn test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-television",
  shadows = [ShadowWebViewCompat::class, ShadowWebViewFeature::class, ShadowScriptWebView::class, ShadowPacedAudioTrack::class])
class AppStart {
  @Test fun start() {
    val main = Robolectric.buildActivity(MainActivity::class.java, MainActivityTest.LAUNCHER).setup().get()
    runFor(3)
    show(main, "main")
    println("WebView loaded: " + main.findViewById<WebView>(R.id.webView).url)
    val media = System.getProperty("evlaro.media") ?: return
    val request = PlaybackRequest(mediaUrl = media, pageUrl = MainActivityTest.HOME, title = "Evlaro")
    val player = Robolectric.buildActivity(PlayerActivity::class.java,
      Intent(main, PlayerActivity::class.java).putExtra(PlayerActivity.EXTRA_PLAYBACK_REQUEST, request)).setup().get()
    runFor(3)
    show(player, "player")
    val exo = player.findViewById<PlayerView>(R.id.playerView).player
    val state = mapOf(Player.STATE_IDLE to "idle", Player.STATE_BUFFERING to "buffering", Player.STATE_READY to "ready", Player.STATE_ENDED to "ended")
    println("Player: ${state[exo?.playbackState]}, playing=${exo?.isPlaying}, position ${exo?.currentPosition} of ${exo?.duration} ms")
  }

  private fun runFor(seconds: Int) {
    var ticks = seconds * 50
    runLooperUntil { --ticks <= 0 }
  }

  private fun show(activity: Activity, name: String) {
    val root = activity.window.decorView
    println("== $name: " + texts(root).joinToString(" | "))
    val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
    root.draw(Canvas(bitmap))
    File("target/$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
  }

  private fun texts(view: View): List<String> = when {
    !view.isShown -> emptyList()
    view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
    view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
    else -> emptyList()
  }
}
