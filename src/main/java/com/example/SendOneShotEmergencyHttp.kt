/*
 * Sends one panic report over HTTP outside the regular location flow. It posts zero coordinates,
 * the current time and several alert flags to the server's gps.php endpoint. The server URL and
 * email come from TinyDB. The share hash comes from LocationService when set, otherwise from
 * TinyDB. Every failure is caught and logged, so callers never see an exception.
 */
package com.example

import android.content.Context
import android.util.Log
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request

suspend fun sendOneShotEmergencyHttp(context: Context) {
    try {
        val tinyDB = TinyDB(context)
        val serverURL = tinyDB.getString("ServerURL", "https://tracker-server.example")
        val email = tinyDB.getString("email", "desconhecido@test.com")
        // The in-memory share hash wins when non-empty; the persisted one is only a fallback.
        val shareHash = if (LocationService.currentShareHash.value.isNotEmpty()) {
            LocationService.currentShareHash.value
        } else {
            tinyDB.getString("share_hash", "")
        }

        // Uses the device's local time, formatted with Locale.US so the digits stay ASCII.
        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
        val formattedDate = sdf.format(Date())

        val requestBody = FormBody.Builder()
            .add("Latitude", "0.0")
            .add("Longitude", "0.0")
            .add("Velocidade", "0.0")
            .add("UID", email)
            .add("Date", formattedDate)
            .add("share_hash", shareHash)
            .add("panic", "1").add("Panic", "1").add("emergency", "1")
            .add("alerta", "PANICO").add("alert", "PANIC")
            .build()

        // Joins with exactly one slash, so a base with or without a trailing slash yields the same
        // URL.
        val url = if (serverURL.endsWith("/")) "${serverURL}android/gps.php" else "$serverURL/android/gps.php"
        val request = Request.Builder().url(url).post(requestBody).build()

        val client = OkHttpClient()
        // execute blocks until the response arrives, and use closes it afterwards.
        client.newCall(request).execute().use { response ->
            if (response.isSuccessful) {
                Log.d("LocationService", "One-shot emergency HTTP sent successfully")
            } else {
                Log.e("LocationService", "One-shot emergency HTTP failed: HTTP ${response.code}")
            }
        }
    } catch (e: Exception) {
        Log.e("LocationService", "One-shot emergency HTTP failed: ${e.message}")
    }
}
