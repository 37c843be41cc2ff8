/*
 * Hosts one WebView portal and lets its page drive an inline native video player over a web
 * message channel. onCreate sets up inset padding, routes the player's state reports back into
 * page JavaScript, configures the WebView, then loads the home URL or restores saved state. A
 * "start" message opens a player session. Later messages must carry that session id to stop it,
 * toggle fullscreen or send other commands. Page starts, back-exits and destroy release the
 * player. Fullscreen state lives in fullScreen and previousOrientation, and releaseNative undoes
 * it whenever either is set.
 */
package com.evlaro.tv

import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.core.view.isVisible
import androidx.core.view.updatePadding
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import com.evlaro.tv.databinding.ActivityMainBinding
import com.evlaro.tv.player.InlineNativePlayer
import com.evlaro.tv.web.EvlaroJsBridge
import com.evlaro.tv.web.EvlaroOriginValidator
import com.evlaro.tv.web.EvlaroWebViewClient
import org.json.JSONObject

class MainActivity : AppCompatActivity() {
  private lateinit var binding: ActivityMainBinding
  private lateinit var inlinePlayer: InlineNativePlayer
  private var fullScreen = false
  private var nativeBridgeEnabled = false
  /**
   * Non-null while native fullscreen is on, so repeated enable calls keep the first saved
   * orientation instead of overwriting it with landscape.
   */
  private var previousOrientation: Int? = null

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    binding = ActivityMainBinding.inflate(layoutInflater)
    setContentView(binding.root)
    WindowCompat.setDecorFitsSystemWindows(window, false)
    window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
    ViewCompat.setOnApplyWindowInsetsListener(binding.root) { view, insets ->
      val stable = insets.getInsetsIgnoringVisibility(WindowInsetsCompat.Type.navigationBars())
      val status = insets.getInsets(WindowInsetsCompat.Type.statusBars())
      val cutout = insets.getInsets(WindowInsetsCompat.Type.displayCutout())
      val keyboard = insets.getInsets(WindowInsetsCompat.Type.ime())
      view.updatePadding(
        left = maxOf(stable.left, cutout.left),
        top = maxOf(status.top, cutout.top),
        right = maxOf(stable.right, cutout.right),
        bottom = maxOf(stable.bottom, cutout.bottom, keyboard.bottom),
      )
      insets
    }

