/*
 * Exercises the page-to-native video hand-off. Messages go to the EvlaroNative listener that
 * MainActivity registers through the WebViewCompat shadow. The activity validates them and drives
 * an InlineNativePlayer over the nativeVideo PlayerView. It reports back by evaluating
 * window.__evlaroNativeState(id, json), which the tests parse from the last evaluated script.
 * Other tests check the bridge script's page side in HtmlUnit and the EvlaroJsBridge and
 * AudioTrackDetector rules directly.
 */
package com.evlaro.tv

import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.net.Uri
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.FrameLayout
import androidx.appcompat.app.AlertDialog
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.MimeTypes
import androidx.media3.common.Player
import androidx.media3.common.TrackGroup
import androidx.media3.common.Tracks
import androidx.media3.ui.PlayerView
import androidx.webkit.JavaScriptReplyProxy
import androidx.webkit.WebMessageCompat
import com.evlaro.tv.model.PlaybackRequest
import com.evlaro.tv.player.AudioTrackDetector
import com.evlaro.tv.player.InlineNativePlayer
import com.evlaro.tv.web.EvlaroBridgeScript
import com.evlaro.tv.web.EvlaroJsBridge
import org.htmlunit.MockWebConnection
import org.htmlunit.WebClient
import org.htmlunit.html.HtmlPage
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDialog

