/*
 * Launches MainActivity once and checks the first page loaded and the WebView settings the portal
 * needs. It also checks that one object serves as both the TrackerBridge and AndroidPrint
 * JavaScript interfaces, and the format of the saved-download message.
 */
package com.valtemex.tracker

import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboWebSettings

@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    @Test
    fun launchShowsThePortalInTheRefreshLayout() {
        val a = launch()
        val web = shadowOf(a.web)
        assertEquals("https://fleet-portal.example", web.lastLoadedUrl)
        val settings = a.web.settings as RoboWebSettings
        assertTrue(settings.javaScriptEnabled && settings.domStorageEnabled && settings.geolocationEnabled)
        assertSame(web.getJavascriptInterface("TrackerBridge"), web.getJavascriptInterface("AndroidPrint"))
        assertEquals("Saved r.csv to Downloads", a.getString(R.string.dl_saved, "r.csv"))
    }
}
