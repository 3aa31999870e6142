/*
 * Checks duty-driven tracking end to end under Robolectric, against a local PortalServer. The duty
 * poll's answer is played with page. An on-duty answer makes the activity start TrackingService,
 * which the test creates and starts by hand, feeds one simulated GPS fix and waits for the portal
 * to record. An off-duty answer stops the service. The second test tabulates which user records
 * and duty values start the service.
 */
package com.valtemex.tracker

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import portal.PortalServer

@RunWith(RobolectricTestRunner::class)
class DutyTest {
    /**
     * Reads the body text of a notification from its extras.
     */
    private val Notification.text get() = extras.getCharSequence(Notification.EXTRA_TEXT).toString()

    @Test
    fun onDutySharesFixesWithThePortalUntilOffDuty() {
        // Port 0 lets the OS choose a free port, and endpoint() reports the one it chose.
        val portal = PortalServer(0)
        TrackingService.endpoint = portal.endpoint()
        grant(Manifest.permission.ACCESS_FINE_LOCATION)
        val a = launch()
        a.page("""{"username":"ana","session_token":"tok"}""", "ana")
        val start = app.nextStartedService
        assertEquals("ana", start.getStringExtra("actor"))
        assertEquals("tok", start.getStringExtra("token"))

        // Robolectric only records startService, so the test creates and starts the service by
        // hand with the recorded intent.
        val service = Robolectric.buildService(TrackingService::class.java, start).create().startCommand(0, 1)
        assertTrue(TrackingService.running)
        assertEquals("Sharing your location while on duty", shadowOf(service.get()).lastForegroundNotification.text)
        val lm = a.getSystemService(LocationManager::class.java)!!
        shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = 48.2; longitude = 16.37 })
        // Runs the queued main-looper work, which delivers the fix to onLocationChanged.
        shadowOf(Looper.getMainLooper()).idle()
        val deadline = System.currentTimeMillis() + 5000
        // The post runs on its own thread, so the test polls for up to 5 s.
        while (portal.fixes.isEmpty() && System.currentTimeMillis() < deadline) Thread.sleep(20)
        portal.stop()
        // The expected body is taken from the recorded fix itself, so only actor, token and
        // coordinates are actually compared.
        assertEquals(PortalServer.Fix("ana", "tok", 48.2, 16.37, portal.fixes[0].body), portal.fixes.single())

        // The next poll, 15 s later, finds the driver off duty.
        shadowOf(Looper.getMainLooper()).idleFor(15, TimeUnit.SECONDS)
        a.page("""{"username":"ana","session_token":"tok"}""", null)
        // The stop is only recorded, so the test calls destroy by hand.
        assertEquals(TrackingService::class.java.name, app.nextStoppedService.component!!.className)
        service.destroy()
        assertFalse(TrackingService.running)
        assertNull(TrackingService.actor)
        val nm = a.getSystemService(NotificationManager::class.java)!!
        // The sharing notification is gone and only the dismissible stopped one remains.
        assertEquals("Location sharing stopped", shadowOf(nm).allNotifications.single().text)
    }

    @Test
    fun dutyNeedsTheFlagAValidTokenAndLocationPermission() {
        val a = launch()
        val user = """{"username":"ana","session_token":"tok","token_expires_at":%d}"""
        val future = user.format(System.currentTimeMillis() + 60000)
        // Without location permission the app asks for it and starts nothing.
        a.page(future, "1")
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(a).lastRequestedPermission.requestedPermissions[0])
        assertNull(app.nextStartedService)

        grant(Manifest.permission.ACCESS_FINE_LOCATION)
        // A duty of "1" or the user's own name starts tracking, and an expiry of 0 does not block
        // it. Another name, a past expiry or a record with no token starts nothing.
        // nextStartedService removes what it returns, so each row sees only its own start.
        for ((u, duty, starts) in listOf(
            Triple(future, "1", true), Triple(future, "ana", true), Triple(user.format(0), "ana", true),
            Triple(future, "bob", false), Triple(user.format(System.currentTimeMillis() - 1), "1", false),
            Triple("""{"username":"ana"}""", "1", false))) {
            a.page(u, duty)
            assertEquals("$u $duty", starts, app.nextStartedService != null)
        }
    }
}
