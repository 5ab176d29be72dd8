// Stand-in for the TrueTime library, which no registry reachable here serves: only the members
// TimeSyncManager calls. The SNTP exchange itself is left to commons-net's NTPUDPClient.
package com.instacart.library.truetime

import java.io.IOException
import java.net.InetAddress
import java.time.Duration
import java.util.Date
import org.apache.commons.net.ntp.NTPUDPClient

class TrueTime private constructor() {
    private var ntpHost = "pool.ntp.org"
    private var timeoutMillis = 30_000

    fun withNtpHost(host: String): TrueTime = apply { ntpHost = host }

    fun withConnectionTimeout(millis: Int): TrueTime = apply { timeoutMillis = millis }

    // Throws when the host does not answer, so the caller falls back to the device clock.
    fun initialize() {
        val client = NTPUDPClient()
        client.setDefaultTimeout(Duration.ofMillis(timeoutMillis.toLong()))
        try {
            client.open()
            val info = client.getTime(InetAddress.getByName(ntpHost))
            info.computeDetails()
            offsetMillis = info.offset ?: throw IOException("No clock offset from $ntpHost")
        } finally {
            client.close()
        }
    }

    companion object {
        private val instance = TrueTime()

        // The offset from the device clock, kept once a host has answered.
        @Volatile
        private var offsetMillis: Long? = null

        fun build(): TrueTime = instance

        fun isInitialized(): Boolean = offsetMillis != null

        /**
         * Before any sync this stub returns the device clock, while TrueTime throws
         * IllegalStateException.
         */
        fun now(): Date = Date(System.currentTimeMillis() + (offsetMillis ?: 0L))
    }
}
