/*
 * Hosts a web portal in a full-screen WebView inside a pull-to-refresh layout, and supplies the
 * native features the page needs: link routing, location, camera and microphone permissions, file
 * picking with camera capture, downloads, printing and fullscreen video. A script injected after
 * each page load sends data-URL saves and print calls to one bridge object, which is exposed under
 * two names. While the activity is resumed, a main-thread handler reads the page's localStorage
 * every 15 seconds and starts or stops the foreground TrackingService from what it finds.
 * Permission prompts and the chooser answer later through request codes, so pending requests wait
 * in fields until the result callbacks use them.
 */
package com.valtemex.tracker

import android.Manifest
import android.app.Activity
import android.app.DownloadManager
import android.content.ClipData
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.print.PrintAttributes
import android.print.PrintJob
import android.print.PrintManager
import android.provider.MediaStore
import android.util.Base64
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.webkit.CookieManager
import android.webkit.GeolocationPermissions
import android.webkit.JavascriptInterface
import android.webkit.PermissionRequest
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast

import androidx.core.content.FileProvider
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import java.io.File

import org.json.JSONObject

class MainActivity : Activity() {

    /**
     * onActivityResult and onRequestPermissionsResult dispatch only on these codes, so each value
     * must stay distinct.
     */
    companion object {
        const val APP_URL = "https://fleet-portal.example"
        const val APP_HOST = "fleet-portal.example"
        const val REQ_FILE = 42
        const val REQ_PERMS = 41
        const val REQ_MEDIA_PERMS = 43
        const val REQ_CAPTURE_PERMS = 44
    }

