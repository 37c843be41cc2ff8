package com.evlaro.tv.web

import android.net.Uri
import android.webkit.WebView
import com.evlaro.tv.model.PlaybackRequest
import org.json.JSONObject

/**
 * Superficie nativa del puente JavaScript: valida la peticion de la pagina y
 * emite una reproduccion concreta.
 */
class EvlaroJsBridge(
    private val webView: WebView,
    private val userAgent: String,
    private val onPlaybackRequested: (PlaybackRequest) -> Unit,
) {
    // `sourceOrigin` jamas valida por si solo: primero se comprueba que la URL
    // actual de la WebView sea un origen autorizado y que coincida (esquema,
    // host y puerto) con el documento que emitio el mensaje JS.
    fun onMediaPlaybackRequested(payloadJson: String, sourceOrigin: Uri): Boolean {
        val currentUrl = webView.url ?: return false
        if (!EvlaroOriginValidator.isAuthorizedBridgeOrigin(currentUrl) ||
            !EvlaroOriginValidator.isAuthorizedBridgeOrigin(sourceOrigin.toString())
        ) {
            return false
        }
        val documentUri = Uri.parse(currentUrl)
        fun port(uri: Uri): Int = if (uri.port != -1) uri.port else if (uri.scheme == "http") 80 else 443
        if (documentUri.host != sourceOrigin.host ||
            documentUri.scheme != sourceOrigin.scheme ||
            port(documentUri) != port(sourceOrigin)
        ) return false
        // The size cap is checked before parsing, so an oversized payload is never parsed.
        if (payloadJson.length > 4096) return false
        // Malformed JSON ends with false instead of throwing out of the bridge call.
        val payload = runCatching { JSONObject(payloadJson) }.getOrNull() ?: return false
        val mediaUrl = runCatching { Uri.parse(payload.optString("mediaUrl")) }.getOrNull() ?: return false

        // Solo se acepta el endpoint de media del mismo origen, con un lease
        // y el recurso "root" como unicos parametros.
        if (mediaUrl.scheme != documentUri.scheme ||
            mediaUrl.host != documentUri.host ||
            port(mediaUrl) != port(documentUri) ||
            mediaUrl.userInfo != null ||
            mediaUrl.fragment != null ||
            mediaUrl.path !in setOf("/api/media", "/api/media.php", "/api/media/", "/api/media.php/")
        ) return false
        val lease = mediaUrl.getQueryParameter("lease") ?: return false
        if (lease.isBlank() || lease.length > 512) return false
        if (mediaUrl.getQueryParameter("resource") != "root") return false
        // Exact set equality rejects any extra query parameter, even when lease and resource are
        // valid.
        if (mediaUrl.queryParameterNames != setOf("lease", "resource")) return false

        val mimeTypeHint = payload.optString("mimeTypeHint")
        // The title falls back to "EVLARO" and is cut to 140 characters. A negative position is
        // clamped to 0.
        onPlaybackRequested(PlaybackRequest(
            mediaUrl = mediaUrl.toString(),
            pageUrl = currentUrl,
            cookieHeader = "",
            title = payload.optString("title", "EVLARO").take(140),
            initialPositionMs = payload.optLong("positionMs", 0L).coerceAtLeast(0L),
            mimeTypeHint = mimeTypeHint.takeIf {
                // Any other hint becomes null rather than being forwarded to the player.
                it == "application/x-mpegURL" || it == "application/dash+xml"
            },
            userAgent = userAgent,
        ))
        return true
    }
}
