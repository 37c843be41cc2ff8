package com.evlaro.tv.model

/**
 * Modo de salida de audio: estéreo 2.0 o el formato original de la pista.
 */
enum class AudioMode { STEREO_2_0, ORIGINAL }
