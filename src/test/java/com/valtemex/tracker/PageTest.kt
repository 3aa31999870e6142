/*
 * Drives MainActivity's WebView wiring under Robolectric: pull-to-refresh through the swipe
 * layout, which links the WebViewClient keeps, the script injected when a page finishes, the
 * JavaScript bridge's saving and printing, and the DownloadListener. Each test gets a fresh
 * activity from launch and reaches the WebView's client, interfaces and listener through its
 * shadow.
 */
package com.valtemex.tracker

import android.app.DownloadManager
import android.content.Intent
import android.net.Uri
import android.os.SystemClock
import android.provider.MediaStore
import android.view.MotionEvent
import android.webkit.CookieManager
import android.webkit.WebResourceRequest
import java.io.ByteArrayOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PageTest {
    private val a = launch()
    private val web = shadowOf(a.web)

    /**
     * Builds one gesture at a single timestamp: down at fromY, a move halfway, a move to toY, then
     * up there, all at x 100. The events go to the swipe layout, so it sees every one of them.
     */
    private fun drag(fromY: Float, toY: Float) {
        val t = SystemClock.uptimeMillis()
        for ((action, y) in listOf(MotionEvent.ACTION_DOWN to fromY, MotionEvent.ACTION_MOVE to (fromY + toY) / 2,
                MotionEvent.ACTION_MOVE to toY, MotionEvent.ACTION_UP to toY)) {
            a.swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 100f, y, 0))
        }
    }

    @Test
    fun pullStartingInTheTopZoneReloadsAndPageFinishedEndsIt() {
        assertEquals(140, a.swipe.topZonePx) // 140 dp at density 1
        // A pull starting at 200 px, below the 140 px top zone, reloads nothing. One starting at
        // 100 px reloads once, and the layout stays refreshing until onPageFinished.
        drag(200f, 400f)
        assertEquals(0, web.reloadInvocations)
        drag(100f, 400f)
        assertEquals(1, web.reloadInvocations)
        assertTrue(a.swipe.isRefreshing)
        web.webViewClient.onPageFinished(a.web, MainActivity.APP_URL)
        assertFalse(a.swipe.isRefreshing)
    }

    @Test
    fun portalLinksStayInTheWebViewAndOthersOpenElsewhere() {
        // Returns the client's verdict: false keeps the url in the WebView, and true means the app
        // handles it.
        fun opens(url: String) = web.webViewClient.shouldOverrideUrlLoading(a.web, object : WebResourceRequest {
            override fun getUrl() = Uri.parse(url)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        })
        // The portal host and its subdomains, supabase.co and its subdomains, and about:blank all
        // stay in the WebView without starting any activity.
        for (url in listOf("https://fleet-portal.example/a", "https://m.fleet-portal.example", "https://supabase.co",
                "https://x.supabase.co/auth", "about:blank")) {
            assertFalse(url, opens(url))
        }
        assertNull(shadowOf(a).nextStartedActivity)
        // Any other host is handed off with an ACTION_VIEW intent for the same url.
        assertTrue(opens("https://maps.example.com/?q=depot"))
        val view = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("https://maps.example.com/?q=depot", view.dataString)
    }

    @Test
    fun pageFinishedInjectsTheShellScript() {
        web.webViewClient.onPageFinished(a.web, MainActivity.APP_URL)
        val script = web.lastEvaluatedJavascript
        // The injected script routes page saves through TrackerBridge and replaces window.print
        // with a call to AndroidPrint.
        assertTrue(script.contains("TrackerBridge.saveDataUrl(name, h)"))
        assertTrue(script.contains("window.print = function(){ try { AndroidPrint.print(); }"))
    }

    @Test
    fun dataUrlIsSavedToDownloadsUnderASafeName() {
        val bridge = web.getJavascriptInterface("TrackerBridge") as MainActivity.Bridge
        // Robolectric has no MediaStore provider: the test stands in for it at the inserted uri,
        // which gets id 1.
        val resolver = shadowOf(a.contentResolver)
        resolver.setNextDatabaseIdForInserts(0)
        val saved = ByteArrayOutputStream()
        resolver.registerOutputStream(Uri.withAppendedPath(MediaStore.Downloads.EXTERNAL_CONTENT_URI, "1"), saved)
        // Slashes in the name become underscores, so "../a/b.csv" is stored as ".._a_b.csv". The
        // MIME type comes from the data url header, and the base64 payload is written decoded.
        bridge.saveDataUrl("../a/b.csv", "data:text/csv;base64,aWQsa20KMSwxMgo=")
        val values = resolver.insertStatements.single().contentValues
        assertEquals(".._a_b.csv", values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME))
        assertEquals("text/csv", values.getAsString(MediaStore.MediaColumns.MIME_TYPE))
        assertEquals("id,km\n1,12\n", saved.toString())
        assertEquals("Saved .._a_b.csv to Downloads", ShadowToast.getTextOfLatestToast())

        // A payload that is not valid base64 ends in the failure toast.
        bridge.saveDataUrl("b.csv", "data:text/csv;base64,not base64!")
        assertEquals("Download failed", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun printThatCannotStartStillSendsAfterprint() {
        (web.getJavascriptInterface("AndroidPrint") as MainActivity.Bridge).print()
        assertEquals("window.dispatchEvent(new Event('afterprint'))", web.lastEvaluatedJavascript)
    }

    @Test
    fun httpDownloadIsEnqueuedWithTheSessionCookie() {
        val url = "https://fleet-portal.example/files/42"
        CookieManager.getInstance().setCookie(url, "sid=abc")
        // The request carries the cookie stored for that url and the page's user agent, and saves
        // under the filename from Content-Disposition.
        web.downloadListener.onDownloadStart(url, "TrackerUA", "attachment; filename=\"trip.pdf\"", "application/pdf", 10)
        val dm = shadowOf(a.getSystemService(DownloadManager::class.java))
        val req = shadowOf(dm.getRequest(0))
        assertEquals(Uri.parse(url), req.uri)
        assertTrue(req.destination.toString().endsWith("/trip.pdf"))
        assertTrue(req.requestHeaders.any { it.first == "Cookie" && it.second == "sid=abc" })
        assertTrue(req.requestHeaders.any { it.first == "User-Agent" && it.second == "TrackerUA" })
        assertEquals("Download started", ShadowToast.getTextOfLatestToast())

        // A blob url is not enqueued, so the request count stays at 1.
        web.downloadListener.onDownloadStart("blob:https://fleet-portal.example/9", "TrackerUA", "", "text/csv", 3)
        assertEquals(1, dm.requestCount)
    }
}