    private lateinit var webView: WebView
    private lateinit var swipe: TopSwipeRefreshLayout
    /**
     * The page's open file-chooser callback. It is answered with null before a new one replaces
     * it, and cleared once answered.
     */
    private var fileCallback: ValueCallback<Array<Uri>>? = null
    private var customView: View? = null
    private var customViewCallback: WebChromeClient.CustomViewCallback? = null
    /**
     * A WebView media request waiting for the REQ_MEDIA_PERMS result. Only one is held at a time.
     */
    private var pendingMediaRequest: PermissionRequest? = null
    private var pendingChooserParams: WebChromeClient.FileChooserParams? = null
    /**
     * Capture targets made for the current chooser. If the chooser returns no URI,
     * onActivityResult uses the first one that has data.
     */
    private val captureFiles = mutableListOf<Pair<File, Uri>>()
    /**
     * Keeps requestAppPermissions to one open system dialog. The REQ_PERMS result resets it.
     */
    private var askedPermissions = false
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Reschedules itself every 15000 ms after each check. onResume starts it and onPause removes
     * it, so polling runs only while the activity is resumed.
     */
    private val pollDuty = object : Runnable {
        override fun run() { checkDuty(); handler.postDelayed(this, 15000) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        webView = WebView(this)
        swipe = TopSwipeRefreshLayout(this)
        // Converts 140 dp to pixels. At density 2.0 the pull zone is the top 280 px.
        swipe.topZonePx = (140 * resources.displayMetrics.density).toInt()
        swipe.addView(webView, ViewGroup.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        swipe.setOnRefreshListener { webView.reload() }
        setContentView(swipe)

        val s = webView.settings
        s.javaScriptEnabled = true
        s.domStorageEnabled = true
        s.setGeolocationEnabled(true)
        s.mediaPlaybackRequiresUserGesture = false

        val bridge = Bridge()
        // The same object is registered under both names. The injected script calls saveDataUrl
        // through one name and print through the other.
        webView.addJavascriptInterface(bridge, "TrackerBridge")
        webView.addJavascriptInterface(bridge, "AndroidPrint")

        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(v: WebView, request: WebResourceRequest): Boolean {
                val uri = request.url
                // URLs without a host are left for the WebView to load, except phone and mail
                // links, which are handed to the dialer or mail app below.
                val host = uri.host ?: if (uri.scheme == "tel" || uri.scheme == "mailto") "" else return false
                // Returning false keeps APP_HOST, its subdomains and supabase.co hosts inside the
                // WebView. A tel: or mailto: link gets an empty host, matches none of these, and
                // goes to ACTION_VIEW.
                if (host == APP_HOST || host.endsWith(".$APP_HOST") ||
                    host == "supabase.co" || host.endsWith(".supabase.co")) return false
                // If no app handles the URI, the exception is dropped. True is still returned, so
                // the WebView stays on the current page.
                try { startActivity(Intent(Intent.ACTION_VIEW, uri)) } catch (_: Exception) {}
                return true
            }

            override fun onPageFinished(v: WebView, url: String?) {
                // Clears the spinner started by a pull. The injected script sets a window flag so
                // it hooks the page only once per document. It listens in the capture phase so it
                // runs before the page's own handlers. Blob links are fetched and re-read as data
                // URLs, because the bridge takes only strings.
                swipe.isRefreshing = false
                // Routes blob:/data: downloads to the native bridge and window.print to the print manager
                v.evaluateJavascript(
                    """(function(){
  if (window.__trkShell) return; window.__trkShell = true;
  document.addEventListener('click', function(e){
    var a = e.target && e.target.closest ? e.target.closest('a[download]') : null;
    if (!a || !window.TrackerBridge) return;
    var h = a.getAttribute('href') || '';
    if (h.slice(0,5) !== 'blob:' && h.slice(0,5) !== 'data:') return;
    e.preventDefault(); e.stopPropagation();
    var name = a.getAttribute('download') || 'download';
    if (h.slice(0,5) === 'data:') { TrackerBridge.saveDataUrl(name, h); return; }
    fetch(h).then(function(r){ return r.blob(); }).then(function(b){
      var fr = new FileReader();
      fr.onload = function(){ TrackerBridge.saveDataUrl(name, fr.result); };
      fr.readAsDataURL(b);
    });
  }, true);
  window.print = function(){ try { AndroidPrint.print(); } catch(e) {} };
})();""", null)
            }
        }

        webView.webChromeClient = object : WebChromeClient() {
            override fun onGeolocationPermissionsShowPrompt(origin: String, callback: GeolocationPermissions.Callback) {
                // Geolocation is allowed only if the app already holds fine location. Otherwise
                // this prompt is denied, not remembered, and the system dialog is requested for
                // next time.
                if (hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
                    callback.invoke(origin, true, false)
                } else {
                    requestAppPermissions()
                    callback.invoke(origin, false, false)
                }
            }

            override fun onPermissionRequest(request: PermissionRequest) {
                runOnUiThread {
                    val want = ArrayList<String>()
                    if (request.resources.contains(PermissionRequest.RESOURCE_AUDIO_CAPTURE) &&
                        !hasPermission(Manifest.permission.RECORD_AUDIO)) want.add(Manifest.permission.RECORD_AUDIO)
                    if (request.resources.contains(PermissionRequest.RESOURCE_VIDEO_CAPTURE) &&
                        !hasPermission(Manifest.permission.CAMERA)) want.add(Manifest.permission.CAMERA)
                    // For example, if audio and video are requested, RECORD_AUDIO is held and
                    // CAMERA is not, then want is [CAMERA] and the request waits for the
                    // REQ_MEDIA_PERMS result.
                    if (want.isEmpty()) {
                        // Grants every requested resource, including any that are not audio or
                        // video capture.
                        request.grant(request.resources)
                    } else {
                        pendingMediaRequest = request
                        requestPermissions(want.toTypedArray(), REQ_MEDIA_PERMS)
                    }
                }
            }

            override fun onShowFileChooser(v: WebView, callback: ValueCallback<Array<Uri>>, params: FileChooserParams): Boolean {
                fileCallback?.onReceiveValue(null)
                fileCallback = callback
                // With CAMERA held, the chooser opens at once. Otherwise camera and microphone are
                // requested first, and the REQ_CAPTURE_PERMS result opens the chooser whatever the
                // user answers. Returning true tells the WebView the callback is kept.
                if (hasPermission(Manifest.permission.CAMERA)) return launchFileChooser(params)
                pendingChooserParams = params
                try {
                    requestPermissions(
                        arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO),
                        REQ_CAPTURE_PERMS
                    )
                    return true
                } catch (_: Exception) {
                    return launchFileChooser(params)
                }
            }

            override fun onShowCustomView(view: View, callback: CustomViewCallback) {
                // Only one fullscreen view is shown at a time. A second one is dismissed at once
                // through its callback.
                if (customView != null) { callback.onCustomViewHidden(); return }
                customView = view
                customViewCallback = callback
                // Hiding the refresh layout and adding the view to the decor view puts the video
                // above everything else.
                swipe.visibility = View.GONE
                (window.decorView as ViewGroup).addView(view, ViewGroup.LayoutParams(MATCH_PARENT, MATCH_PARENT))
            }

            override fun onHideCustomView() {
                customView?.let { (window.decorView as ViewGroup).removeView(it) }
                customView = null
                customViewCallback = null
                swipe.visibility = View.VISIBLE
            }
        }

        webView.setDownloadListener { url, userAgent, contentDisposition, mimetype, _ ->
            if (!url.startsWith("http")) return@setDownloadListener
            try {
                val fileName = URLUtil.guessFileName(url, contentDisposition, mimetype)
                val req = DownloadManager.Request(Uri.parse(url))
                    .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                    .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName)
                    .setMimeType(if (fileName.endsWith(".apk")) "application/vnd.android.package-archive" else mimetype)
                    .addRequestHeader("User-Agent", userAgent)
                // Passes the WebView's cookies so that downloads needing a session are fetched as
                // the signed-in user.
                CookieManager.getInstance().getCookie(url)?.let { req.addRequestHeader("Cookie", it) }
                (getSystemService(DOWNLOAD_SERVICE) as DownloadManager).enqueue(req)
                toast(getString(R.string.dl_started))
            } catch (_: Exception) {
                // Any failure while building or enqueuing the request shows the failure toast.
                toast(getString(R.string.dl_failed))
            }
        }

