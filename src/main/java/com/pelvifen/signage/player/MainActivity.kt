/*
 * Shows the signage player page in a WebView, loading the address saved under player_url, and
 * gives its JavaScript a bridge named Android. Both managers are created before the WebView, so
 * bridge calls find them set. Clock sync starts on a main-thread coroutine scope that onDestroy
 * cancels. Requests for appassets.androidplatform.net/media/<name> are answered from
 * CacheManager's media folder, and any other request gets default handling.
 */
package com.pelvifen.signage.player

import android.app.Activity
import android.os.Bundle
import android.webkit.JavascriptInterface
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import java.io.File
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

class MainActivity : Activity() {
    private val scope = MainScope()
    private lateinit var cacheManager: CacheManager
    private lateinit var timeSyncManager: TimeSyncManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        cacheManager = CacheManager(this)
        timeSyncManager = TimeSyncManager()
        scope.launch { timeSyncManager.sync() }

        val webView = WebView(this)
        webView.settings.javaScriptEnabled = true
        webView.webViewClient = object : WebViewClient() {
            override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
                val url = request.url
                if (url.host != "appassets.androidplatform.net" || url.pathSegments.firstOrNull() != "media") {
                    return super.shouldInterceptRequest(view, request)
                }
                // Media urls that CacheManager rewrote are answered from its cache folder.
                val file = File(cacheManager.mediaCacheDir, url.lastPathSegment ?: "")
                // Null type and encoding leave both unset, and a missing file yields null, which
                // hands the request back to the WebView.
                return if (file.isFile) WebResourceResponse(null, null, file.inputStream()) else null
            }
        }
        webView.addJavascriptInterface(PlayerBridge(), "Android")
        setContentView(webView)

        // Without a saved address nothing is loaded, and the page stays empty.
        getSharedPreferences("PelvifenSignagePrefs", MODE_PRIVATE).getString("player_url", null)?.let { webView.loadUrl(it) }
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    // What the player page calls as window.Android; calls arrive on the WebView's bridge thread,
    // so the download may block there.
    inner class PlayerBridge {
        @JavascriptInterface
        fun savePlaylist(json: String, force: Boolean): Boolean = runBlocking { cacheManager.savePlaylist(json, force) }

        @JavascriptInterface
        fun getCachedPlaylist(): String? = cacheManager.getCachedPlaylist()

        @JavascriptInterface
        fun clearMediaCache() = cacheManager.clearMediaCache()

        @JavascriptInterface
        fun getSyncedTimeMillis(): Long = timeSyncManager.getSyncedTimeMillis()
    }
}
