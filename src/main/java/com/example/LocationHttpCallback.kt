/*
 * Turns the async result of one location upload into a status for the tracking display. The
 * constructor holds the snapshot of the fix that was sent. Every path ends by calling
 * updateTrackingInfoState with that snapshot and a status text: network failure, unreadable body
 * or a real response. Confirmed uploads also update the service's shared lastHttpSuccessElapsed,
 * which throttles the confirmation diagnostic.
 */
package com.example

import android.os.SystemClock
import android.util.Log
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Request
import okhttp3.Response

class LocationHttpCallback(
    private val request: Request,
    private val service: LocationService,
    private val latitude: Double,
    private val longitude: Double,
    private val speedKmh: Double,
    private val dateTimeStr: String,
    private val batteryLevel: Int,
    private val isCharging: Boolean,
    private val shareHash: String,
    private val isActive: Int
) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        Log.e("LocationService", "HTTP failed: ${e.message}")
        AppDiagnostics.record(
            "gps_http_error",
            mapOf("server_host" to request.url.host),
            error = e,
        )
        service.updateTrackingInfoState(
           latitude, longitude, speedKmh, dateTimeStr, batteryLevel, isCharging, shareHash, isActive, "Erro: ${e.localizedMessage}", null
        )
    }
    override fun onResponse(call: Call, response: Response) {
        val body = try {
            // Reading inside use closes the response even if reading throws, and a missing body
            // becomes an empty string.
            response.use { it.body?.string()?.trim() ?: "" }
        } catch (e: IOException) {
            AppDiagnostics.record("gps_http_response_error", error = e)
            service.updateTrackingInfoState(
                latitude, longitude, speedKmh, dateTimeStr, batteryLevel, isCharging, shareHash, isActive, "Erro ao ler resposta", null
            )
            return
        }
        // Both a 2xx code and the server's success prefix are required, so a 200 with any other
        // text counts as unconfirmed.
        val isConfirmed = response.isSuccessful && body.startsWith("New record created successfully (IDRecord:")
        if (isConfirmed) {
            val now = SystemClock.elapsedRealtime()
            // The event is recorded only when no success was seen before or the last one is over
            // 90 s old. For example, last at 100000 ms and now 150000 ms gives 50000, so no event,
            // while now 200000 ms gives 100000 and records one.
            val isFirstConfirmation = service.lastHttpSuccessElapsed == 0L ||
                (now - service.lastHttpSuccessElapsed) > 90_000L
            service.lastHttpSuccessElapsed = now
            AppDiagnostics.mark("http_success_ms")
            if (isFirstConfirmation) {
                AppDiagnostics.record(
                    "gps_http_confirmed",
                    mapOf("server_host" to request.url.host),
                )
            }
        } else {
            AppDiagnostics.record(
                "gps_http_unconfirmed",
                mapOf(
                    "http_code" to response.code,
                    "server_host" to request.url.host,
                    "php_error" to body.startsWith("Erro", ignoreCase = true),
                ),
            )
        }
        Log.d("LocationService", "HTTP Response: $body")
        // Status does not depend on confirmation. A 2xx body starting with Erro is shown
        // unchanged, any other non-empty body gets an OK prefix, and an empty one is just OK; a
        // 404 with body x shows Erro HTTP 404: x.
        val status = if (response.isSuccessful) {
            if (body.startsWith("Erro", ignoreCase = true)) body else if (body.isNotEmpty()) "OK: $body" else "OK"
        } else {
            "Erro HTTP ${response.code}: $body"
        }
        service.updateTrackingInfoState(
           latitude, longitude, speedKmh, dateTimeStr, batteryLevel, isCharging, shareHash, isActive, status, null
        )
    }
}
