/*
 * Collects diagnostic events for the app into a DiagnosticsStore, and can upload them or export
 * them. initialize must run first. It sets the application context and the store, wraps the
 * default uncaught exception handler, records a process_started event with markers left by the
 * previous run, replays new process exit reasons and watches the default network. record builds
 * one JSON event per call with device, power, permission and network state. mark and
 * serviceRunning write the markers that the next process start reads back. maybeUpload sends
 * pending events in batches on a background thread, and exportFile with shareIntent hands the full
 * history to another app.
 */
package com.example

import android.Manifest
import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.BatteryManager
import android.os.Build
import android.os.PowerManager
import android.os.Process
import android.os.SystemClock
import android.util.Log
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.io.File
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlin.system.exitProcess

/**
 * record, mark, serviceRunning and maybeUpload do nothing until initialize has set the context.
 * exportFile and shareIntent have no such check and throw if called first.
 */
object AppDiagnostics {
    private const val PREFS = "CellTrackerDiagnostics"
    /**
     * 15 * 60 * 1000 = 900000 ms between upload attempts. It is measured on the elapsed realtime
     * clock, so changes to the wall clock do not shift it.
     */
    private const val UPLOAD_INTERVAL_MS = 15 * 60 * 1000L
    private const val UPLOAD_URL = ""
    private const val UPLOAD_TOKEN = ""

    private lateinit var context: Context
    private lateinit var store: DiagnosticsStore
    /**
     * A single thread, so at most one upload loop runs at a time and batches go out in order.
     */
    private val uploader = Executors.newSingleThreadExecutor()
    private val client = OkHttpClient.Builder().callTimeout(20, TimeUnit.SECONDS).build()
    /**
     * Guards uploading and nextUploadElapsed, which are read and written only inside
     * synchronized(uploadLock) blocks.
     */
    private val uploadLock = Any()
    private var uploading = false
    private var nextUploadElapsed = 0L
    /**
     * The last summary seen by the network callback, so network_changed is recorded only when the
     * summary string differs.
     */
    private var networkState = "unknown"

    fun initialize(appContext: Context) {
        // Repeated calls return here, so the handler is wrapped and the network callback
        // registered only once per process.
        if (this::context.isInitialized) return
        // Keeps the application context rather than the caller's, so the singleton never holds an
        // Activity.
        context = appContext.applicationContext
        store = DiagnosticsStore(context)

        // Captured before it is replaced, so a crash still reaches the existing handler after
        // being recorded.
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, error ->
            try {
                record("uncaught_exception", error = error)
            } finally {
                // Hand over to the previous handler, or terminate the process when there is none
                if (previous != null) {
                    previous.uncaughtException(thread, error)
                } else {
                    Process.killProcess(Process.myPid())
                    exitProcess(10)
                }
            }
        }

        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // serviceRunning clears this flag when the service ends. If it still reads true here, the
        // previous process ended without that call.
        val wasRunning = prefs.getBoolean("service_running", false)
        // Values from the previous process are read before this run overwrites them. A marker that
        // was never written reads as 0.
        record("process_started", mapOf(
            "previous_service_running" to wasRunning,
            "previous_service_heartbeat_ms" to prefs.getLong("service_heartbeat_ms", 0),
            "previous_http_success_ms" to prefs.getLong("http_success_ms", 0),
            "previous_location_ms" to prefs.getLong("location_ms", 0)
        ))
        if (wasRunning) record("previous_service_end_not_observed")
        // Runs after process_started, so exit events are appended after it.
        collectExitReasons()

