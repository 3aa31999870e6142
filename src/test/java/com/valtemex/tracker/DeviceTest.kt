/*
 * Exercises MainActivity's WebChromeClient and back handling under Robolectric. Each test launches
 * a fresh activity and feeds its client geolocation prompts, media permission requests, file
 * choosers or custom views. The OS permission dialog is played through answer, whose results
 * reflect whatever grant has given the application at that moment. ShadowFileChooserParams
 * replaces the static parseResult, so the activity's chooser-result handling can run without a
 * WebView provider.
 */
package com.valtemex.tracker

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.webkit.GeolocationPermissions
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

// Robolectric's WebView has no provider behind parseResult: this stands in for that host part,
// giving the picked uri of a RESULT_OK result and null otherwise.
@Implements(WebChromeClient.FileChooserParams::class)
class ShadowFileChooserParams {
    companion object {
        @JvmStatic @Implementation
        fun parseResult(resultCode: Int, data: Intent?): Array<Uri>? =
            data?.data?.takeIf { resultCode == Activity.RESULT_OK }?.let { arrayOf(it) }
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowFileChooserParams::class])
class DeviceTest {
    /**
     * JUnit builds a new instance for each test method, so each test gets its own launched
     * activity and chrome client.
     */
    private val a = launch()
    private val chrome = shadowOf(a.web).webChromeClient

    /**
     * Checks that the dialog was requested with the expected code, then delivers a result for each
     * requested permission from checkSelfPermission. Granting before this call simulates the user
     * allowing; granting nothing simulates a refusal.
     */
    private fun answer(code: Int) = shadowOf(a).lastRequestedPermission.let {
        assertEquals(code, it.requestCode)
        a.onRequestPermissionsResult(code, it.requestedPermissions, it.requestedPermissions.map { p -> a.checkSelfPermission(p) }.toIntArray())
    }

    /**
     * A fake web permission request that records what it was granted, or that it was denied, so
     * the tests can assert on it.
     */
    private class Request(private val wanted: Array<String>) : PermissionRequest() {
        var granted: Array<String>? = null
        var denied = false
        override fun getOrigin(): Uri = Uri.parse(MainActivity.APP_URL)
        override fun getResources() = wanted
        override fun grant(resources: Array<String>) { granted = resources }
        override fun deny() { denied = true }
    }

    /**
     * Single-file, image-only chooser parameters; createIntent supplies the GET_CONTENT intent
     * that the activity wraps in its chooser.
     */
    private class Params : WebChromeClient.FileChooserParams() {
        override fun getMode() = MODE_OPEN
        override fun getAcceptTypes() = arrayOf("image/*")
        override fun isCaptureEnabled() = false
        override fun getTitle(): CharSequence? = null
        override fun getFilenameHint(): String? = null
        override fun createIntent(): Intent = Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
    }

    @Test
    fun pageGeolocationIsAllowedOnceTheOsPermissionIsHeld() {
        // Stays null until the callback runs, so the false asserted below means a real refusal
        // rather than a missing answer.
        var allowed: Boolean? = null
        val prompt = GeolocationPermissions.Callback { _, allow, _ -> allowed = allow }
        chrome.onGeolocationPermissionsShowPrompt(MainActivity.APP_URL, prompt)
        // Without the OS permission, the page is refused at once while the OS dialog is requested.
        assertEquals(false, allowed)
        val asked = shadowOf(a).lastRequestedPermission
        assertTrue(Manifest.permission.ACCESS_FINE_LOCATION in asked.requestedPermissions)
        // A second prompt while the dialog is open asks nothing more.
        chrome.onGeolocationPermissionsShowPrompt(MainActivity.APP_URL, prompt)
        assertSame(asked, shadowOf(a).lastRequestedPermission)
        answer(MainActivity.REQ_PERMS)
        // Answering a refused dialog reloads nothing.
        assertEquals(0, shadowOf(a.web).reloadInvocations)

        chrome.onGeolocationPermissionsShowPrompt(MainActivity.APP_URL, prompt)
        grant(Manifest.permission.ACCESS_FINE_LOCATION)
        answer(MainActivity.REQ_PERMS)
        // Once the permission is granted, answering the dialog reloads the page once so it can ask
        // again, and the next prompt is allowed without any dialog.
        assertEquals(1, shadowOf(a.web).reloadInvocations)
        chrome.onGeolocationPermissionsShowPrompt(MainActivity.APP_URL, prompt)
        assertEquals(true, allowed)
    }

