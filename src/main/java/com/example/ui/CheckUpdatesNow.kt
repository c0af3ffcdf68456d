/*
 * Forces an immediate update check on demand, and updateOrInstall falls back to it when nothing is
 * pending.
 */
package com.example.ui

import android.content.Context
import com.example.AppUpdateManager

/** Manual update re-check, forced. */
suspend fun checkUpdatesNow(context: Context) {
    AppUpdateManager.checkForUpdates(context, true)
}
