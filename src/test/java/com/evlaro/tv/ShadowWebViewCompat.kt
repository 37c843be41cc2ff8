package com.evlaro.tv

import android.webkit.WebView
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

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
