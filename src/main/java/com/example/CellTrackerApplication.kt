/*
 * Initializes AppDiagnostics once per process, before any activity, service or receiver is
 * created.
 */
package com.example

import android.app.Application

class CellTrackerApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        AppDiagnostics.initialize(this)
    }
}
