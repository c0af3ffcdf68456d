package com.example.ui

import android.content.Context
import android.os.Build
import androidx.compose.runtime.State
import com.example.AppUpdateManager
import com.example.UpdateStatus

/**
 * The update action performed depending on the live [UpdateStatus]:
 * install a ready APK, download an available one, or re-check. Also resets the dismissed
 * prompt first, and the ready-to-install path is gated on the "Install unknown apps"
 * permission, opening its settings screen when it is missing.
 */
suspend fun updateOrInstall(context: Context, updateStatus: State<UpdateStatus>) {
    // Runs first on every branch, including the permission-settings detour.
    AppUpdateManager.resetDismissed()
    when (val status = updateStatus.value) {
        is UpdateStatus.ReadyToInstall -> {
            val apk = status.apkFile
            // Per-app install permission exists only from API 26; older devices install directly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                !AppUpdateManager.canRequestPackageInstalls(context)
            ) {
                // This does not install; the user must trigger this action again after granting.
                AppUpdateManager.openInstallPermissionSettings(context)
            } else {
                AppUpdateManager.installApk(context, apk)
            }
        }
        is UpdateStatus.UpdateAvailable -> downloadUpdate(context, status.info)
        else -> checkUpdatesNow(context)
    }
}
