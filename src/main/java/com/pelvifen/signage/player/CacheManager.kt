/*
 * Downloads the media named in a playlist JSON into a private cache directory, rewrites each
 * item's url to a virtual https URL carrying the local file name, and stores the rewritten JSON
 * for later reads. Media files are named by the MD5 hex of their source URL, so a repeated URL
 * maps to one file, and a present non-empty file counts as a hit. After each save the directory is
 * trimmed oldest-modified first, and cache hits refresh modification times so that age tracks last
 * use. savePlaylist runs on the IO dispatcher and makes its network calls blocking, one item at a
 * time.
 */
package com.pelvifen.signage.player

import android.content.Context
import android.util.Log
import com.google.gson.Gson
import com.google.gson.JsonParser
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.File
import java.io.FileOutputStream
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class CacheManager(private val context: Context) {
    private val gson = Gson()
    /**
     * Connect and read each time out after 30 seconds per request.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()
    
    /**
     * Created on construction, and the result of mkdirs is ignored.
     */
    val mediaCacheDir: File = File(context.filesDir, "media_cache").apply {
        mkdirs()
    }
    /**
     * Eviction starts above 2 GiB and stops at or below 1.5 GiB, which leaves about 512 MiB of
     * headroom before the next cleanup.
     */
    private val MAX_CACHE_SIZE = 2L * 1024 * 1024 * 1024 // 2GB Limit
    private val TARGET_CACHE_SIZE = 1536L * 1024 * 1024 // Clean down to 1.5GB

    /**
     * If force is set, all media and the stored playlist are wiped first, so every URL is fetched
     * again. Any exception, including JSON whose root is not an object, returns false without
     * writing a new playlist file.
     */
    suspend fun savePlaylist(json: String, force: Boolean): Boolean = withContext(Dispatchers.IO) {
        try {
            if (force) {
                clearMediaCache()
            }
            
            val root = JsonParser.parseString(json).asJsonObject
            
            // Rewrite item URLs to point at locally cached files
            if (root.has("playlist") && !root.get("playlist").isJsonNull) {
                val playlistObj = root.getAsJsonObject("playlist")
                if (playlistObj.has("items")) {
                    val items = playlistObj.getAsJsonArray("items")
                    // A non-object element makes asJsonObject throw, which fails the whole save.
                    // An item whose download returns null keeps its original url.
                    for (itemElement in items) {
                        val item = itemElement.asJsonObject
                        if (item.has("url")) {
                            val originalUrl = item.get("url").asString
                            val localFileName = downloadIfNeeded(originalUrl)
                            if (localFileName != null) {
                                // Only the hash file name reaches the URL, so the stored playlist
                                // no longer contains the source address for that item.
                                val virtualUrl = "https://appassets.androidplatform.net/media/$localFileName"
                                item.addProperty("url", virtualUrl)
                            }
                        }
                    }
                }
            }
            
            val cacheFile = File(context.filesDir, "cached_playlist.json")
            cacheFile.writeText(gson.toJson(root))
            
            // Enforce Cache Limit after new playlist is saved
            enforceCacheLimit()
            
            return@withContext true
        } catch (e: Exception) {
            e.printStackTrace()
            return@withContext false
        }
    }

    private fun enforceCacheLimit() {
        try {
            // Only regular files are counted, including leftover .tmp files. A null listing
            // returns without doing anything.
            val files = mediaCacheDir.listFiles()?.filter { it.isFile }?.sortedBy { it.lastModified() } ?: return
            var currentSize = files.sumOf { it.length() }
            // For example, files of 800, 700 and 600 MiB total 2100 MiB, which is above 2048.
            // Deleting the oldest file, the 800 MiB one, leaves 1300 MiB, which is at or below
            // 1536, so the loop stops.
            if (currentSize > MAX_CACHE_SIZE) {
                Log.i("PelvifenPlayer", "Cache limit reached (${currentSize / 1024 / 1024}MB). Cleaning up...")
                for (file in files) {
                    if (currentSize <= TARGET_CACHE_SIZE) break
                    val size = file.length()
                    // A failed delete leaves currentSize unchanged, and the loop moves on to the
                    // next file.
                    if (file.delete()) {
                        currentSize -= size
                        Log.d("PelvifenPlayer", "Evicted from cache: ${file.name}")
                    }
                }
            }
        } catch (e: Exception) {
            Log.e("PelvifenPlayer", "Error enforcing cache limit: ${e.message}")
        }
    }
    
    fun getCachedPlaylist(): String? {
        val cacheFile = File(context.filesDir, "cached_playlist.json")
        return if (cacheFile.exists()) {
            // Touches cached_playlist.json, which sits outside mediaCacheDir and so is never
            // subject to eviction.
            cacheFile.setLastModified(System.currentTimeMillis()) // Update timestamp on access
            cacheFile.readText()
        } else null
    }

    fun clearMediaCache() {
        try {
            // Deletes files only, including any partial .tmp downloads.
            mediaCacheDir.listFiles()?.forEach { if (it.isFile) it.delete() }
            val cacheFile = File(context.filesDir, "cached_playlist.json")
            if (cacheFile.exists()) cacheFile.delete()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun downloadIfNeeded(urlString: String): String? {
        // Empty or non-http values are not downloaded, and null keeps the item's url unchanged.
        if (urlString.isEmpty() || !urlString.startsWith("http")) return null
        
        val fileName = md5(urlString)
        val cacheFile = File(mediaCacheDir, fileName)
        val tempFile = File(mediaCacheDir, "$fileName.tmp")
        
        // Cache Hit
        if (cacheFile.exists() && cacheFile.length() > 0) {
            cacheFile.setLastModified(System.currentTimeMillis()) // LRU touch
            Log.d("PelvifenPlayer", "Cache HIT: $fileName")
            return fileName
        }
        
        return try {
            Log.i("PelvifenPlayer", "Cache MISS: Downloading $urlString")
            val request = Request.Builder()
                .url(urlString)
                .header("User-Agent", "PelvifenPlayer/1.0 (Android)")
                .build()
                
            // execute blocks the calling thread, so this must run off the main thread, as it does
            // inside savePlaylist.
            val response = client.newCall(request).execute()
            if (response.isSuccessful) {
                val body = response.body ?: return null
                
                // Strict Integrity: Only rename if download doesn't throw exception and size > 0
                body.byteStream().use { input ->
                    FileOutputStream(tempFile).use { output ->
                        input.copyTo(output)
                    }
                }
                
                // An empty body or a failed rename discards the temp file and reports failure, so
                // the item keeps its original url.
                if (tempFile.exists() && tempFile.length() > 0 && tempFile.renameTo(cacheFile)) {
                    Log.d("PelvifenPlayer", "Cache DOWNLOAD COMPLETE: $fileName (${cacheFile.length()} bytes)")
                    fileName
                } else {
                    Log.e("PelvifenPlayer", "Integrity check failed for $urlString")
                    tempFile.delete()
                    null
                }
            } else {
                Log.e("PelvifenPlayer", "Download failed for $urlString: ${response.code}")
                // On a non-success status the body is never read, so the response is closed here.
                response.close()
                null
            }
        } catch (e: Exception) {
            Log.e("PelvifenPlayer", "Download exception for $urlString: ${e.message}")
            if (tempFile.exists()) tempFile.delete()
            null
        }
    }

    private fun md5(str: String): String {
        val bytes = MessageDigest.getInstance("MD5").digest(str.toByteArray())
        // Each byte becomes two lowercase hex digits, which gives a 32-character name.
        return bytes.joinToString("") { "%02x".format(it) }
    }
}
