/*
 * Starts MainActivity as a new launcher-style task when the device finishes booting or the user
 * unlocks the screen. It does this only while the shared preference auto_start_enabled is true,
 * and a missing preference counts as true.
 */
package com.pelvifen.signage.player

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action
        Log.d("PelvifenPlayer", "BootReceiver received action: $action")

        val prefs = context.getSharedPreferences("PelvifenSignagePrefs", Context.MODE_PRIVATE)
        val autoStart = prefs.getBoolean("auto_start_enabled", true)
        Log.d("PelvifenPlayer", "Auto start enabled in prefs: $autoStart")

        // Four actions start the activity, including both the locked-boot and the user-present
        // broadcasts, so a single boot can start it more than once.
        if (autoStart && (action == Intent.ACTION_BOOT_COMPLETED || 
            action == Intent.ACTION_LOCKED_BOOT_COMPLETED || 
            action == "android.intent.action.QUICKBOOT_POWERON" ||
            action == Intent.ACTION_USER_PRESENT)) {
            
            try {
                Log.i("PelvifenPlayer", "Attempting to launch MainActivity from BootReceiver...")
                val i = Intent(context, MainActivity::class.java)
                // A receiver context has no task of its own, so startActivity needs
                // FLAG_ACTIVITY_NEW_TASK.
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                i.action = Intent.ACTION_MAIN
                i.addCategory(Intent.CATEGORY_LAUNCHER)
                context.startActivity(i)
            } catch (e: Exception) {
                Log.e("PelvifenPlayer", "BootReceiver CRITICAL ERROR: Failed to start activity: ${e.message}", e)
            }
        }
    }
}
