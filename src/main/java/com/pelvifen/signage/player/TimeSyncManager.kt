/*
 * Wraps the TrueTime NTP client. sync initializes it against pool.ntp.org on the IO dispatcher,
 * and the getters return NTP-corrected time only after a successful sync, falling back to the
 * device clock otherwise.
 */
package com.pelvifen.signage.player

import android.util.Log
import com.instacart.library.truetime.TrueTime
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class TimeSyncManager {
    private var isSynced = false

    suspend fun sync() = withContext(Dispatchers.IO) {
        try {
            TrueTime.build()
                .withNtpHost("pool.ntp.org")
                .withConnectionTimeout(30_000)
                .initialize()
            isSynced = true
            Log.i("TimeSyncManager", "NTP sync successful with TrueTime.")
        } catch (e: Exception) {
            isSynced = false
            Log.e("TimeSyncManager", "NTP sync failed with TrueTime: ${e.message}", e)
        }
    }

    fun getSyncedTime(): Date {
        // Both this instance's flag and the library's own initialized state must hold before
        // TrueTime.now is used.
        return if (isSynced && TrueTime.isInitialized()) {
            TrueTime.now()
        } else {
            Date() // Fallback to system time
        }
    }

    fun getSyncedTimeMillis(): Long {
        return getSyncedTime().time
    }
}