    applyBars(false)
    binding.webView.setBackgroundColor(Color.BLACK)
    // Each player state is forwarded to the page's __evlaroNativeState with the id quoted as a JS
    // string and the state inlined as a JSON literal. A failed state first restores the black
    // background and leaves fullscreen.
    inlinePlayer = InlineNativePlayer(this, binding.nativeVideo) { id, state ->
      if (state.optBoolean("failed")) {
        binding.webView.setBackgroundColor(Color.BLACK)
        if (fullScreen || previousOrientation != null) setNativeFullscreen(false)
      }
      binding.webView.evaluateJavascript(
        "window.__evlaroNativeState&&window.__evlaroNativeState(${JSONObject.quote(id)},$state);",
        null,
      )
    }
    // Only size changes trigger a bounds refresh, not moves, e.g. rotating from 1920x1080 to
    // 1080x1920.
    binding.webView.addOnLayoutChangeListener { _, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom ->
      if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) refreshVideoBounds()
    }
    setupWebView()
    setupErrorActions()
    setupBackNavigation()

    if (savedInstanceState == null) {
      binding.webView.loadUrl(EVLARO_HOME_URL)
    } else {
      binding.webView.restoreState(savedInstanceState)
    }
  }

  private fun setupWebView() {
    CookieManager.getInstance().apply {
      setAcceptCookie(true)
      setAcceptThirdPartyCookies(binding.webView, true)
    }
    binding.webView.settings.apply {
      javaScriptEnabled = true
      allowFileAccess = false
      allowContentAccess = false
      domStorageEnabled = true
      databaseEnabled = true
      mediaPlaybackRequiresUserGesture = false
      loadsImagesAutomatically = true
      useWideViewPort = true
      loadWithOverviewMode = true
      builtInZoomControls = false
      displayZoomControls = false
      cacheMode = WebSettings.LOAD_DEFAULT
      mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) safeBrowsingEnabled = true
    }
    // Read once and handed to every bridge created for start messages.
    val defaultUserAgent = binding.webView.settings.userAgentString
    if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
      // The listener object is exposed only to these origins. The callback then narrows acceptance
      // further against the page currently loaded.
      WebViewCompat.addWebMessageListener(
        binding.webView,
        "EvlaroNative",
        setOf("https://tvportal.example", "https://www.tvportal.example", "https://ip.tvportal.example", "http://ip.tvportal.example"),
      ) { _, message, sourceOrigin, mainFrame, _ ->
        // Only accept messages from the top frame of the loaded page while the activity is visible.
        if (mainFrame && lifecycle.currentState.isAtLeast(androidx.lifecycle.Lifecycle.State.STARTED) && sameOrigin(sourceOrigin)) {
        val raw = message.data.orEmpty()
        // Payloads over 4096 characters or with invalid JSON are dropped without any reply.
        val json = if (raw.length <= 4096) runCatching { JSONObject(raw) }.getOrNull() else null
        if (json != null) {
          val id = json.optString("id")
          val command = json.optString("cmd")
          // A start needs an id like "1700000000000-42". Any other command acts only when its id
          // equals the current session, so messages for an earlier session are ignored.
          if (command == "start" && id.matches(Regex("[0-9]{1,20}-[0-9]{1,10}"))) {
            // The bridge invokes this only for a request it accepts: it clears the WebView
            // background and starts playback. Volume defaults to 1 when missing, NaN or infinite.
            val bridge = EvlaroJsBridge(binding.webView, defaultUserAgent) { request ->
              binding.webView.setBackgroundColor(Color.TRANSPARENT)
              val volume = json.optDouble("volume", 1.0).takeIf { it.isFinite() }?.toFloat() ?: 1f
              inlinePlayer.start(id, request, volume)
            }
            // A false result or a thrown exception both report {failed:true} to the page for this
            // id.
            if (!runCatching { bridge.onMediaPlaybackRequested(raw, sourceOrigin) }.getOrDefault(false)) {
              binding.webView.evaluateJavascript("window.__evlaroNativeState&&window.__evlaroNativeState(${JSONObject.quote(id)},{failed:true});", null)
            }
          } else if (id == inlinePlayer.session) {
            // Unrecognized commands go to the player together with the WebView's current pixel
            // size.
            when (command) {
              "stop" -> releaseNative()
              "fullscreen" -> setNativeFullscreen(json.optBoolean("enabled"))
              else -> inlinePlayer.command(json, binding.webView.width, binding.webView.height)
            }
          }
        }
        }
      }
      // Lets onDestroy remove the listener only when it was actually registered.
      nativeBridgeEnabled = true
    }

    binding.webView.webChromeClient = WebChromeClient()
    // Every page start releases the native player, so a session never outlives the page that
    // opened it.
    binding.webView.webViewClient = EvlaroWebViewClient(
      onPageStartedCallback = {
        releaseNative()
        binding.errorOverlay.isVisible = false
        binding.loadingBar.isVisible = true
      },
      onPageFinishedCallback = { binding.loadingBar.isVisible = false },
      onErrorCallback = { message ->
        binding.loadingBar.isVisible = false
        binding.errorMessage.text = message
        binding.errorOverlay.isVisible = true
      },
    )
  }

  private fun setupErrorActions() {
    binding.btnRetryWeb.setOnClickListener {
      binding.errorOverlay.isVisible = false
      binding.webView.loadUrl(EVLARO_HOME_URL)
    }
  }

  private fun setupBackNavigation() {
    onBackPressedDispatcher.addCallback(
      this,
      object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
          // Results arrive JSON-encoded, so strings come back quoted. "handled" or true consume
          // the press, and "exit" closes. A missing page function yields 'history', which falls
          // through to releasing any session and then to WebView history, or finishing when there
          // is none.
          binding.webView.evaluateJavascript("window.__evlaroNativeBack?window.__evlaroNativeBack():'history'") { result ->
            when(result){
              "\"handled\"","true"->return@evaluateJavascript
              "\"exit\""->{releaseNative();finish();return@evaluateJavascript}
            }
            if (inlinePlayer.session != null) releaseNative()
            if (binding.webView.canGoBack()) binding.webView.goBack()
            else {
              releaseNative()
              finish()
            }
          }
        }
      },
    )
  }

  private fun setNativeFullscreen(enabled: Boolean) {
    // Only the first enable saves the orientation. On TV UI mode it is saved but not forced to
    // landscape. Disabling restores it and clears the marker.
    if (enabled && previousOrientation == null) {
      previousOrientation = requestedOrientation
      val television = (resources.configuration.uiMode and Configuration.UI_MODE_TYPE_MASK) ==
        Configuration.UI_MODE_TYPE_TELEVISION
      if (!television) requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
    } else if (!enabled) {
      previousOrientation?.let { requestedOrientation = it }
      previousOrientation = null
    }

    applyBars(enabled)
    // Posted so the page re-measures after the bar change has been laid out.
    binding.webView.post {
      refreshVideoBounds()
    }
  }

  override fun onSaveInstanceState(outState: Bundle) {
    super.onSaveInstanceState(outState)
    // Pairs with restoreState in onCreate, which runs only when a saved bundle exists.
    binding.webView.saveState(outState)
  }

  override fun onPause() {
    super.onPause()
    // The player pauses before the WebView, and cookies are flushed to storage while backgrounded.
    inlinePlayer.pauseForBackground()
    CookieManager.getInstance().flush()
    binding.webView.onPause()
  }

  override fun onResume() {
    super.onResume()
    binding.webView.onResume()
    inlinePlayer.resumeFromBackground()
  }

  override fun onDestroy() {
    // The player stops and the listener is removed before the WebView is destroyed.
    inlinePlayer.stop()
    if (nativeBridgeEnabled) {
      WebViewCompat.removeWebMessageListener(binding.webView, "EvlaroNative")
    }
    binding.webView.destroy()
    super.onDestroy()
  }

  companion object { private const val EVLARO_HOME_URL = "https://tvportal.example/" }

  override fun onConfigurationChanged(newConfig: Configuration) {
    super.onConfigurationChanged(newConfig)
    binding.webView.invalidate()
    binding.root.requestLayout()
    // Queued on the WebView so the refresh runs after the layout request above.
    binding.webView.post { refreshVideoBounds() }
  }

  private fun refreshVideoBounds() {
    // The isInitialized check keeps this callable before the player exists. With no session it
    // does nothing.
    if (::inlinePlayer.isInitialized && inlinePlayer.session != null) {
      binding.webView.evaluateJavascript("window.__evlaroNativeRefreshBounds&&window.__evlaroNativeRefreshBounds();", null)
    }
  }

  private fun applyBars(full: Boolean) {
    fullScreen = full
    WindowInsetsControllerCompat(window, binding.root).apply {
      // Navigation bars are always shown. Only the status bar toggles, and requestApplyInsets
      // reruns the padding listener.
      show(WindowInsetsCompat.Type.navigationBars())
      if (full) hide(WindowInsetsCompat.Type.statusBars())
      else show(WindowInsetsCompat.Type.statusBars())
    }
    ViewCompat.requestApplyInsets(binding.root)
  }

  private fun sameOrigin(source: Uri): Boolean {
    val page = binding.webView.url ?: return false
    if (!EvlaroOriginValidator.isAuthorizedBridgeOrigin(page) || !EvlaroOriginValidator.isAuthorizedBridgeOrigin(source.toString())) return false
    val current = Uri.parse(page)
    return current.scheme == source.scheme && current.host == source.host &&
      current.portOf() == source.portOf()
  }
  /**
   * An unset port (-1) maps to 80 for http and 443 for every other scheme.
   */
  private fun Uri.portOf() = if (port != -1) port else if (scheme == "http") 80 else 443
  /**
   * Stops the player, restores the black background, and leaves fullscreen if either fullscreen
   * marker is set.
   */
  private fun releaseNative() {
    inlinePlayer.stop()
    binding.webView.setBackgroundColor(Color.BLACK)
    if (fullScreen || previousOrientation != null) setNativeFullscreen(false)
  }
}
