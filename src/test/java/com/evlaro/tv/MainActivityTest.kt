/*
 * Drives MainActivity's web shell through Robolectric's WebView shadow. The client callbacks, back
 * dispatch and recreation are called directly, then the test reads back what the shadow recorded:
 * last loaded URL, last evaluated script and started activities. View visibility is checked as
 * well. Companion helpers build minimal request and error objects, so callbacks fire without a
 * network. The origin validator is also checked directly as a pure function.
 */
package com.evlaro.tv

import android.content.Intent
import android.net.Uri
import android.net.http.SslError
import android.view.View
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.TextView
import com.evlaro.tv.web.EvlaroBridgeScript
import com.evlaro.tv.web.EvlaroOriginValidator
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The web shell's jobs through MainActivity; the test plays the WebView's part only. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowWebViewCompat::class, ShadowWebViewFeature::class])
class MainActivityTest {
  /**
   * Built in a field initializer, so each test's fresh instance gets its own activity, already set
   * up and resumed.
   */
  private val controller = Robolectric.buildActivity(MainActivity::class.java, LAUNCHER).setup()
  private val activity get() = controller.get()
  private val webView get() = activity.findViewById<WebView>(R.id.webView)
  /**
   * This is read from the shadow on each access, so it is whichever client MainActivity registered
   * during setup.
   */
  private val client get() = shadowOf(webView).webViewClient
  private fun visible(id: Int) = activity.findViewById<View>(id).visibility == View.VISIBLE

  @Test fun launchLoadsHomeShowsProgressAndErrors() {
    assertEquals(HOME, shadowOf(webView).lastLoadedUrl)
    client.onPageStarted(webView, HOME, null)
    assertTrue(visible(R.id.loadingBar)); assertFalse(visible(R.id.errorOverlay))
    client.onPageFinished(webView, HOME)
    assertFalse(visible(R.id.loadingBar))

    // A failed subresource leaves the overlay hidden, while the main-frame failure below shows it.
    client.onReceivedError(webView, request("https://tvportal.example/a.png", false), error(-2, "net::ERR_FAILED"))
    assertFalse(visible(R.id.errorOverlay))
    webView.loadUrl("https://tvportal.example/peliculas")
    client.onReceivedError(webView, request("https://tvportal.example/peliculas", true), error(-2, "net::ERR_NAME_NOT_RESOLVED"))
    assertTrue(visible(R.id.errorOverlay))
    // The message embeds the code and description of the WebResourceError passed in, e.g. -2 and
    // net::ERR_NAME_NOT_RESOLVED.
    assertEquals("No se pudo cargar Evlaro (WebView -2): net::ERR_NAME_NOT_RESOLVED. Intenta de nuevo.",
      activity.findViewById<TextView>(R.id.errorMessage).text.toString())

    var cancelled = false
    // Only cancel is overridden, and the flag records that the client refused the certificate.
    val handler = object : SslErrorHandler() { override fun cancel() { cancelled = true } }
    // The cast makes Kotlin pick the SslError constructor that takes an SslCertificate, since a
    // bare null would be ambiguous.
    client.onReceivedSslError(webView, handler, SslError(SslError.SSL_UNTRUSTED, null as android.net.http.SslCertificate?, HOME))
    assertTrue(cancelled)
    assertEquals("Conexión bloqueada: certificado SSL no válido para este servidor.", activity.findViewById<TextView>(R.id.errorMessage).text.toString())

    // Retry hides the overlay and loads HOME, not the /peliculas page that failed.
    activity.findViewById<View>(R.id.btnRetryWeb).performClick()
    assertFalse(visible(R.id.errorOverlay))
    assertEquals(HOME, shadowOf(webView).lastLoadedUrl)
  }

  @Test fun navigationKeepsTheSiteAndSendsOtherLinksOut() {
    // false means the WebView keeps the load: same-site pages, subdomains, and non-main-frame
    // loads such as an http iframe.
    assertFalse(client.shouldOverrideUrlLoading(webView, request("https://tvportal.example/serie/1", true)))
    assertFalse(client.shouldOverrideUrlLoading(webView, request("https://cdn.tvportal.example/x", true)))
    assertFalse(client.shouldOverrideUrlLoading(webView, request("http://ads.example/frame", false)))
    assertTrue(client.shouldOverrideUrlLoading(webView, request("intent://x#Intent;end", false)))
    // A javascript: URL and a scheme-less URL are swallowed: they return true and no activity is
    // started.
    for (blocked in listOf("javascript:alert(1)", "tvportal.example/x")) {
      assertTrue(blocked, client.shouldOverrideUrlLoading(webView, request(blocked, true)))
      assertNull(blocked, shadowOf(activity).nextStartedActivity)
    }
    // A foreign https page is consumed and handed out as an ACTION_VIEW intent carrying the same
    // URL.
    assertTrue(client.shouldOverrideUrlLoading(webView, request("https://other.example/page", true)))
    val browser = shadowOf(activity).nextStartedActivity
    assertEquals(Intent.ACTION_VIEW, browser.action)
    assertEquals("https://other.example/page", browser.dataString)
  }

