/*
 * Starts the APK download for a known update, and updateOrInstall calls it when the status is
 * UpdateAvailable.
 */
package com.example.ui

import android.content.Context
import com.example.AppUpdateManager
import com.example.UpdateInfo

/** Downloads the update APK. */
suspend fun downloadUpdate(context: Context, info: UpdateInfo) {
    AppUpdateManager.downloadApk(context, info)
}
