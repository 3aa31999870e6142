package com.valtemex.tracker

import android.view.ViewGroup
import android.webkit.WebView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

// MainActivity built through create, start, resume, as a launcher starts it.
fun launch(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

val MainActivity.swipe get() = findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as MainActivity.TopSwipeRefreshLayout
val MainActivity.web get() = swipe.getChildAt(0) as WebView
val app get() = shadowOf(RuntimeEnvironment.getApplication())

fun grant(vararg permissions: String) = app.grantPermissions(*permissions)

// Answers the duty poll's localStorage read as the page would.
fun MainActivity.page(user: String?, duty: String?) =
    shadowOf(web).lastEvaluatedJavascriptCallback.onReceiveValue(
        """{"u":${user?.let { org.json.JSONObject.quote(it) }},"d":${duty?.let { "\"$it\"" }}}""")