  @Test fun bridgeIsInstalledOnAllowedPagesOnly() {
    // Neither a foreign host nor plain http on the home host gets the bridge script evaluated; the
    // https www host does.
    client.onPageFinished(webView, "https://other.example/")
    client.onPageFinished(webView, "http://tvportal.example/")
    assertNull(shadowOf(webView).lastEvaluatedJavascript)
    client.onPageFinished(webView, "https://www.tvportal.example/inicio")
    assertEquals(EvlaroBridgeScript.SCRIPT, shadowOf(webView).lastEvaluatedJavascript)
  }

  @Test fun backAsksThePageFirst() {
    fun back(answer: String) {
      // Back first evaluates a probe that calls the page's hook if it is defined and otherwise
      // yields 'history'.
      activity.onBackPressedDispatcher.onBackPressed()
      assertEquals("window.__evlaroNativeBack?window.__evlaroNativeBack():'history'", shadowOf(webView).lastEvaluatedJavascript)
      // The answer arrives JSON-encoded, hence the quotes. "handled" does nothing natively,
      // "history" calls goBack and "exit" finishes the activity.
      shadowOf(webView).lastEvaluatedJavascriptCallback.onReceiveValue(answer)
    }
    // canGoBack is set so the "history" answer has somewhere to go.
    shadowOf(webView).setCanGoBack(true)
    back("\"handled\"")
    assertEquals(0, shadowOf(webView).goBackInvocations); assertFalse(activity.isFinishing)
    back("\"history\"")
    assertEquals(1, shadowOf(webView).goBackInvocations); assertFalse(activity.isFinishing)
    back("\"exit\"")
    assertEquals(1, shadowOf(webView).goBackInvocations); assertTrue(activity.isFinishing)

    // A fresh activity, with canGoBack left false and a null answer, finishes on back.
    val other = Robolectric.buildActivity(MainActivity::class.java, LAUNCHER).setup().get()
    other.onBackPressedDispatcher.onBackPressed()
    shadowOf(other.findViewById<WebView>(R.id.webView)).lastEvaluatedJavascriptCallback.onReceiveValue("null")
    assertTrue(other.isFinishing)
  }

  @Test fun recreationRestoresTheWebViewInsteadOfReloading() {
    // After recreate, the expected URL is this history entry, not HOME, so the WebView state must
    // be restored rather than the home page reloaded.
    shadowOf(webView).pushEntryToHistory("https://tvportal.example/serie/1")
    controller.recreate()
    assertEquals("https://tvportal.example/serie/1", shadowOf(webView).lastLoadedUrl)
  }

  @Test fun originValidatorRules() {
    val v = EvlaroOriginValidator
    // Bridge origins are https on the bare host, including an explicit :443, or http on
    // ip.tvportal.example. Other ports, userinfo, other subdomains, other schemes, an appended
    // suffix, null and blank are all refused.
    assertTrue(v.isAuthorizedBridgeOrigin("https://tvportal.example:443/x"))
    assertTrue(v.isAuthorizedBridgeOrigin("http://ip.tvportal.example/"))
    for (bad in listOf(null, " ", "http://tvportal.example/", "https://tvportal.example:8443/", "http://ip.tvportal.example:8080/",
        "https://user@tvportal.example/", "https://cdn.tvportal.example/", "ftp://tvportal.example/", "https://tvportal.example.evil/"))
      assertFalse("$bad", v.isAuthorizedBridgeOrigin(bad))
    // Navigation is looser: https subdomains pass, but a host that merely ends in the name, http,
    // userinfo or port 444 fail.
    assertTrue(v.isAuthorizedWebNavigation("https://cdn.tvportal.example/x"))
    for (bad in listOf("", "https://eviltvportal.example/", "http://cdn.tvportal.example/", "https://a@tvportal.example/", "https://tvportal.example:444/"))
      assertFalse(bad, v.isAuthorizedWebNavigation(bad))
    // Any http host is a valid stream URL; rtmp, an empty host and a bare word are not.
    assertTrue(v.isValidStreamUrl("http://anything.example/v.m3u8"))
    for (bad in listOf(null, "rtmp://host/live", "https:///nohost", "no-scheme")) assertFalse("$bad", v.isValidStreamUrl(bad))
  }

  companion object {
    const val HOME = "https://tvportal.example/"
    /**
     * Shared by the other test classes to start MainActivity as a TV launcher would.
     */
    val LAUNCHER: Intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER)

    /**
     * Only the URL and the main-frame flag vary; the method is GET with no headers.
     */
    fun request(url: String, mainFrame: Boolean) = object : WebResourceRequest {
      override fun getUrl() = Uri.parse(url)
      override fun isForMainFrame() = mainFrame
      override fun isRedirect() = false
      override fun hasGesture() = true
      override fun getMethod() = "GET"
      override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /**
     * Carries just the code and description that the overlay text is built from.
     */
    fun error(code: Int, description: String) = object : WebResourceError() {
      override fun getErrorCode() = code
      override fun getDescription(): CharSequence = description
    }
  }
}
