/*
 * Receives Paho MQTT client events for the location service; only a lost connection changes state,
 * while the other events are just logged.
 */
package com.example

import android.util.Log
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken
import org.eclipse.paho.client.mqttv3.MqttCallback
import org.eclipse.paho.client.mqttv3.MqttMessage

class LocationMqttCallback(private val tinyDB: TinyDB) : MqttCallback {
    override fun connectionLost(cause: Throwable?) {
        Log.d("LocationService", "MQTT connection lost")
        AppDiagnostics.record("mqtt_connection_lost", error = cause)
        // The persisted flag is cleared so later code sees MQTT as off.
        tinyDB.putBoolean("MQTTEnabled", false)
        val currentInfo = LocationService.latestTrackingInfo.value
        // With no tracking info yet, nothing is changed; otherwise copy keeps every field but the
        // status.
        if (currentInfo != null) {
            LocationService.latestTrackingInfo.value = currentInfo.copy(status = "Desconectado")
        }
    }
    override fun messageArrived(topic: String?, message: MqttMessage?) {
        Log.d("LocationService", "MQTT packet received: ${message?.toString()}")
    }
    override fun deliveryComplete(token: IMqttDeliveryToken?) {
        Log.d("LocationService", "MQTT transmission verified")
    }
}
