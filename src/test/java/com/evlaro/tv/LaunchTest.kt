/*
 * Checks the app's entry points: the launcher intent resolves to exactly one activity,
 * MainActivity, which loads the home URL on setup. A PlayerActivity started with no playback
 * request finishes at once with RESULT_OK.
 */
package com.evlaro.tv

import android.app.Activity
import android.content.Intent
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LaunchTest {
  @Test fun launcherOpensHomeAndAnEmptyPlayerFinishes() {
    val launcher = RuntimeEnvironment.getApplication().packageManager.queryIntentActivities(MainActivityTest.LAUNCHER.setPackage("com.evlaro.tv"), 0)
    assertEquals(MainActivity::class.java.name, launcher.single().activityInfo.name)
    val main = Robolectric.buildActivity(MainActivity::class.java, MainActivityTest.LAUNCHER).setup().get()
    assertEquals(MainActivityTest.HOME, shadowOf(main.findViewById<WebView>(R.id.webView)).lastLoadedUrl)

    // No EXTRA_PLAYBACK_REQUEST is put on this intent, so the player has nothing to play.
    val player = Robolectric.buildActivity(PlayerActivity::class.java, Intent(main, PlayerActivity::class.java)).setup().get()
    assertTrue(player.isFinishing); assertEquals(Activity.RESULT_OK, shadowOf(player).resultCode)
  }
}
