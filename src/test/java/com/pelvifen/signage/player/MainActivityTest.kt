/*
 * Builds MainActivity from the launch intent under Robolectric, reaching the WebView through the
 * content view and the bridge through the interface the shadow recorded under Android. The tests
 * drive the bridge against a MockWebServer and a loopback NTP responder. They then check the files
 * CacheManager leaves behind, which are named by the lowercase hex MD5 of their source URL, as
 * md5() computes it.
 */
package com.pelvifen.signage.player

import android.content.Context
import android.net.Uri
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import java.io.File
import java.io.RandomAccessFile
import java.net.DatagramSocket
import java.net.InetAddress
import java.security.MessageDigest
import java.util.concurrent.CountDownLatch
import kotlin.concurrent.thread
import kotlin.math.abs
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.apache.commons.net.ntp.NtpV3Impl
import org.apache.commons.net.ntp.TimeStamp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The tests read and plant files here, so this must be the folder CacheManager uses.
     */
    private val mediaDir = File(app.filesDir, "media_cache")
    /**
     * One hour in milliseconds, used both as the step between file ages and as the NTP lead.
     */
    private val hour = 3_600_000L

    // Starts the player the way the launcher does, with the given page address in the prefs.
    private fun startPlayer(playerUrl: String? = "https://signage.test/player.html"): WebView {
        // commit stores the value before onCreate reads it, and a null address removes the key.
        app.getSharedPreferences("PelvifenSignagePrefs", Context.MODE_PRIVATE).edit()
            .putString("player_url", playerUrl).commit()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        // setup() runs create, start and resume, so onCreate has finished.
        val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        return activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView
    }

    private fun WebView.page() = shadowOf(this).getJavascriptInterface("Android") as MainActivity.PlayerBridge

    private fun playlist(vararg urls: String) =
        """{"playlist":{"items":[${urls.joinToString(",") { """{"url":"$it"}""" }}]}}"""

    private fun md5(text: String) =
        MessageDigest.getInstance("MD5").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }

    @Test
    fun launcherStartsThePlayerPageWithItsInterface() {
        val webView = startPlayer()
        assertEquals("https://signage.test/player.html", shadowOf(webView).lastLoadedUrl)
        assertTrue(webView.settings.javaScriptEnabled)
        webView.page()
        assertNull(shadowOf(startPlayer(null)).lastLoadedUrl)
    }

    @Test
    fun savePlaylistCachesMediaAndRewritesItsUrls() {
        MockWebServer().use { server ->
            server.dispatcher = object : Dispatcher() {
                override fun dispatch(request: RecordedRequest) =
                    if (request.path == "/gone.mp4") MockResponse().setResponseCode(404)
                    else MockResponse().setBody("bytes of ${request.path}")
            }
            val urls = listOf("/a.mp4", "/b.png", "/gone.mp4").map { server.url(it).toString() }
            val page = startPlayer().page()
            // The relative local.mp4 is expected to pass through unchanged too.
            assertTrue(page.savePlaylist(playlist(*urls.toTypedArray(), "local.mp4"), false))

            val cached = urls.take(2).map { "https://appassets.androidplatform.net/media/${md5(it)}" }
            // Only the two downloaded items are rewritten in place, and the order and the other
            // URLs are kept.
            assertEquals(playlist(*cached.toTypedArray(), urls[2], "local.mp4"), File(app.filesDir, "cached_playlist.json").readText())
            assertEquals("bytes of /b.png", File(mediaDir, md5(urls[1])).readText())

            assertFalse(page.savePlaylist("{broken", false))
            // A forced save drops cached media the new playlist no longer names and keeps the
            // media it does name.
            assertTrue(page.savePlaylist(playlist(urls[1]), true))
            assertFalse(File(mediaDir, md5(urls[0])).exists())
            assertTrue(File(mediaDir, md5(urls[1])).exists())
        }
    }

    @Test
    fun savingTrimsMediaOverTwoGigabytesOldestFirst() {
        val page = startPlayer().page()
        val files = (1..4).map { i ->
            File(mediaDir, "old$i").apply {
                // Each file is 600 shl 20 = 629,145,600 bytes, or 2,400 MiB for all four.
                RandomAccessFile(this, "rw").use { it.setLength(600L shl 20) }
                // Ages of one to four hours make old1 the oldest.
                setLastModified(i * hour)
            }
        }
        assertTrue(page.savePlaylist(playlist(), false))
        assertEquals(listOf(false, false, true, true), files.map { it.exists() })
    }

    @Test
    fun cachedMediaIsServedToThePage() {
        val webView = startPlayer()
        File(mediaDir, "clip").writeText("clip bytes")
        val client = shadowOf(webView).webViewClient
        // The client reads only the URL; the other members just satisfy the interface.
        fun request(name: String) = object : WebResourceRequest {
            override fun getUrl() = Uri.parse("https://appassets.androidplatform.net/media/$name")
            override fun isForMainFrame() = false
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        assertEquals("clip bytes", client.shouldInterceptRequest(webView, request("clip"))!!.data.reader().readText())
        // With no such file the client returns null.
        assertNull(client.shouldInterceptRequest(webView, request("absent")))
    }

    @Test
    fun cachedPlaylistIsReadUntilCleared() {
        val page = startPlayer().page()
        assertNull(page.getCachedPlaylist())
        assertTrue(page.savePlaylist(playlist(), false))
        assertEquals(playlist(), page.getCachedPlaylist())
        File(mediaDir, "clip").writeText("clip bytes")
        page.clearMediaCache()
        // Clearing drops the saved playlist as well as every media file.
        assertNull(page.getCachedPlaylist())
        assertEquals(0, mediaDir.listFiles()!!.size)
    }

    @Test
    fun syncedClockFollowsNtpOnceSynced() {
        // pool.ntp.org leads here (src/test/resources/hosts); the answer, an hour ahead, waits for the latch.
        val socket = DatagramSocket(123, InetAddress.getByName("127.0.0.1"))
        val answer = CountDownLatch(1)
        thread {
            socket.use {
                // Blocks until the player's query arrives, and its transmit time is echoed back as
                // the originate time.
                val request = NtpV3Impl().also { ntp -> it.receive(ntp.datagramPacket) }
                answer.await()
                val ahead = TimeStamp.getNtpTime(System.currentTimeMillis() + hour)
                val reply = NtpV3Impl().apply {
                    originateTimeStamp = request.transmitTimeStamp
                    receiveTimeStamp = ahead
                    // Setting both receive and transmit an hour ahead makes the computed offset
                    // about one hour, since the loopback round trip is tiny.
                    setTransmitTime(ahead)
                }.datagramPacket
                reply.socketAddress = request.datagramPacket.socketAddress
                it.send(reply)
            }
        }
        val page = startPlayer().page()
        fun offset() = page.getSyncedTimeMillis() - System.currentTimeMillis()
        // Before the answer is released, the clock stays within a minute of the device's.
        assertTrue(abs(offset()) < 60_000)
        answer.countDown()
        val deadline = System.currentTimeMillis() + 10_000
        // Polls every 50 ms, for at most ten seconds, until the offset passes half an hour.
        while (offset() < hour / 2 && System.currentTimeMillis() < deadline) Thread.sleep(50)
        assertTrue(abs(offset() - hour) < 60_000)
    }
}