        webView.loadUrl(APP_URL)
    }

    // Lets pull-to-refresh start only from a touch that began near the top of the screen
    class TopSwipeRefreshLayout(context: Context) : SwipeRefreshLayout(context) {
        var topZonePx = 0
        private var downInZone = false
        override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
            if (ev.actionMasked == MotionEvent.ACTION_DOWN) {
                // The decision is made once per gesture, on ACTION_DOWN, and reused for the moves
                // that follow. With a 280 px zone, a touch starting at y=300 is never intercepted,
                // so the page scrolls instead of refreshing.
                downInZone = ev.y <= topZonePx
            }
            return downInZone && super.onInterceptTouchEvent(ev)
        }
    }

    inner class Bridge {
        @JavascriptInterface
        fun saveDataUrl(name: String, dataUrl: String) {
            val act = this@MainActivity
            try {
                val comma = dataUrl.indexOf(',')
                // A malformed data URL returns silently without any toast.
                if (!dataUrl.startsWith("data:") || comma < 0) return
                // "data:text/csv;base64,..." gives "text/csv". "data:,x" gives an empty type,
                // which falls back to octet-stream. A ";base64" payload that is not valid base64
                // throws and shows the failure toast; any other payload is percent-encoded text.
                val header = dataUrl.substring(5, comma)
                val mime = header.substringBefore(';').ifEmpty { "application/octet-stream" }
                val payload = dataUrl.substring(comma + 1)
                val bytes = if (header.endsWith(";base64", true)) Base64.decode(payload, Base64.DEFAULT)
                    else Uri.decode(payload).toByteArray()
                // Any character outside the allowed set becomes an underscore, so "report 1/2.csv"
                // becomes "report 1_2.csv". An empty name becomes "download".
                val safe = name.replace(Regex("[^A-Za-z0-9._ ()-]"), "_").ifEmpty { "download" }
                // On API 29 and above the bytes go into the MediaStore Downloads collection. On
                // older versions they go to the app's external Downloads directory, or to filesDir
                // when that is unavailable, and are registered with DownloadManager with a
                // completion notification.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    val values = ContentValues().apply {
                        put(MediaStore.MediaColumns.DISPLAY_NAME, safe)
                        put(MediaStore.MediaColumns.MIME_TYPE, mime)
                    }
                    val uri = act.contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
                    if (uri != null) {
                        act.contentResolver.openOutputStream(uri)?.use { it.write(bytes) }
                    }
                } else {
                    val dir = act.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) ?: act.filesDir
                    val file = File(dir, safe)
                    file.writeBytes(bytes)
                    (act.getSystemService(DOWNLOAD_SERVICE) as DownloadManager).addCompletedDownload(
                        safe, "Tracker", true, mime, file.absolutePath, bytes.size.toLong(), true
                    )
                }
                act.runOnUiThread { toast(act.getString(R.string.dl_saved, safe)) }
            } catch (_: Exception) {
                act.runOnUiThread { toast(act.getString(R.string.dl_failed)) }
            }
        }

        @JavascriptInterface
        fun print() {
            val act = this@MainActivity
            act.runOnUiThread {
                try {
                    val pm = act.getSystemService(PRINT_SERVICE) as PrintManager
                    val job = pm.print(
                        "Tracker report",
                        act.webView.createPrintDocumentAdapter("tracker-report"),
                        PrintAttributes.Builder().build()
                    )
                    act.watchPrintJob(job)
                } catch (_: Exception) {
                    act.firePrintDone()
                }
            }
        }
    }

    /**
     * Checks the job once a second. afterprint fires on a completed, failed or cancelled state, or
     * once ticks passes 600, which is about 600 seconds after the first check.
     */
    private fun watchPrintJob(job: PrintJob) {
        val poll = object : Runnable {
            var ticks = 0
            override fun run() {
                ticks++
                if (job.isCompleted || job.isFailed || job.isCancelled || ticks > 600) {
                    firePrintDone()
                } else {
                    handler.postDelayed(this, 1000)
                }
            }
        }
        handler.postDelayed(poll, 1000)
    }

    private fun firePrintDone() {
        // window.print was replaced by the injected script and the native dialog does not block
        // the page. This event lets page code that listens for afterprint run when printing ends.
        webView.evaluateJavascript("window.dispatchEvent(new Event('afterprint'))", null)
    }

    private fun toast(msg: String) = Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()

    private fun launchFileChooser(params: WebChromeClient.FileChooserParams): Boolean {
        // Clearing only forgets earlier capture targets. The files stay in cacheDir/capture.
        captureFiles.clear()
        val captures = ArrayList<Intent>()
        if (hasPermission(Manifest.permission.CAMERA)) {
            captureIntent(MediaStore.ACTION_IMAGE_CAPTURE, "jpg")?.let { captures.add(it) }
            captureIntent(MediaStore.ACTION_VIDEO_CAPTURE, "mp4")?.let { captures.add(it) }
        }
        // If createIntent throws, the fallback picker accepts any openable file type.
        val content = try {
            params.createIntent()
        } catch (_: Exception) {
            Intent(Intent.ACTION_GET_CONTENT).setType("*/*").addCategory(Intent.CATEGORY_OPENABLE)
        }
        // The chooser shows the content picker, with the capture intents added as extra initial
        // choices.
        val chooser = Intent(Intent.ACTION_CHOOSER)
            .putExtra(Intent.EXTRA_INTENT, content)
            .putExtra(Intent.EXTRA_INITIAL_INTENTS, captures.toTypedArray())
        return try {
            startActivityForResult(chooser, REQ_FILE)
            true
        } catch (_: Exception) {
            // If no activity can take the chooser, the page's callback gets null and false is
            // returned.
            fileCallback?.onReceiveValue(null); fileCallback = null; false
        }
    }

    private fun captureIntent(action: String, ext: String): Intent? = try {
        val dir = File(cacheDir, "capture").apply { mkdirs() }
        // The name is like cap_<millis>_jpg.jpg, so each call gets a fresh target.
        val file = File(dir, "cap_${System.currentTimeMillis()}_$ext.$ext")
        // Needs a FileProvider registered under this authority that covers cacheDir/capture. If
        // getUriForFile throws, null is returned and that capture option is left out.
        val uri = FileProvider.getUriForFile(this, "$packageName.fileprovider", file)
        captureFiles.add(file to uri)
        Intent(action).putExtra(MediaStore.EXTRA_OUTPUT, uri).addFlags(
            Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
        ).also { it.clipData = ClipData.newRawUri("capture", uri) }
    } catch (_: Exception) { null }

    /**
     * post runs checkDuty right away, and then it repeats every 15 seconds.
     */
    override fun onResume() { super.onResume(); handler.post(pollDuty) }
    override fun onPause() { super.onPause(); handler.removeCallbacks(pollDuty) }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // Back closes fullscreen video first, then goes back in WebView history, and only then
        // leaves the activity.
        if (customView != null) customViewCallback?.onCustomViewHidden()
        else if (webView.canGoBack()) webView.goBack()
        else super.onBackPressed()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == REQ_FILE) {
            // parseResult gives null on cancel, and also when a camera app returns no data. With
            // RESULT_OK, the first non-empty capture file is used instead. For example, if a photo
            // was taken and the video file is empty, the photo URI is returned.
            var results = WebChromeClient.FileChooserParams.parseResult(resultCode, data)
            if (results == null && resultCode == RESULT_OK) {
                captureFiles.firstOrNull { it.first.length() > 0 }?.let { results = arrayOf(it.second) }
            }
            fileCallback?.onReceiveValue(results)
            fileCallback = null
            return
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    private fun checkDuty() {
        webView.evaluateJavascript(
            "(function(){try{return {u: localStorage.getItem('unified_user'), d: localStorage.getItem('tracker_share_loc')}}catch(e){return {}}})()"
        ) { result ->
            try {
                val obj = JSONObject(result ?: "{}")
                val userJson = obj.optString("u", "")
                val duty = obj.optString("d", "")
                if (userJson.isEmpty() || userJson == "null" || duty.isEmpty() || duty == "null") {
                    stopTracking(); return@evaluateJavascript
                }
                // The stored user entry is itself a JSON string, so it is parsed a second time.
                val user = JSONObject(userJson)
                val username = user.optString("username", "")
                val token = user.optString("session_token", "")
                val expires = user.optLong("token_expires_at", 0)
                // Tracking continues only if d is "1" or equals the username, and the token has
                // not expired. An expiry of 0 means there is no limit. Otherwise it is compared in
                // milliseconds: an expiry one millisecond before now stops the service.
                if (username.isEmpty() || token.isEmpty() || (duty != username && duty != "1") ||
                    (expires != 0L && expires <= System.currentTimeMillis())
                ) {
                    stopTracking(); return@evaluateJavascript
                }
                // Without fine location the service is not started. The permission dialog is asked
                // for instead, and the next poll tries again.
                if (!hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
                    requestAppPermissions(); return@evaluateJavascript
                }
                // The service is not restarted if it already runs with the same actor and token. A
                // new token sends fresh extras through startForegroundService.
                if (TrackingService.running && TrackingService.actor == username && TrackingService.token == token) return@evaluateJavascript
                val intent = Intent(this, TrackingService::class.java)
                    .putExtra("actor", username).putExtra("token", token)
                startForegroundService(intent)
            } catch (_: Exception) { }
        }
    }

    private fun stopTracking() {
        if (TrackingService.running) stopService(Intent(this, TrackingService::class.java))
    }

    private fun hasPermission(p: String) = checkSelfPermission(p) == PackageManager.PERMISSION_GRANTED

    private fun requestAppPermissions() {
        if (askedPermissions) return
        askedPermissions = true
        val perms = mutableListOf(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.CAMERA
        )
        // POST_NOTIFICATIONS is a runtime permission only from API 33.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) perms.add(Manifest.permission.POST_NOTIFICATIONS)
        requestPermissions(perms.toTypedArray(), REQ_PERMS)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            REQ_PERMS -> {
                // Allows future prompts. If location was granted, the reload lets the page ask for
                // geolocation again.
                askedPermissions = false
                if (hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)) webView.reload()
            }
            REQ_MEDIA_PERMS -> {
                val req = pendingMediaRequest ?: return
                pendingMediaRequest = null
                // Grants only the capture resources whose permission is now held. For example, if
                // audio and video were asked for and only the microphone was granted, only audio
                // is granted. If nothing qualifies, the request is denied.
                val grant = req.resources.filter { r ->
                    when (r) {
                        PermissionRequest.RESOURCE_AUDIO_CAPTURE -> hasPermission(Manifest.permission.RECORD_AUDIO)
                        PermissionRequest.RESOURCE_VIDEO_CAPTURE -> hasPermission(Manifest.permission.CAMERA)
                        else -> false
                    }
                }.toTypedArray()
                try { if (grant.isNotEmpty()) req.grant(grant) else req.deny() } catch (_: Exception) {}
            }
            REQ_CAPTURE_PERMS -> {
                val params = pendingChooserParams
                pendingChooserParams = null
                // Opens the chooser whatever was granted. launchFileChooser adds the capture
                // options only if CAMERA was granted.
                if (params != null) launchFileChooser(params)
            }
        }
    }
}
