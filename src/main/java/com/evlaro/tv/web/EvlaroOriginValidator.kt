package com.evlaro.tv.web

import android.net.Uri
import java.util.Locale

/** Validacion de origenes usada tanto por la shell como por el puente nativo. */
object EvlaroOriginValidator {
    private val AUTHORIZED_BRIDGE_HOSTS = setOf("tvportal.example", "www.tvportal.example", "ip.tvportal.example")

    /**
     * Only https on the listed hosts (port 443 or default), or http on one host (port 80 or
     * default), counts as a bridge origin.
     */
    fun isAuthorizedBridgeOrigin(url: String?): Boolean {
        if (url.isNullOrBlank()) return false
        val uri = runCatching { Uri.parse(url) }.getOrNull() ?: return false
        val scheme = uri.scheme?.lowercase(Locale.US) ?: return false
        val host = uri.host?.lowercase(Locale.US) ?: return false
        // Any user-info part is rejected, even when the host itself is listed.
        if (uri.userInfo != null) return false
        return when (scheme) {
            "https" -> host in AUTHORIZED_BRIDGE_HOSTS && (uri.port == -1 || uri.port == 443)
            "http" -> host == "ip.tvportal.example" && (uri.port == -1 || uri.port == 80)
            else -> false
        }
    }

    /**
     * Ser origen operativo del puente no otorga privilegio de navegacion. La
     * WebView solo conserva la navegacion dentro de los hosts autorizados y sus
     * subdominios HTTPS; el resto se abre fuera.
     */
    fun isAuthorizedWebNavigation(url: String?): Boolean {
        if (url.isNullOrBlank()) return false
        val uri = runCatching { Uri.parse(url) }.getOrNull() ?: return false
        val scheme = uri.scheme?.lowercase(Locale.US) ?: return false
        if (uri.userInfo != null) return false
        val host = uri.host?.lowercase(Locale.US) ?: return false
        return when (scheme) {
            "https" -> (host in AUTHORIZED_BRIDGE_HOSTS || host.endsWith(".tvportal.example")) &&
                (uri.port == -1 || uri.port == 443)
            "http" -> host == "ip.tvportal.example" && (uri.port == -1 || uri.port == 80)
            else -> false
        }
    }

    /**
     * Only the scheme and a non-blank host are checked here. There is no host allow-list.
     */
    fun isValidStreamUrl(url: String?): Boolean {
        if (url.isNullOrBlank()) return false
        val uri = runCatching { Uri.parse(url) }.getOrNull() ?: return false
        val scheme = uri.scheme?.lowercase(Locale.US) ?: return false
        if (scheme != "https" && scheme != "http") return false
        return !uri.host.isNullOrBlank()
    }
}
