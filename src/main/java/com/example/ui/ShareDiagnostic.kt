/*
 * Exports a diagnostic file and offers it through the system share chooser, toggling a Compose
 * state flag so the UI can show progress meanwhile.
 */
package com.example.ui

import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.example.AppDiagnostics
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Exports the diagnostic file (off main thread) and opens the share sheet. */
suspend fun shareDiagnostic(context: Context, exporting: MutableState<Boolean>) {
    // Set before any work, so the flag covers the whole export and launch.
    exporting.value = true
    try {
        // Only the file export moves to the IO dispatcher, while the chooser and toast run in the
        // caller's context.
        val file = withContext(Dispatchers.IO) { AppDiagnostics.exportFile() }
        val intent = AppDiagnostics.shareIntent(file)
        context.startActivity(Intent.createChooser(intent, "Compartilhar diagnóstico"))
    } catch (_: Exception) {
        // A failure in exporting, building the intent or launching the chooser ends here with a
        // message.
        Toast.makeText(context, "Não foi possível compartilhar o diagnóstico.", Toast.LENGTH_LONG).show()
    } finally {
        // Cleared whether the share succeeds, fails or is cancelled, so the flag does not stay on.
        exporting.value = false
    }
}