        try {
            val manager = context.getSystemService(ConnectivityManager::class.java)
            // Callbacks arrive on a ConnectivityManager thread. record being @Synchronized keeps
            // its appends from overlapping with other callers.
            manager.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
                override fun onCapabilitiesChanged(network: Network, capabilities: NetworkCapabilities) {
                    val current = networkSummary(capabilities)
                    if (current != networkState) {
                        networkState = current
                        record("network_changed", mapOf("network" to current))
                    }
                    // Every capability update retries an upload. maybeUpload's own network and
                    // interval checks decide whether anything is sent.
                    maybeUpload()
                }

                override fun onLost(network: Network) {
                    record("network_lost")
                }
            })
        } catch (error: Exception) {
            // Registration can throw, for example a SecurityException without the network state
            // permission. The failure is recorded and initialization continues.
            record("network_observer_error", error = error)
        }
        maybeUpload()
    }

    /**
     * Locks the object monitor, so concurrent calls append one at a time and the device id is
     * created at most once.
     */
    @Synchronized
    fun record(event: String, details: Map<String, Any?> = emptyMap(), error: Throwable? = null) {
        // Before initialize has run, the event is dropped, not queued.
        if (!this::context.isInitialized) return
        try {
            val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            // Generated on the first recorded event and reused afterwards. commit writes it
            // synchronously, so a crash right after still keeps the same id.
            val id = prefs.getString("device_id", null) ?: UUID.randomUUID().toString().also {
                prefs.edit().putString("device_id", it).commit()
            }
            val detailJson = JSONObject()
            // Null values become JSONObject.NULL, so the key stays present in the event.
            details.forEach { (name, value) -> detailJson.put(name, value ?: JSONObject.NULL) }
            if (error != null) {
                detailJson.put("exception_class", error.javaClass.name)
                detailJson.put("cause_class", error.cause?.javaClass?.name ?: JSONObject.NULL)
                // Only the top 12 frames are kept, to bound the event size.
                detailJson.put("stack", JSONArray(error.stackTrace.take(12).map { it.toString() }))
            }
            // Tracking state comes from the app's own preferences file, which is separate from
            // PREFS.
            val appPrefs = context.getSharedPreferences("CellTrackerPrefs", Context.MODE_PRIVATE)
            val powerManager = context.getSystemService(PowerManager::class.java)
            val batteryManager = context.getSystemService(BatteryManager::class.java)
            // Each event gets its own random id, which the upload later matches against the
            // server's accepted_ids.
            val json = JSONObject()
                .put("id", UUID.randomUUID().toString())
                .put("device_id", id)
                .put("timestamp_ms", System.currentTimeMillis())
                .put("elapsed_ms", SystemClock.elapsedRealtime())
                .put("event", event)
                .put("version", "1.4")
                .put("version_code", 8)
                .put("android_sdk", Build.VERSION.SDK_INT)
                .put("manufacturer", Build.MANUFACTURER)
                .put("model", Build.MODEL)
                .put("pid", Process.myPid())
                .put("share_hash", appPrefs.getString("current_share_hash", ""))
                .put("tracking_enabled", appPrefs.getBoolean("is_tracking_enabled", false))
                .put("battery", batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY))
                .put("power_save", powerManager.isPowerSaveMode)
                .put("device_idle", powerManager.isDeviceIdleMode)
                .put("battery_exempt", powerManager.isIgnoringBatteryOptimizations(context.packageName))
                .put("fine_location", ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                .put("coarse_location", ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                .put("network", currentNetwork())
                .put("details", detailJson)
            // Oversized events keep only the exception class instead of the full details
            if (json.toString().toByteArray(Charsets.UTF_8).size > 4096) {
                // Size is counted in UTF-8 bytes of the whole event. For example, a 5000-byte
                // event is rewritten with details holding only truncated=true and the exception
                // class, or null.
                json.put("details", JSONObject()
                    .put("truncated", true)
                    .put("exception_class", error?.javaClass?.name ?: JSONObject.NULL))
            }
            store.append(json)
        } catch (error: Exception) {
            // Anything thrown while gathering state or appending is logged, and that event is
            // lost.
            Log.w("AppDiagnostics", "Could not persist diagnostics", error)
        }
    }

    /**
     * The value defaults to now but may be any Long, such as an HTTP status. apply writes
     * asynchronously and errors are swallowed.
     */
    fun mark(key: String, value: Long = System.currentTimeMillis()) {
        if (!this::context.isInitialized) return
        try {
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putLong(key, value).apply()
        } catch (_: Exception) {
        }
    }

    fun serviceRunning(running: Boolean) {
        if (!this::context.isInitialized) return
        try {
            // commit rather than apply, so the flag is on disk before returning; the next process
            // start reads it.
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean("service_running", running).commit()
        } catch (_: Exception) {
        }
    }

    /**
     * Returns none when there is no active network and unknown when capabilities cannot be read.
     * Otherwise it returns kind:validation, for example wifi:validated.
     */
    private fun currentNetwork(): String {
        val manager = context.getSystemService(ConnectivityManager::class.java)
        val network = manager.activeNetwork ?: return "none"
        val capabilities = manager.getNetworkCapabilities(network) ?: return "unknown"
        return networkSummary(capabilities)
    }

    private fun networkSummary(capabilities: NetworkCapabilities): String {
        // Wi-Fi wins when a network reports both transports. For example, cellular without
        // NET_CAPABILITY_VALIDATED gives cellular:unvalidated.
        val kind = when {
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
            else -> "other"
        }
        val internet = if (capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) "validated" else "unvalidated"
        return "$kind:$internet"
    }

    private fun collectExitReasons() {
        // getHistoricalProcessExitReasons exists from API 30 (R), so older devices record no exit
        // events.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return
        try {
            val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            // Timestamp of the newest exit already recorded. Only later exits are reported, so
            // each exit is recorded once across starts.
            var checkpoint = prefs.getLong("last_exit_ms", 0)
            // Asks for at most 8 recent exits of this package, for any pid (0).
            val exits = context.getSystemService(ActivityManager::class.java)
                .getHistoricalProcessExitReasons(context.packageName, 0, 8)
                .filter { it.timestamp > checkpoint }
                .sortedBy { it.timestamp }
            // Sorted oldest first, so events follow exit order. For example, exits at 100 and 250
            // after a checkpoint of 50 leave the checkpoint at 250.
            exits.forEach { reason ->
                record("process_exit", mapOf(
                    "exit_timestamp_ms" to reason.timestamp,
                    "reason" to reason.reason,
                    "exit_status" to reason.status,
                    "exit_pid" to reason.pid,
                    "importance" to reason.importance
                ))
                checkpoint = maxOf(checkpoint, reason.timestamp)
            }
            // Saved only after all exits are recorded. If the process dies before this, the same
            // exits are reported again at the next start.
            prefs.edit().putLong("last_exit_ms", checkpoint).apply()
        } catch (error: Exception) {
            record("exit_history_error", error = error)
        }
    }

    /**
     * Safe to call repeatedly. It returns unless the active network is validated, no upload is
     * running and the interval since the last claimed attempt has passed.
     */
    fun maybeUpload() {
        if (!this::context.isInitialized || UPLOAD_URL.isBlank()) return
        try {
            // Checks the active network, not the network from the callback that triggered the
            // call.
            if (!currentNetwork().endsWith(":validated")) return
            synchronized(uploadLock) {
                val now = SystemClock.elapsedRealtime()
                // The next slot is claimed before the upload runs, so a failed upload also waits
                // the full interval. For example, at elapsed 1000000 the next attempt is allowed
                // from 1900000.
                if (uploading || now < nextUploadElapsed) return
                uploading = true
                nextUploadElapsed = now + UPLOAD_INTERVAL_MS
            }
            uploader.execute {
                try {
                    // Upload at most four batches per run; stop at the first batch that is not accepted
                    repeat(4) {
                        // Each batch re-reads the pending events after the previous batch's
                        // acknowledge. An empty list ends the run.
                        val pending = store.pending()
                        if (pending.isEmpty()) return@execute
                        val body = JSONObject()
                            .put("schema_version", 1)
                            .put("events", JSONArray(pending))
                            .toString()
                        val request = Request.Builder()
                            .url(UPLOAD_URL)
                            .let { builder ->
                                if (!builder.build().url.isHttps) throw IllegalArgumentException("Diagnostics requires HTTPS")
                                if (UPLOAD_TOKEN.isNotBlank()) {
                                    builder.header("Authorization", "Bearer $UPLOAD_TOKEN")
                                }
                                builder.post(body.toRequestBody("application/json; charset=utf-8".toMediaType()))
                            }
                            .build()
                        client.newCall(request).execute().use { response ->
                            if (!response.isSuccessful) {
                                // A non-2xx status stores its code in upload_http_status and ends
                                // the run without acknowledging anything.
                                mark("upload_http_status", response.code.toLong())
                                return@execute
                            }
                            val responseBody = response.body ?: return@execute
                            val source = responseBody.source() ?: return@execute
                            // Buffers at most 16385 bytes. If more than 16384 arrived, the reply
                            // counts as too large and nothing is acknowledged.
                            source.request(16_385)
                            if (source.buffer.size > 16_384) return@execute
                            // Only ids of events sent in this batch count, so the server cannot
                            // acknowledge events it was never sent.
                            val accepted = acceptedIds(source.readUtf8(), pending.map { it.getString("id") }.toSet())
                            // When none of the sent ids are accepted, the run stops instead of
                            // resending the same batch at once.
                            if (accepted.isEmpty()) return@execute
                            store.acknowledge(accepted)
                            mark("upload_success_ms")
                        }
                    }
                } catch (_: Exception) {
                    // I/O errors, JSON parse errors from acceptedIds and the HTTPS check all end
                    // here.
                    mark("upload_failure_ms")
                } finally {
                    synchronized(uploadLock) { uploading = false }
                }
            }
        } catch (_: Exception) {
            // Reached if the executor rejects the task or the network lookup throws. Clearing the
            // flag keeps later calls from being blocked.
            synchronized(uploadLock) { uploading = false }
        }
    }

    /**
     * Returns accepted_ids intersected with sentIds; for example, sent {a,b} and accepted [b,c]
     * give {b}. A schema_version other than 1 (optInt gives 0 when absent) or a missing array
     * gives an empty set. Malformed text throws JSONException to the caller.
     */
    @Throws(JSONException::class)
    internal fun acceptedIds(response: String, sentIds: Set<String>): Set<String> {
        val responseJson = JSONObject(response)
        if (responseJson.optInt("schema_version") != 1) return emptySet()
        val ids = responseJson.optJSONArray("accepted_ids") ?: return emptySet()
        return (0 until ids.length()).map { ids.getString(it) }.toSet().intersect(sentIds)
    }

    /**
     * Writes every stored event plus the seven markers, each 0 when unset, to a file in the cache
     * directory.
     */
    fun exportFile(): File {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val markers = JSONObject()
        listOf("service_heartbeat_ms", "location_ms", "location_fix_ms", "http_success_ms", "upload_success_ms", "upload_failure_ms", "upload_http_status")
            .forEach { markers.put(it, prefs.getLong(it, 0)) }
        val root = JSONObject()
            .put("schema_version", 1)
            .put("markers", markers)
            .put("events", JSONArray(store.history()))
        // The file name is fixed, so each export overwrites the last one. The JSON is indented by
        // two spaces for reading.
        return File(context.cacheDir, "celltracker-diagnostics.json").apply { writeText(root.toString(2)) }
    }

    fun shareIntent(file: File): Intent {
        // The authority must match a FileProvider declared as packageName.fileprovider whose paths
        // cover the cache directory, or getUriForFile throws IllegalArgumentException.
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
        // FLAG_GRANT_READ_URI_PERMISSION lets the receiving app read the content URI without
        // storage permission.
        return Intent(Intent.ACTION_SEND).setType("application/json").putExtra(Intent.EXTRA_STREAM, uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
}
