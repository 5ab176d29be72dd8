/*
 * Checks under Robolectric that BootReceiver launches MainActivity in a new task for boot,
 * quick-boot and unlock broadcasts. It also checks that nothing is launched for other actions or
 * once auto_start_enabled is false.
 */
package com.pelvifen.signage.player

import android.content.Context
import android.content.Intent
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BootReceiverTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun broadcast(intent: Intent): Intent? {
        app.sendBroadcast(intent)
        // Draining the main looper runs the receiver before the started activity is read.
        shadowOf(Looper.getMainLooper()).idle()
        return shadowOf(app).nextStartedActivity
    }

    @Test
    fun bootAndUnlockStartThePlayer() {
        for (action in listOf(Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_LOCKED_BOOT_COMPLETED,
                "android.intent.action.QUICKBOOT_POWERON", Intent.ACTION_USER_PRESENT)) {
            val started = broadcast(Intent(action))!!
            assertEquals(MainActivity::class.java.name, started.component?.className)
            // Masking keeps other flags from failing the check.
            assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.flags and Intent.FLAG_ACTIVITY_NEW_TASK)
        }
    }

    @Test
    fun otherActionsAndDisabledAutoStartStartNothing() {
        // setClass delivers straight to BootReceiver, so a null result means the receiver ignored
        // the action.
        assertNull(broadcast(Intent(Intent.ACTION_TIME_CHANGED).setClass(app, BootReceiver::class.java)))
        // commit writes synchronously, so the flag is stored before the next broadcast.
        app.getSharedPreferences("PelvifenSignagePrefs", Context.MODE_PRIVATE).edit()
            .putBoolean("auto_start_enabled", false).commit()
        assertNull(broadcast(Intent(Intent.ACTION_BOOT_COMPLETED)))
    }
}
