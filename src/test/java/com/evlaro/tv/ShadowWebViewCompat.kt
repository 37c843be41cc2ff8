package com.evlaro.tv

import android.media.AudioTrack
import android.os.SystemClock
import android.webkit.WebView
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowWebView

/**
 * Robolectric has no WebView provider: these shadows play its part for androidx.webkit, saying the
 * web-message listener is supported and recording the listeners the app adds, so a test or the
 * start can deliver the page's messages to them.
 */
@Implements(WebViewCompat::class)
class ShadowWebViewCompat {
  companion object {
    val listeners = mutableMapOf<String, WebViewCompat.WebMessageListener>()

    @JvmStatic @Implementation
    fun addWebMessageListener(webView: WebView, name: String, origins: Set<String>, listener: WebViewCompat.WebMessageListener) {
      listeners[name] = listener
    }

    @JvmStatic @Implementation
    fun removeWebMessageListener(webView: WebView, name: String) {
      listeners.remove(name)
    }
  }
}

@Implements(WebViewFeature::class)
class ShadowWebViewFeature {
  companion object {
    @JvmStatic @Implementation
    fun isFeatureSupported(feature: String): Boolean = feature == WebViewFeature.WEB_MESSAGE_LISTENER
  }
}

/**
 * The WebView provider's part in layout (WebView hands its frame to the provider, and Robolectric has
 * none, so it would stay 0x0), and every script the app evaluates, where Robolectric's shadow keeps
 * the last one only.
 */
@Implements(WebView::class)
class ShadowScriptWebView : ShadowWebView() {
  val scripts = mutableListOf<String>()

  @Implementation
  protected fun setFrame(left: Int, top: Int, right: Int, bottom: Int): Boolean {
    for ((field, value) in listOf("mLeft" to left, "mTop" to top, "mRight" to right, "mBottom" to bottom))
      android.view.View::class.java.getDeclaredField(field).apply { isAccessible = true }.setInt(realView, value)
    return true
  }

  @Implementation
  override fun evaluateJavascript(script: String, callback: android.webkit.ValueCallback<String>?) {
    scripts.add(script)
    super.evaluateJavascript(script, callback)
  }
}

/**
 * The audio device's pace: Robolectric's AudioTrack counts every written frame as played at once, so
 * playback would race through the media; here the head moves with the clock while the track plays.
 */
@Implements(AudioTrack::class)
class ShadowPacedAudioTrack : ShadowAudioTrack() {
  @RealObject private lateinit var track: AudioTrack
  private var playedMs = 0L
  private var playingSince = -1L

  private fun now() = SystemClock.uptimeMillis()

  @Implementation
  protected fun native_start(): Int { if (playingSince < 0) playingSince = now(); return AudioTrack.SUCCESS }

  @Implementation
  protected fun native_pause() { if (playingSince >= 0) playedMs += now() - playingSince; playingSince = -1 }

  @Implementation
  override fun flush() { super.flush(); playedMs = 0; if (playingSince >= 0) playingSince = now() }

  @Implementation
  override fun getPlaybackHeadPosition(): Int {
    val ms = playedMs + if (playingSince >= 0) now() - playingSince else 0
    return minOf(super.getPlaybackHeadPosition().toLong(), ms * track.sampleRate / 1000).toInt()
  }
}
