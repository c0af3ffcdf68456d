package com.example

/** One location fix as the screen shows it, with the status of its HTTP and MQTT sends. */
data class TrackingInfo(
    val latitude: Double,
    val longitude: Double,
    val speedKmh: Double,
    val dateTimeStr: String,
    val batteryLevel: Int,
    val isCharging: Boolean,
    val shareHash: String,
    val isActive: Int,
    val status: String,
    val mqttStatus: String? = null
)
