/*
 * Performs a one-shot MQTT reachability check as a foreground service. onStartCommand posts a
 * low-priority notification, then moves the work to a new thread. That thread has NetworkManager
 * choose a server, reads the broker URI and client id from TinyDB, opens a clean-session in-memory
 * connection, and sets MQTTEnabled only if connect succeeds. The thread's finally block always
 * closes the client and stops the service.
 */
package com.example

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.Build
import android.os.IBinder
import android.util.Log

import androidx.core.app.NotificationCompat

import org.eclipse.paho.client.mqttv3.MqttClient
import org.eclipse.paho.client.mqttv3.MqttConnectOptions
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence

class BackgroundService : Service() {

    companion object {
        const val CHANNEL_ID = "CellTrackerBgChannel"
        const val NOTIFICATION_ID = 5894
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.d("BackgroundService", "Background check start")
        // The channel has to exist before startForeground posts the notification on API 26 and
        // later, and creating it again with the same id adds no duplicate.
        createNotificationChannel()

        val notification = createNotification("Verificando conexão MQTT...")
        startForeground(NOTIFICATION_ID, notification)

        // Run operations in a thread so we don't block the system's command handler
        Thread {
            var mqttClient: MqttClient? = null
            try {
                val tinyDb = TinyDB(this)
                NetworkManager.selectServer(this@BackgroundService, tinyDb)
                
                val savedServer = tinyDb.getString("MQTTServer", "tcp://broker.example:8810")
                val clientId = tinyDb.getString("MQTTClientId", "CellTrackerCheck_${System.currentTimeMillis()}")
                
                Log.d("BackgroundService", "Connecting test MQTT at $savedServer")
                
                // Clean session client with in-memory persistence
                mqttClient = MqttClient(savedServer, clientId, MemoryPersistence())
                val connOpts = MqttConnectOptions().apply {
                    isCleanSession = true
                    // Paho measures connectionTimeout in seconds, so an unreachable broker makes
                    // connect give up after about 10 s and land in the catch block.
                    connectionTimeout = 10
                }
                
                mqttClient.connect(connOpts)
                Log.d("BackgroundService", "MQTT connection test verified successfully!")
                
                // Set success flags in TinyDB to show MQTT is online
                tinyDb.putBoolean("MQTTEnabled", true)
                
                // The flag is written before disconnect, so a failure while disconnecting is
                // logged but leaves MQTTEnabled true.
                mqttClient.disconnect()
            } catch (e: Exception) {
                Log.e("BackgroundService", "MQTT connection verification exception", e)
            } finally {
                // close is wrapped in runCatching because an exception thrown here would skip the
                // lines below, including stopSelf.
                runCatching { mqttClient?.close() }
                Log.d("BackgroundService", "Background task finished, exiting background service")
                // stopSelf runs on the worker thread once the check ends, so the foreground
                // service lives exactly as long as the check.
                stopSelf()
            }
        }.start()

        // START_NOT_STICKY means the system will not try to re-create this service automatically
        return START_NOT_STICKY
    }

    private fun createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val serviceChannel = NotificationChannel(
                CHANNEL_ID,
                "Canal Checklist CellTracker",
                NotificationManager.IMPORTANCE_LOW
            )
            val manager = getSystemService(NotificationManager::class.java)
            manager?.createNotificationChannel(serviceChannel)
        }
    }

    private fun createNotification(contentText: String): Notification {
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("Monitoramento de Rede")
            .setContentText(contentText)
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()
    }

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }
}
