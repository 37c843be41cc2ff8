/*
 * Decides which navigations the WebView may load, forwards page start and finish to the caller's
 * callbacks, injects the bridge script after authorized pages finish loading, and turns load and
 * certificate failures into user-facing error messages. Returning false from the navigation hooks
 * lets the WebView load the URL, and returning true cancels it.
 */
package com.evlaro.tv.web

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.webkit.CookieManager
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import java.util.Locale

/**
 * Mantiene dentro de la WebView solo la navegacion autorizada; los demas
 * enlaces HTTP(S) del documento principal se abren en el navegador del sistema.
 */
class EvlaroWebViewClient(
    private val onPageStartedCallback: (String) -> Unit,
    private val onPageFinishedCallback: (String) -> Unit,
    private val onErrorCallback: (String) -> Unit,
) : WebViewClient() {
    @Suppress("DEPRECATION")
    override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
        // This deprecated overload carries no frame information, so every URL it receives is
        // treated as a main-frame navigation.
        return handleNavigation(view, url, isMainFrame = true)
    }

    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        return handleNavigation(view, request.url.toString(), request.isForMainFrame)
    }

    private fun handleNavigation(view: WebView, url: String, isMainFrame: Boolean): Boolean {
        // A URL without a scheme is cancelled outright.
        val scheme = Uri.parse(url).scheme?.lowercase(Locale.ROOT) ?: return true
        return when {
            EvlaroOriginValidator.isAuthorizedWebNavigation(url) -> false
            // Subframes never launch another app: an unauthorized http(s) frame still loads in
            // place, while any other scheme is cancelled.
            !isMainFrame -> scheme !in setOf("https", "http")
            scheme == "https" || scheme == "http" -> {
                // Los enlaces externos se abren en el navegador del sistema.
                runCatching {
                    // runCatching swallows a failed launch, such as when no activity handles the
                    // intent, and the navigation is still cancelled.
                    view.context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                }
                true
            }
            else -> true
        }
    }

    override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        onPageStartedCallback(url)
    }

    override fun onPageFinished(view: WebView, url: String) {
        super.onPageFinished(view, url)
        // Persists the session cookies after every finished page.
        CookieManager.getInstance().flush()
        // This uses the stricter bridge check, so navigable subdomains outside the bridge host set
        // never receive the script.
        if (EvlaroOriginValidator.isAuthorizedBridgeOrigin(url)) {
            // Se instala solo en documentos de origen autorizado; el puente
            // vuelve a validar el origen al recibir cada mensaje.
            view.evaluateJavascript(EvlaroBridgeScript.SCRIPT, null)
        }
        onPageFinishedCallback(url)
    }

    /** Solo para API < 23, donde WebResourceError no existe. */
    @Suppress("DEPRECATION")
    override fun onReceivedError(
        view: WebView,
        errorCode: Int,
        description: String?,
        failingUrl: String?,
    ) {
        // On API 23 and above, the WebResourceError overload reports instead, so the same failure
        // is not reported twice.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            onErrorCallback("No se pudo cargar Evlaro (WebView $errorCode): ${description.orEmpty()}. Intenta de nuevo.")
        }
    }

    override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
        // The load is always rejected, whatever the certificate error is.
        handler.cancel()
        onErrorCallback("Conexión bloqueada: certificado SSL no válido para este servidor.")
    }

    override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
        super.onReceivedError(view, request, error)
        // Subresource failures are ignored, so a broken image or script does not produce a
        // page-level error.
        if (request.isForMainFrame) {
            onErrorCallback("No se pudo cargar Evlaro (WebView ${error.errorCode}): ${error.description}. Intenta de nuevo.")
        }
    }
}
