/*
 * Handles the watchdog broadcast by recording a diagnostics event with the current tracking flag.
 * Only when LocationService reports tracking active does it send that service a heartbeat-ping
 * start command. Any exception on the ping path is logged and recorded rather than escaping
 * onReceive.
 */
package com.example

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

class AlarmReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // Log the alarm trigger
        Log.d("AlarmReceiver", "Watchdog alarm triggered")
        AppDiagnostics.record("watchdog_alarm", mapOf("tracking_active" to LocationService.isTrackingActive().value))
        
        // Ping the location service when tracking is active
        try {
            val isTracking = LocationService.isTrackingActive().value
            Log.d("AlarmReceiver", "Watchdog status: LocationService isTrackingActive = $isTracking")
            
            // When tracking is off nothing is started, so the alarm never brings the service up on
            // its own.
            if (isTracking) {
                // Ping LocationService or ensure it is running
                val serviceIntent = Intent(context, LocationService::class.java).apply {
                    action = LocationService.ACTION_HEARTBEAT_PING
                }
                context.startService(serviceIntent)
            }
        } catch (e: Exception) {
            Log.w("AlarmReceiver", "Watchdog error handled safely: ${e.message}")
            AppDiagnostics.record("watchdog_alarm_error", error = e)
        }
    }
}
