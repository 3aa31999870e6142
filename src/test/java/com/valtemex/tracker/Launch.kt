package com.valtemex.tracker

import android.Manifest
import android.app.Activity
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Starts the app the way a launcher does, with Robolectric as its host, and prints what the screen
 * then holds. Not one of the tests: `mvn -q test -Dtest=Launch`. Given -Dportal=<endpoint of the
 * portal replacement>, it then plays a page whose driver is on duty and sends one fix there.
 */
@RunWith(RobolectricTestRunner::class)
class Launch {
    @Test
    fun start() {
        val context = RuntimeEnvironment.getApplication()
        val portal = System.getProperty("portal")
        if (portal != null) {
            TrackingService.endpoint = portal
            grant(Manifest.permission.ACCESS_FINE_LOCATION)
        }
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val activity = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().get()
        println("${activity.title}: ${activity.javaClass.name}")
        show(activity.findViewById<View>(android.R.id.content)!!, "  ")
        if (portal == null) return
        (activity as MainActivity).page("""{"username":"driver7","session_token":"t-7"}""", "1")
        Robolectric.buildService(TrackingService::class.java, app.nextStartedService).create().startCommand(0, 1)
        println("on duty: ${TrackingService.actor}, sending a fix to $portal")
        val fix = Location(LocationManager.GPS_PROVIDER).apply { latitude = 52.52; longitude = 13.405; time = System.currentTimeMillis() }
        shadowOf(context.getSystemService(LocationManager::class.java)).simulateLocation(fix)
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(1000)
    }

    private fun show(v: View, indent: String) {
        println(indent + v.javaClass.name + if (v is WebView) " loading ${shadowOf(v).lastLoadedUrl}" else "")
        if (v is ViewGroup) for (i in 0 until v.childCount) show(v.getChildAt(i), "$indent  ")
    }
}
