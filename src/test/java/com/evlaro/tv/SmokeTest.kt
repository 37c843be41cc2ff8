package com.evlaro.tv

import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SmokeTest {
  @Test fun launches() {
    val a = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_MAIN)).setup().get()
    val wv = a.findViewById<android.webkit.WebView>(R.id.webView)
    assertEquals("https://tvapp.example/", shadowOf(wv).lastLoadedUrl)
  }
}
