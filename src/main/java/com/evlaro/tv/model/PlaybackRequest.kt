package com.evlaro.tv.model

import java.io.Serializable
import java.util.HashMap

/**
 * Datos tipados para abrir el player.
 */
data class PlaybackRequest(
    val mediaUrl: String,
    val pageUrl: String,
    val title: String,
    val subtitle: String = "",
    val mimeTypeHint: String? = null,
    val headers: HashMap<String, String> = HashMap(),
    val cookieHeader: String? = null,
    val userAgent: String = "",
    val initialPositionMs: Long = 0L
) : Serializable
