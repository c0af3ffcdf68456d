/*
 * Entry activity that configures the osmdroid map library, asks for missing runtime permissions
 * and then shows the Compose UI from mainActivityContent. onCreate runs these steps in order.
 * requestPermissionsIfNeeded hands any missing permissions to permissionLauncher, whose callback
 * reports the outcome to diagnostics and to the user with a toast.
 */
package com.example

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import java.io.File
import org.osmdroid.config.Configuration

class MainActivity : ComponentActivity() {

    /**
     * Created as a field initializer because result launchers must be registered before the
     * activity is started; it is launched later from onCreate.
     */
    private val permissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { permissions ->
        val fineLocationGranted = permissions[Manifest.permission.ACCESS_FINE_LOCATION] ?: false
        // A permission absent from the result map counts as not granted, and location is treated
        // as available if either fine or coarse was granted.
        val coarseLocationGranted = permissions[Manifest.permission.ACCESS_COARSE_LOCATION] ?: false
        AppDiagnostics.record(
            "permission_result",
            mapOf(
                "fine_location" to fineLocationGranted,
                "coarse_location" to coarseLocationGranted,
            ),
        )

        if (!fineLocationGranted && !coarseLocationGranted) {
            Log.e("MainActivity", "Location permissions denied!")
            Toast.makeText(this, "Permissões de GPS negadas. O aplicativo requer localização para funcionar.", Toast.LENGTH_LONG).show()
        } else {
            Log.d("MainActivity", "Location permissions granted!")
            Toast.makeText(this, "Permissão de localização concedida!", Toast.LENGTH_SHORT).show()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AppDiagnostics.record("activity_opened")
        AppDiagnostics.maybeUpload()

        // Configure osmdroid
        try {
            val prefs = getSharedPreferences("osmdroid", Context.MODE_PRIVATE)
            val config = Configuration.getInstance()
            // Stored settings are loaded first; the user agent and cache paths are then set and
            // written back, so these values override what was saved.
            config.load(this, prefs)
            config.userAgentValue = "$packageName/1.0 (CellTracker; Android)"
            // Tiles live under the app cache directory, which needs no storage permission.
            val basePath = File(cacheDir, "osmdroid")
            config.osmdroidBasePath = basePath
            config.osmdroidTileCache = File(basePath, "tiles")
            config.save(this, prefs)
        } catch (e: Exception) {
            // A configuration failure is only logged, so the activity still goes on to build its
            // UI.
            Log.e("MainActivity", "Error configuring osmdroid", e)
        }

        enableEdgeToEdge()

        // The permission dialog is asynchronous, so content is set right away without waiting for
        // the result.
        requestPermissionsIfNeeded()

        setContent {
            mainActivityContent()
        }
    }

    private fun requestPermissionsIfNeeded() {
        val requiredPermissions = mutableListOf<String>()

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            requiredPermissions.add(Manifest.permission.ACCESS_FINE_LOCATION)
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            requiredPermissions.add(Manifest.permission.ACCESS_COARSE_LOCATION)
        }
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so older devices skip it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                requiredPermissions.add(Manifest.permission.POST_NOTIFICATIONS)
            }
        }
        // GET_ACCOUNTS is asked for only below API 26.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED) {
                requiredPermissions.add(Manifest.permission.GET_ACCOUNTS)
            }
        }

        // When everything is already granted, nothing is launched, so neither the callback nor a
        // toast runs.
        if (requiredPermissions.isNotEmpty()) {
            permissionLauncher.launch(requiredPermissions.toTypedArray())
        }
    }
}