    @Test
    fun cameraAndMicrophoneAreGrantedOnlyAsTheOsPermissionsAre() {
        val both = arrayOf(PermissionRequest.RESOURCE_AUDIO_CAPTURE, PermissionRequest.RESOURCE_VIDEO_CAPTURE)
        val first = Request(both)
        chrome.onPermissionRequest(first)
        // Audio and video map to RECORD_AUDIO and CAMERA, in the order the resources were listed.
        assertArrayEquals(arrayOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA),
            shadowOf(a).lastRequestedPermission.requestedPermissions)
        grant(Manifest.permission.CAMERA)
        answer(MainActivity.REQ_MEDIA_PERMS)
        // Only CAMERA is held, so only the video resource is granted: a partial grant rather than
        // a refusal.
        assertArrayEquals(arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE), first.granted)

        val audio = Request(arrayOf(PermissionRequest.RESOURCE_AUDIO_CAPTURE))
        chrome.onPermissionRequest(audio)
        answer(MainActivity.REQ_MEDIA_PERMS)
        // With neither permission held, the request is denied rather than granted with an empty
        // list.
        assertTrue(audio.denied)

        grant(Manifest.permission.RECORD_AUDIO)
        val held = Request(both)
        chrome.onPermissionRequest(held)
        // With both permissions already held, the request is granted at once and there is no
        // dialog to answer.
        assertArrayEquals(both, held.granted)
    }

    @Test
    fun fileUploadOffersCaptureAndReturnsTheWrittenCaptureFile() {
        // Starts non-null so that the final assertNull shows the callback really received null.
        var picked: Array<Uri>? = emptyArray()
        val callback = ValueCallback<Array<Uri>> { picked = it }
        // Without CAMERA, the chooser opens on the permissions' result, whatever was granted.
        assertTrue(chrome.onShowFileChooser(a.web, callback, Params()))
        // Each nextStartedActivityForResult read removes that entry. So far the permission dialog
        // is the only entry, which means the chooser has not opened yet.
        assertEquals(MainActivity.REQ_CAPTURE_PERMS, shadowOf(a).nextStartedActivityForResult.requestCode)
        assertNull(shadowOf(a).nextStartedActivityForResult)
        answer(MainActivity.REQ_CAPTURE_PERMS)
        // With CAMERA still refused, the chooser opens with no capture intents.
        assertEquals(0, shadowOf(a).nextStartedActivityForResult.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)!!.size)

        grant(Manifest.permission.CAMERA)
        assertTrue(chrome.onShowFileChooser(a.web, callback, Params()))
        val started = shadowOf(a).nextStartedActivityForResult
        assertEquals(MainActivity.REQ_FILE, started.requestCode)
        val chooser = started.intent
        assertEquals("image/*", chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.type)
        val captures = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)!!.map { it as Intent }
        // With CAMERA held, photo capture and video capture are offered in that order, each
        // writing to a FileProvider uri whose file name begins with cap_.
        assertEquals(listOf(MediaStore.ACTION_IMAGE_CAPTURE, MediaStore.ACTION_VIDEO_CAPTURE), captures.map { it.action })
        val video = captures[1].getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
        assertTrue(video.toString().startsWith("content://com.valtemex.tracker.fileprovider/capture/cap_"))

        // The camera app writes the video through the app's FileProvider and returns no data.
        a.contentResolver.openOutputStream(video)!!.use { it.write(byteArrayOf(1, 2, 3)) }
        // The result carries no data, so parseResult yields null and the callback receives the
        // capture file that was written, the video, rather than the photo uri.
        shadowOf(a).receiveResult(chooser, Activity.RESULT_OK, null)
        assertArrayEquals(arrayOf(video), picked)

        chrome.onShowFileChooser(a.web, callback, Params())
        shadowOf(a).receiveResult(shadowOf(a).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        // A cancelled chooser hands the callback null.
        assertNull(picked)
    }

    @Suppress("DEPRECATION")
    @Test
    fun backLeavesFullscreenThenGoesBackThenCloses() {
        var hidden = 0
        val video = View(a)
        chrome.onShowCustomView(video) { hidden++ }
        // The fullscreen view is added to the window's decor view and the refresh layout is
        // hidden.
        assertSame(a.window.decorView, video.parent)
        assertEquals(View.GONE, a.swipe.visibility)
        var second = 0
        chrome.onShowCustomView(View(a)) { second++ }
        // A second custom view shown while one is already up is refused by calling its callback at
        // once.
        assertEquals(1, second)

        a.onBackPressed()
        // Back while fullscreen only calls the first view's hide callback, and the view stays
        // attached until onHideCustomView runs.
        assertEquals(1, hidden)
        chrome.onHideCustomView()
        assertNull(video.parent)
        assertEquals(View.VISIBLE, a.swipe.visibility)

        // When there is history, back goes back in the WebView; when there is none, the activity
        // finishes.
        shadowOf(a.web).setCanGoBack(true)
        a.onBackPressed()
        assertEquals(1, shadowOf(a.web).goBackInvocations)
        assertFalse(a.isFinishing)
        shadowOf(a.web).setCanGoBack(false)
        a.onBackPressed()
        assertTrue(a.isFinishing)
    }
}
