/*
 * Drives a panic alert through one shared state flow. startPanicCountdown launches a
 * main-dispatcher coroutine that steps the state from CountingDown(10) down to CountingDown(1)
 * once per second, with a vibration pulse on each step, and then calls executeEmergencyDispatch.
 * Dispatch sets Triggered, plays a waveform vibration, asks LocationService for an immediate
 * location update, sends an SMS and opens a WhatsApp chat. The SMS and WhatsApp messages are built
 * from the same stored phone, custom message, share hash and latest coordinates. cancelPanic and
 * resetState cancel the countdown job and return to Idle, and each state change is pushed to
 * LocationService.onPanicStateChanged.
 */
package com.example

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.telephony.SmsManager
import android.util.Log
import androidx.core.content.ContextCompat
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object PanicManager {
    private const val TAG = "PanicManager"
    /**
     * Number of one-second ticks before dispatch; the tick equal to this value also gets the
     * longer first pulse.
     */
    const val COUNTDOWN_TOTAL_SECONDS = 10

    /**
     * Only this object writes the backing flow, while observers read the read-only panicState view
     * of it.
     */
    private val _panicState = MutableStateFlow<PanicState>(PanicState.Idle)
    val panicState: StateFlow<PanicState> = _panicState.asStateFlow()

    /**
     * Handle to the running countdown coroutine, kept so cancelPanic and resetState can stop it
     * before it reaches dispatch; it is null when no countdown is running.
     */
    private var countdownJob: Job? = null
    /**
     * The SupervisorJob keeps a failing child coroutine from cancelling the scope, so later
     * countdowns can still be launched in it.
     */
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    /**
     * Starts the 10-second panic countdown; the emergency alert is dispatched when it reaches zero.
     */
    fun startPanicCountdown(context: Context) {
        // A second start while counting down is ignored rather than restarting the timer; starting
        // from Idle or Triggered launches a fresh countdown.
        val currentState = _panicState.value
        if (currentState is PanicState.CountingDown) {
            Log.d(TAG, "Panic countdown is already running: ${currentState.secondsLeft}s left")
            return
        }

        Log.w(TAG, "Initiating 10-second panic countdown...")
        AppDiagnostics.record("panic_countdown_started")
        // Any leftover job is cancelled first so an older loop does not keep writing the state
        // alongside the new one.
        countdownJob?.cancel()
        countdownJob = scope.launch {
            // Counts 10, 9, ..., 1, and each iteration publishes the remaining seconds, pulses and
            // waits one second, so dispatch follows about ten seconds after the start.
            for (i in COUNTDOWN_TOTAL_SECONDS downTo 1) {
                // Catches a cancel from cancelPanic or resetState between ticks; delay is also
                // cancellable, so a cancel during the wait ends the loop there.
                if (!isActive) return@launch
                _panicState.value = PanicState.CountingDown(i)
                
                // Heartbeat vibration warning
                vibratePulse(context, if (i == COUNTDOWN_TOTAL_SECONDS) 400L else 200L)
                // LocationService is told about every tick, not just transitions, using the state
                // just published.
                LocationService.onPanicStateChanged(context, _panicState.value)
                delay(1000)
            }

            // At 0 seconds, execute panic dispatch!
            if (!isActive) return@launch
            // Reached only if no cancel arrived during the final delay, which the isActive check
            // just above guards.
            executeEmergencyDispatch(context)
        }
    }

    /**
     * Cancels the active panic countdown or triggered state manually.
     */
    fun cancelPanic(context: Context, reason: String = "cancelled_by_user") {
        // Unlike resetState, this also stops vibration and records the reason. It works from any
        // state including Triggered, and when already Idle it simply republishes Idle.
        Log.i(TAG, "Cancelling panic alert (reason: $reason)")
        countdownJob?.cancel()
        countdownJob = null
        stopVibration(context)
        _panicState.value = PanicState.Idle
        LocationService.onPanicStateChanged(context, PanicState.Idle)
        AppDiagnostics.record("panic_cancelled", mapOf("reason" to reason))
    }

    /**
     * Resets completely back to Idle.
     */
    fun resetState(context: Context) {
        // Same job cancellation and Idle publication as cancelPanic, but without stopping
        // vibration or recording a diagnostics event.
        countdownJob?.cancel()
        countdownJob = null
        _panicState.value = PanicState.Idle
        LocationService.onPanicStateChanged(context, PanicState.Idle)
    }

    /**
     * Executes emergency dispatch with all emergency components:
     * 1. Immediate location update.
     * 2. Automatic background emergency SMS to emergency number.
     * 3. WhatsApp API direct chat window with emergency text.
     */
    private fun executeEmergencyDispatch(context: Context) {
        Log.e(TAG, "EMERGENCY PANIC DISPATCHED!")
        // Cleared because the countdown coroutine that made this call is finishing, so later
        // cancels find no running job to stop.
        countdownJob = null
        val triggerTimestamp = System.currentTimeMillis()
        // Triggered carries the dispatch time in epoch milliseconds; details is left at its
        // default.
        _panicState.value = PanicState.Triggered(triggerTimestamp)
        vibrateEmergencyPattern(context)
        LocationService.onPanicStateChanged(context, _panicState.value)

        // 1. Force an immediate emergency location update
        LocationService.dispatchImmediateEmergencyLocation(context)

        // 2. Dispatch Emergency SMS automatically in background
        sendEmergencySms(context)

        // Runs after the SMS step; each step catches its own exceptions, so a failure in one does
        // not stop the other or the diagnostics record below.
        dispatchWhatsAppAlert(context)
        AppDiagnostics.record("panic_dispatched", mapOf("timestamp" to triggerTimestamp))
    }

    /**
     * Automatically sends an emergency SMS with the custom message and real-time tracker link in the background.
     */
    fun sendEmergencySms(context: Context) {
        // Failures, including a null SmsManager on API 31+, are caught and recorded here instead
        // of reaching the countdown coroutine.
        try {
            val tinyDB = TinyDB(context)
            // The SMS recipient comes from the same stored key the WhatsApp path reads.
            val rawPhone = tinyDB.getString("emergency_whatsapp_phone", "").trim()
            
            // SMS Manager needs a clean phone string containing only digits and '+'
            val phone = rawPhone.replace(Regex("[^0-9+]"), "")
            // Cleaning keeps only digits and plus signs, so "+12 (34) 56-78" becomes "+12345678";
            // a value with no digits or plus ends up empty and the SMS is skipped.
            if (phone.isEmpty()) {
                Log.w(TAG, "No emergency phone number configured for SMS dispatch")
                AppDiagnostics.record("panic_sms_skipped", mapOf("reason" to "no_phone_configured"))
                return
            }

            // Check if we have SEND_SMS permission before sending
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.SEND_SMS) == PackageManager.PERMISSION_GRANTED) {
                // The tracking link uses the live share hash from LocationService if present, then
                // the stored share_hash, then the email passed through EasyAES.encrypt, and
                // finally the bare tracker address.
                val email = tinyDB.getString("email", "")
                val dynamicHash = LocationService.currentShareHash.value
                val shareHash = if (dynamicHash.isNotEmpty()) dynamicHash else tinyDB.getString("share_hash", "")
                
                val baseTrackerUrl = "https://tracker-host.example/tracker/"
                val trackingUrl = if (shareHash.isNotEmpty()) {
                    "${baseTrackerUrl}?ID=$shareHash"
                } else if (email.isNotEmpty()) {
                    "${baseTrackerUrl}?user=${EasyAES.encrypt(email)}"
                } else {
                    baseTrackerUrl
                }

                val info = LocationService.latestTrackingInfo.value
                // Without tracking info, a fixed placeholder text replaces the coordinates.
                val coordinatesStr = if (info != null) {
                    // Locale.US keeps a dot as the decimal separator whatever the device locale,
                    // and five decimals turn -23.5 into -23.50000.
                    val lat = String.format(Locale.US, "%.5f", info.latitude)
                    val lon = String.format(Locale.US, "%.5f", info.longitude)
                    "$lat, $lon"
                } else {
                    "Sinal GPS Ativo"
                }

                // A custom message that is blank after trimming falls back to the built-in
                // wording; the location and link lines are added either way.
                val customMsg = tinyDB.getString("emergency_custom_message", "").trim()
                val messageText = if (customMsg.isNotEmpty()) {
                    "🚨 ALERTA DE PÂNICO: $customMsg\nLoc: $coordinatesStr\nRastreamento em tempo real: $trackingUrl"
                } else {
                    "🚨 ALERTA DE PÂNICO! Preciso de socorro urgente.\nLoc: $coordinatesStr\nAcompanhe em tempo real: $trackingUrl"
                }

                // In Android 12+, must use context.getSystemService(SmsManager::class.java)
                val smsManager = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    // On API 31+ the manager comes from getSystemService, and a null result throws
                    // at !! and lands in the catch below.
                    context.getSystemService(SmsManager::class.java)!!
                } else {
                    @Suppress("DEPRECATION")
                    SmsManager.getDefault()
                }

                // divideMessage splits text longer than one SMS; accented letters and emoji force
                // a Unicode encoding with a shorter per-part limit.
                val parts = smsManager.divideMessage(messageText)
                if (parts.size > 1) {
                    // No sent or delivery intents are passed, so whether the message went out is
                    // not observed here.
                    smsManager.sendMultipartTextMessage(phone, null, parts, null, null)
                } else {
                    smsManager.sendTextMessage(phone, null, messageText, null, null)
                }
                Log.i(TAG, "Emergency SMS dispatched automatically to $phone")
                // Only the number's length goes to diagnostics, not the number itself.
                AppDiagnostics.record("panic_sms_sent", mapOf("phone_len" to phone.length))
            } else {
                Log.e(TAG, "SEND_SMS permission not granted. Background SMS cannot be sent.")
                AppDiagnostics.record("panic_sms_missing_permission")
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error sending automatic emergency SMS: ${e.message}", e)
            AppDiagnostics.record("panic_sms_error", error = e)
        }
    }

    /**
     * Directly fires an intent to open WhatsApp chat with the emergency number.
     * Constructs the message with the live location coordinates and live tracking URL.
     */
    fun dispatchWhatsAppAlert(context: Context) {
        try {
            val tinyDB = TinyDB(context)
            // Uses the same phone key and tracking-link choice as the SMS path, but the
            // coordinates get Lat/Lon labels and the wording differs.
            val rawPhone = tinyDB.getString("emergency_whatsapp_phone", "").trim()
            
            // Generate Cloud Tracking Link
            val email = tinyDB.getString("email", "")
            val dynamicHash = LocationService.currentShareHash.value
            val shareHash = if (dynamicHash.isNotEmpty()) dynamicHash else tinyDB.getString("share_hash", "")
            
            val baseTrackerUrl = "https://tracker-host.example/tracker/"
            val trackingUrl = if (shareHash.isNotEmpty()) {
                "${baseTrackerUrl}?ID=$shareHash"
            } else if (email.isNotEmpty()) {
                "${baseTrackerUrl}?user=${EasyAES.encrypt(email)}"
            } else {
                baseTrackerUrl
            }

            val info = LocationService.latestTrackingInfo.value
            val coordinatesStr = if (info != null) {
                val lat = String.format(Locale.US, "%.5f", info.latitude)
                val lon = String.format(Locale.US, "%.5f", info.longitude)
                "Lat: $lat, Lon: $lon"
            } else {
                "Sinal GPS em transmissão contínua"
            }

            val customMsg = tinyDB.getString("emergency_custom_message", "").trim()
            val messageText = if (customMsg.isNotEmpty()) {
                "🚨 $customMsg\n\n📍 Minha localização: $coordinatesStr\n🔗 Acompanhe em tempo real: $trackingUrl"
            } else {
                "🚨 ALERTA DE EMERGÊNCIA! Preciso de ajuda imediata.\n\n📍 Minha localização atual: $coordinatesStr\n🔗 Acompanhe meu trajeto em tempo real: $trackingUrl"
            }

            // Keep digits only for the WhatsApp phone parameter
            val phoneDigitsOnly = rawPhone.replace(Regex("[^0-9]"), "")
            
            // WhatsApp API Universal URL
            val encodedText = Uri.encode(messageText)
            // The phone parameter keeps digits only, so "+12 (34) 56" becomes "123456"; with no
            // digits the link opens without a preset recipient. Uri.encode percent-encodes the
            // text so line breaks and emoji survive in the query.
            val whatsappUrl = if (phoneDigitsOnly.isNotEmpty()) {
                "https://api.whatsapp.com/send?phone=$phoneDigitsOnly&text=$encodedText"
            } else {
                "https://api.whatsapp.com/send?text=$encodedText"
            }

            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(whatsappUrl))
            // Starting an activity from a context that is not an Activity requires NEW_TASK.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            context.startActivity(intent)
            AppDiagnostics.record("panic_whatsapp_opened", mapOf("has_phone" to phoneDigitsOnly.isNotEmpty()))
        } catch (e: Exception) {
            // If opening the link throws, for example when no app handles it, a plain-text share
            // chooser is offered instead, carrying only a short fixed alert without the location
            // or link.
            Log.w(TAG, "WhatsApp direct open failed, falling back to chooser: ${e.message}")
            try {
                val shareIntent = Intent(Intent.ACTION_SEND)
                shareIntent.type = "text/plain"
                shareIntent.putExtra(Intent.EXTRA_TEXT, "🚨 ALERTA DE EMERGÊNCIA! Preciso de ajuda urgente.")
                shareIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                val chooser = Intent.createChooser(shareIntent, "Enviar Alerta de Pânico")
                // The chooser intent is the one actually started from this context, so it needs
                // its own NEW_TASK flag.
                chooser.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                context.startActivity(chooser)
            } catch (e2: Exception) {
                // If the fallback fails as well, the failure is only logged and nothing else is
                // attempted.
                Log.e(TAG, "Failed to launch emergency share chooser: ${e2.message}")
            }
        }
    }

    /**
     * Gets the default vibrator from VibratorManager on API 31+ or the legacy service before that;
     * any lookup failure yields null, so callers skip vibrating.
     */
    private fun getVibrator(context: Context): Vibrator? {
        return try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                val vibratorManager = context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as? VibratorManager
                vibratorManager?.defaultVibrator
            } else {
                @Suppress("DEPRECATION")
                context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
            }
        } catch (e: Exception) {
            null
        }
    }

    /**
     * One-shot pulse of durationMs at default amplitude: 400 ms on the first countdown tick and
     * 200 ms on the rest.
     */
    private fun vibratePulse(context: Context, durationMs: Long) {
        try {
            val vibrator = getVibrator(context) ?: return
            if (!vibrator.hasVibrator()) return
            
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrator.vibrate(VibrationEffect.createOneShot(durationMs, VibrationEffect.DEFAULT_AMPLITUDE))
            } else {
                @Suppress("DEPRECATION")
                vibrator.vibrate(durationMs)
            }
        } catch (e: Exception) {
            Log.w(TAG, "Vibration failed: ${e.message}")
        }
    }

    private fun vibrateEmergencyPattern(context: Context) {
        try {
            val vibrator = getVibrator(context) ?: return
            if (!vibrator.hasVibrator()) return
            
            // Waveform timings alternate off and on, starting with an off delay: 0 wait, 300 on,
            // 150 off, 300 on, 150 off, 600 on, about 1.5 s in all. Repeat index -1 plays it once.
            val pattern = longArrayOf(0, 300, 150, 300, 150, 600)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val effect = VibrationEffect.createWaveform(pattern, -1)
                vibrator.vibrate(effect)
            } else {
                @Suppress("DEPRECATION")
                vibrator.vibrate(pattern, -1)
            }
        } catch (e: Exception) {
            Log.w(TAG, "Emergency vibration failed: ${e.message}")
        }
    }

    /**
     * Cancels any pulse or waveform still running, such as the countdown pulse when cancelPanic is
     * called.
     */
    private fun stopVibration(context: Context) {
        try {
            val vibrator = getVibrator(context) ?: return
            vibrator.cancel()
        } catch (e: Exception) {
            Log.w(TAG, "Stop vibration failed: ${e.message}")
        }
    }
}
