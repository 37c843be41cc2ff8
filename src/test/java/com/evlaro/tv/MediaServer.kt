package com.evlaro.tv

import com.sun.net.httpserver.HttpServer
import java.io.Closeable
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.ByteOrder

/** Plays the site's media endpoint: serves a generated PCM WAV at [path] and 404 elsewhere. */
class MediaServer(port: Int = 0, val path: String = "/media.wav", channels: Int = 2, seconds: Int = 30) : Closeable {
  val wav = wav(channels, seconds)
  /**
   * A copy-on-write list, since the handler runs on server threads while the tests read it. The
   * JDK normalizes header names, e.g. User-agent and X-token.
   */
  val requests = java.util.concurrent.CopyOnWriteArrayList<Map<String, String>>()
  private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
    createContext("/") { exchange ->
      requests.add(exchange.requestHeaders.mapValues { it.value.joinToString() })
      if (exchange.requestURI.path != path) {
        exchange.sendResponseHeaders(404, -1)
      } else {
        // Only bytes=N- is honoured. E.g. bytes=100- sends from byte 100 with 206 and
        // Content-Range bytes 100-(size-1)/size; any other value gives 0 and a full 200.
        val from = Regex("bytes=(\\d+)-").find(exchange.requestHeaders.getFirst("Range").orEmpty())?.groupValues?.get(1)?.toInt() ?: 0
        exchange.responseHeaders.add("Content-Type", "audio/wav")
        if (from > 0) exchange.responseHeaders.add("Content-Range", "bytes $from-${wav.size - 1}/${wav.size}")
        exchange.sendResponseHeaders(if (from > 0) 206 else 200, (wav.size - from).toLong())
        // Write failures from a client that closes early are swallowed, so the exchange still
        // closes.
        runCatching { exchange.responseBody.write(wav, from, wav.size - from) }
      }
      exchange.close()
    }
    start()
  }
  /**
   * Port 0 lets the OS choose the port, and the URL reads back the one actually bound.
   */
  val url get() = "http://127.0.0.1:${server.address.port}$path"

  override fun close() = server.stop(0)

  companion object {
    /** A 48 kHz 16-bit WAV whose channel c carries the constant sample 1000 * (c + 1). */
    fun wav(channels: Int, seconds: Int): ByteArray {
      // Data bytes are 48000 × seconds × channels × 2, e.g. 30 s stereo = 5,760,000, after a
      // 44-byte header.
      val data = 48000 * seconds * channels * 2
      val b = ByteBuffer.allocate(44 + data).order(ByteOrder.LITTLE_ENDIAN)
      b.put("RIFF".toByteArray()).putInt(36 + data).put("WAVEfmt ".toByteArray()).putInt(16).putShort(1)
        .putShort(channels.toShort()).putInt(48000).putInt(48000 * channels * 2).putShort((channels * 2).toShort())
        .putShort(16).put("data".toByteArray()).putInt(data)
      // Fills frame by frame; the data length is a whole number of frames, so the loop stops
      // exactly at the buffer's end.
      while (b.hasRemaining()) for (c in 0 until channels) b.putShort((1000 * (c + 1)).toShort())
      return b.array()
    }
  }
}

/** Lets the main looper and the clock run, while real threads load media, until [done] holds. */
fun runLooperUntil(done: () -> Boolean) {
  // At most 500 rounds of 20 ms looper time, i.e. 10 s virtual, with a 4 ms real sleep each so
  // loader threads progress.
  repeat(500) {
    if (done()) return
    org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20))
    Thread.sleep(4)
  }
  throw AssertionError("the player did not get there in time")
}