/**
 * The page's hand-off to the inline player through MainActivity. The test delivers the page's
 * messages as the WebView would; ip.tvportal.example points at this machine through the JVM's
 * hosts file (pom.xml), where a small server plays the site's media endpoint on port 80.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowWebViewCompat::class, ShadowWebViewFeature::class, ShadowScriptWebView::class, ShadowPacedAudioTrack::class])
class NativeHandOffTest {
  /**
   * The path /api/media matches MEDIA, so the player's requests land on this server.
   */
  private val server = MediaServer(port = 80, path = "/api/media")
  private val controller = Robolectric.buildActivity(MainActivity::class.java, MainActivityTest.LAUNCHER).setup()
  private val activity get() = controller.get()
  private val webView get() = activity.findViewById<WebView>(R.id.webView)
  private val video get() = activity.findViewById<PlayerView>(R.id.nativeVideo)
  private val player get() = video.player
  private val lastScript get() = shadowOf(webView).lastEvaluatedJavascript.orEmpty()

  /**
   * Gives the WebView PAGE as its current URL; the bridge copies it into the request's pageUrl.
   */
  init { webView.loadUrl(PAGE) }

  /**
   * Stops the server so the next test's instance can bind the same port again.
   */
  @After fun close() = server.close()

  /**
   * Calls the registered listener as the WebView would, as the main frame. Replies are discarded,
   * so results are seen only through evaluated scripts.
   */
  private fun post(message: String, origin: String = "http://ip.tvportal.example") =
    ShadowWebViewCompat.listeners.getValue("EvlaroNative")
      .onPostMessage(webView, WebMessageCompat(message), Uri.parse(origin), true, object : JavaScriptReplyProxy() {
        override fun postMessage(message: String) = Unit
        override fun postMessage(message: ByteArray) = Unit
      })

  private fun command(cmd: String, extra: String = "") = post("""{"cmd":"$cmd","id":"$ID"$extra}""")

  /**
   * Takes the JSON argument between "ID", and the final ");". E.g.
   * …("1712345678901-3",{"pos":10}); gives {"pos":10}.
   */
  private fun state(): JSONObject = JSONObject(lastScript.substringAfter("\"$ID\",").substringBeforeLast(");"))

  private fun start(mediaUrl: String = MEDIA, id: String = ID) =
    post("""{"cmd":"start","id":"$id","mediaUrl":"$mediaUrl","title":"Película","mimeTypeHint":"","positionMs":0,"volume":0.5}""")

  @Test fun validStartPlaysInlineAndReportsState() {
    start()
    // Waits until the reported state carries ready 4 and a positive position.
    runLooperUntil { lastScript.contains("\"ready\":4") && state().getLong("pos") > 0 }
    val s = state()
    // The 30 s WAV gives dur 30000.
    assertEquals(30000, s.getLong("dur")); assertFalse(s.getBoolean("paused"))
    assertTrue(lastScript.startsWith("window.__evlaroNativeState&&window.__evlaroNativeState(\"$ID\","))
    assertEquals(MEDIA, player!!.currentMediaItem!!.localConfiguration!!.uri.toString())
    assertTrue(player!!.isPlaying); assertEquals(0.5f, player!!.volume)
    // The player's requests carry the WebView's own user agent.
    assertTrue(server.requests.any { it["User-agent"] == webView.settings.userAgentString })

    // A player built directly shows that explicit headers are sent and cookieHeader replaces the
    // Cookie entry.
    InlineNativePlayer(activity, video) { _, _ -> }.start("2-1", PlaybackRequest(mediaUrl = MEDIA, pageUrl = PAGE, title = "T",
      headers = hashMapOf("X-Token" to "t", "Cookie" to "old"), cookieHeader = "sid=1"), 1f)
    runLooperUntil { server.requests.any { it["X-token"] == "t" && it["Cookie"] == "sid=1" } }
  }

  @Test fun refusedStartsReportFailureAndPlayNothing() {
    // The exact script the activity evaluates for a refused start.
    val failed = "window.__evlaroNativeState&&window.__evlaroNativeState(\"$ID\",{failed:true});"
    // These are refused: https on the bare host, an extra query parameter, and a 513-character
    // lease.
    for (url in listOf("https://tvportal.example/api/media?lease=abc&resource=root", "$MEDIA&x=1",
        "http://ip.tvportal.example/api/media?lease=${"a".repeat(513)}&resource=root")) {
      start(url)
      assertEquals(url, failed, lastScript); assertNull(player)
    }
    // ShadowScriptWebView records every evaluated script, so an unchanged count means nothing was
    // sent.
    val scripts = (Shadow.extract(webView) as ShadowScriptWebView).scripts
    val before = scripts.size
    // An id without the -N suffix is dropped silently, with not even a failure report.
    start(id = "1712345678901")
    assertEquals(before, scripts.size); assertNull(player)

    // This URL passes validation but gets a 404 from the server, so the failure is reported later,
    // once loading fails.
    start("http://ip.tvportal.example/api/media.php?lease=abc&resource=root")
    runLooperUntil { lastScript.contains("\"failed\":true") }
    assertNull(player)
  }

  @Test fun sessionCommandsActOnTheCurrentPlayer() {
    start()
    runLooperUntil { player?.playbackState == Player.STATE_READY }
    val exo = player!!
    // A command for another session id is ignored.
    post("""{"cmd":"pause","id":"1-1"}""")
    assertTrue(exo.playWhenReady)
    command("pause"); assertFalse(exo.playWhenReady)
    command("play"); assertTrue(exo.playWhenReady)
    // Volume 3 is clamped to 1, and a negative seek to 0.
    command("volume", ""","volume":3""") ; assertEquals(1f, exo.volume)
    command("seek", ""","positionMs":-5000"""); assertEquals(0, exo.currentPosition)
    command("seek", ""","positionMs":12000"""); assertEquals(12000, exo.currentPosition)

    val w = webView.width; val h = webView.height
    // Bounds are fractions of the viewport and become pixels against the WebView's size.
    fun bounds(extra: String) = command("bounds", ""","viewportWidth":$w,"viewportHeight":$h,"visible":true$extra""")
    bounds(""","x":0.25,"y":0.5,"w":0.5,"h":0.25""")
    val params = video.layoutParams as FrameLayout.LayoutParams
    assertEquals(View.VISIBLE, video.visibility)
    // E.g. for a 1000-px-wide WebView, w 0.5 gives 500 px and x 0.25 gives a 250 px left margin.
    assertEquals(listOf(Math.round(w * 0.5).toInt(), Math.round(h * 0.25).toInt(), Math.round(w * 0.25).toInt(), Math.round(h * 0.5).toInt()),
      listOf(params.width, params.height, params.leftMargin, params.topMargin))
    // An out-of-range width and a viewport that differs from the WebView are both rejected,
    // leaving the previous layout params.
    bounds(""","x":0,"y":0,"w":5,"h":1""")
    command("bounds", ""","viewportWidth":${w * 2},"viewportHeight":$h,"visible":true,"x":0,"y":0,"w":1,"h":1""")
    assertEquals(params, video.layoutParams)
    // visible false hides the video as INVISIBLE.
    command("bounds", ""","viewportWidth":$w,"viewportHeight":$h,"visible":false,"x":0,"y":0,"w":1,"h":1""")
    assertEquals(View.INVISIBLE, video.visibility)

    // Fullscreen switches the requested orientation between sensor landscape and unspecified.
    command("fullscreen", ""","enabled":true""")
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.requestedOrientation)
    command("fullscreen", ""","enabled":false""")
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.requestedOrientation)

    // The WAV has one stereo audio track and no subtitles, hence one audio row and an off row.
    command("tracks")
    val dialog = ShadowDialog.getLatestDialog() as AlertDialog
    assertEquals("Audio y subtítulos", dialog.findViewById<android.widget.TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString())
    val items = (0 until dialog.listView.adapter.count).map { dialog.listView.adapter.getItem(it).toString() }
    assertEquals(listOf("✓ Audio · Idioma predeterminado · RAW · Estéreo 2.0 · 48 kHz", "✓ Subtítulos · Desactivados"), items)
    // Picking the audio row adds one override and posts a loading notice to the page.
    shadowOf(dialog.listView).performItemClick(0)
    assertEquals(1, exo.trackSelectionParameters.overrides.size)
    assertTrue(lastScript.endsWith("(\"$ID\",{\"notice\":\"Cargando audio…\"});"))

    // stop releases the player and hides the view.
    command("stop")
    assertNull(player); assertEquals(View.INVISIBLE, video.visibility)
  }

  @Test fun playbackFollowsTheAppLifecycle() {
    start()
    runLooperUntil { player?.isPlaying == true }
    val exo = player!!
    // Lifecycle pause stops playback and resume restarts it, but a pause sent by the page survives
    // a pause/resume cycle.
    controller.pause(); assertFalse(exo.playWhenReady)
    controller.resume(); assertTrue(exo.playWhenReady)
    command("pause")
    controller.pause(); controller.resume(); assertFalse(exo.playWhenReady)

    // A configuration change asks the page to re-send its bounds; idle runs the posted work.
    controller.configurationChange(Configuration(activity.resources.configuration).apply { orientation = Configuration.ORIENTATION_LANDSCAPE })
    shadowOf(Looper.getMainLooper()).idle()
    assertTrue((Shadow.extract(webView) as ShadowScriptWebView).scripts.contains("window.__evlaroNativeRefreshBounds&&window.__evlaroNativeRefreshBounds();"))
  }

  /** The page's side: the bridge script in HtmlUnit's DOM, the test giving the video the layout a WebView would. */
  @Test fun pageResumingItsHandedOffVideoSeesItPlay() = WebClient().use { client ->
    client.webConnection = MockWebConnection().apply { setDefaultResponse("""<video id="v"></video><script>var log=[],id,v=document.getElementById('v');
      window.EvlaroNative={postMessage:function(m){m=JSON.parse(m);id=m.id;log.push(m.cmd);}};v.__plxExternalVod='/api/media?lease=abc';
      Object.defineProperty(v,'isConnected',{value:true});v.getBoundingClientRect=function(){return {left:0,top:0,right:640,bottom:360,width:640,height:360};};
      ['play','playing','pause'].forEach(function(n){v.addEventListener(n,function(){log.push(n);});});</script>""") }
    // The page stub's postMessage logs each command and keeps the id. __plxExternalVod marks the
    // video as handed off, and the faked connection and rect give the script a layout.
    val page = client.getPage<HtmlPage>("https://tvportal.example/ver/1")
    page.executeJavaScript(EvlaroBridgeScript.SCRIPT)
    // A state report with paused false and ready 4, sent back into the page as the activity would.
    val state = "window.__evlaroNativeState(id,{pos:0,dur:30000,buf:0,paused:false,ready:4,ended:false,seeking:false,width:0,height:0});"
    // The log mixes commands the script posts with events fired on the video; each state report
    // brings a playing event.
    assertEquals("start,bounds,playing,pause,pause,play,play,playing",
      page.executeJavaScript("v.play();$state v.pause();v.play();$state log.join()").javaScriptResult)
  }

  @Test fun bridgeValidationRules() {
    var request: PlaybackRequest? = null
    // Built directly, with UA as the user agent and a callback that captures each accepted
    // request.
    val bridge = EvlaroJsBridge(webView, "UA") { request = it }
    fun ok(payload: String, origin: String = "http://ip.tvportal.example") = bridge.onMediaPlaybackRequested(payload, Uri.parse(origin))
    fun media(url: String, more: String = "") = """{"mediaUrl":"$url"$more}"""
    // ip.tvportal.example is accepted over http only.
    assertFalse(ok(media(MEDIA), "https://ip.tvportal.example"))
    // Each URL differs from MEDIA in one way: the path, a blank lease, the resource, a fragment,
    // userinfo or the port.
    for (url in listOf("http://ip.tvportal.example/api/other?lease=a&resource=root", "http://ip.tvportal.example/api/media?lease=%20&resource=root",
        "http://ip.tvportal.example/api/media?lease=a&resource=thumb", "http://ip.tvportal.example/api/media?lease=a&resource=root#x",
        "http://u@ip.tvportal.example/api/media?lease=a&resource=root", "http://ip.tvportal.example:8080/api/media?lease=a&resource=root"))
      assertFalse(url, ok(media(url)))
    // Malformed JSON is refused, and so is a payload padded with 4096 extra characters.
    assertFalse(ok("{not json")); assertFalse(ok(media(MEDIA, ",\"pad\":\"${"x".repeat(4096)}\"")))
    // No refused payload reached the callback.
    assertNull(request)

    // The -5 position and the video/mp4 hint do not show up; the request equals one built from
    // URL, page, title EVLARO, an empty cookie and UA.
    assertTrue(ok(media("http://ip.tvportal.example/api/media.php/?lease=a&resource=root", ""","positionMs":-5,"mimeTypeHint":"video/mp4"""")))
    assertEquals(PlaybackRequest(mediaUrl = "http://ip.tvportal.example/api/media.php/?lease=a&resource=root", pageUrl = PAGE, title = "EVLARO",
      cookieHeader = "", userAgent = "UA"), request)
    // Titles are cut to 140 characters, while an HLS hint and a positive position are kept.
    assertTrue(ok(media(MEDIA, ""","title":"${"t".repeat(200)}","mimeTypeHint":"application/x-mpegURL","positionMs":7000""")))
    assertEquals(Triple("t".repeat(140), "application/x-mpegURL", 7000L), Triple(request!!.title, request!!.mimeTypeHint, request!!.initialPositionMs))
  }

  @Test fun trackLabels() {
    // Known MIME types give short names, an mp4a codecs string gives AAC, no info gives Audio, and
    // an unknown type gives its subtype in capitals.
    fun codec(mime: String?, codecs: String? = null) = AudioTrackDetector.formatAudioCodec(Format.Builder().setSampleMimeType(mime).setCodecs(codecs).build())
    assertEquals(listOf("AC3", "E-AC3", "DTS-HD", "DTS", "TrueHD", "AAC", "Opus", "Audio", "X-FOO"),
      listOf(codec(MimeTypes.AUDIO_AC3), codec(MimeTypes.AUDIO_E_AC3_JOC), codec(MimeTypes.AUDIO_DTS_HD), codec(MimeTypes.AUDIO_DTS),
        codec(MimeTypes.AUDIO_TRUEHD), codec(null, "mp4a.40.2"), codec(MimeTypes.AUDIO_OPUS), codec(null), codec("audio/x-foo")))
    // Named layouts for 1, 2, 4, 6, 7 and 8 channels, "N ch" otherwise, and NO_VALUE becomes
    // unknown.
    assertEquals(listOf("Mono 1.0", "Estéreo 2.0", "4.0", "5.1", "6.1", "7.1", "10 ch", "Desconocido"),
      listOf(1, 2, 4, 6, 7, 8, 10, Format.NO_VALUE).map(AudioTrackDetector::formatChannels))

    val english = Format.Builder().setSampleMimeType(MimeTypes.AUDIO_AC3).setLanguage("en").setLabel("Director").setChannelCount(6).setSampleRate(48000).build()
    val spanish = Format.Builder().setSampleMimeType(MimeTypes.AUDIO_AAC).setLanguage("es").setLabel("ESPAÑOL").setChannelCount(2).build()
    val subs = Format.Builder().setSampleMimeType(MimeTypes.TEXT_VTT).setLanguage("und").build()
    // The first group holds English AC3 5.1 (not selected) and Spanish AAC stereo (selected); the
    // second holds one unsupported VTT subtitle.
    val tracks = Tracks(listOf(
      Tracks.Group(TrackGroup(english, spanish), false, intArrayOf(C.FORMAT_HANDLED, C.FORMAT_HANDLED), booleanArrayOf(false, true)),
      Tracks.Group(TrackGroup(subs), false, intArrayOf(C.FORMAT_UNSUPPORTED_TYPE), booleanArrayOf(false))))
    // Language codes become Spanish names; the label Director is appended, the ESPAÑOL label adds
    // nothing to Español, and the rate shows only when it is set.
    assertEquals(listOf("Inglés · Director" to "AC3 · 5.1 · 48 kHz", "Español" to "AAC · Estéreo 2.0"),
      AudioTrackDetector.extractAudioTracks(tracks).map { it.label to it.detail })
    // Describes the selected track, which here is the Spanish one.
    assertEquals("Español (AAC · Estéreo 2.0)", AudioTrackDetector.describeActiveAudioTrack(tracks))
    val subtitle = AudioTrackDetector.extractSubtitleTracks(tracks).single()
    // und shows as the default language; the subtitle sits in group 1 and is unsupported.
    assertEquals(listOf("Idioma predeterminado", "WebVTT", "1", "false"), listOf(subtitle.label, subtitle.detail, "${subtitle.groupIndex}", "${subtitle.isSupported}"))
    assertEquals("Sin pista de audio", AudioTrackDetector.describeActiveAudioTrack(Tracks.EMPTY))
  }

  companion object {
    const val ID = "1712345678901-3"
    const val PAGE = "http://ip.tvportal.example/ver/1"
    const val MEDIA = "http://ip.tvportal.example/api/media?lease=abc&resource=root"
  }
}
