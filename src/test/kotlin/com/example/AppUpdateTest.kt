/*
 * Tests the in-app update flow against a tracker stub process that serves APK and notes files from
 * a temporary directory shared by the whole class. `serve` drops a version's APK and text file
 * into that directory, and `checkForUpdates` turns what the stub lists into an `UpdateStatus` on
 * `AppUpdateManager.status`. The first test drives the manager directly, covering error,
 * up-to-date, available and dismissed states. The second drives the same manager through the
 * dialog in `MainActivity`, from retry through download and the unknown-sources settings screen to
 * the install intent.
 */
package com.example

import android.app.Application
import android.content.Intent
import android.provider.Settings
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The fixed screen size and density give the Compose dialog a stable layout, so its buttons can be
 * found by text.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h800dp-xhdpi")
class AppUpdateTest {
    /**
     * The stub is started once for the class and stopped after it, so every test must clear
     * `apkDir` itself.
     */
    companion object {
        private val apkDir: File = Files.createTempDirectory("apk").toFile()
        private lateinit var stub: Process
        private lateinit var stubUrl: String

        @BeforeClass @JvmStatic
        fun startStub() {
            // `startTrackerStub` returns the stub process paired with its base URL, and here it is
            // given `apkDir` as the folder it serves.
            startTrackerStub(apkDir).let { stub = it.first; stubUrl = it.second }
        }

        @AfterClass @JvmStatic
        fun stopStub() = stub.destroy()
    }

    @get:Rule
    val compose = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Before
    fun setUp() {
        // Removes files served by an earlier test, so each test starts with no version available.
        apkDir.listFiles()!!.forEach { it.delete() }
        TinyDB(app).putString("ServerURL", stubUrl)
        // `AppUpdateManager` is an object whose dismissed flag outlives a single test, so it must
        // be cleared each time.
        AppUpdateManager.resetDismissed()
        forgetFileProviderPaths()
    }

    /**
     * For version code 9, this writes `9_1.9.apk` and `9_1.9.txt`: the code is also used as the
     * minor part of the version name.
     */
    private fun serve(versionCode: Int, apk: ByteArray = ByteArray(1)) {
        File(apkDir, "${versionCode}_1.$versionCode.apk").writeBytes(apk)
        File(apkDir, "${versionCode}_1.$versionCode.txt").writeText("Correções")
    }

    @Test
    fun checkComparesTheServedVersionWithTheInstalledOne() = runBlocking {
        // With nothing served, even a forced check ends in `Error`.
        AppUpdateManager.checkForUpdates(app, true)
        assertTrue(AppUpdateManager.status.value is UpdateStatus.Error)
        serve(8)
        AppUpdateManager.checkForUpdates(app, true)
        // Serving version 8 is reported as up to date, while serving 9 is reported as an update,
        // so the installed build lies between the two.
        assertEquals(UpdateStatus.UpToDate, AppUpdateManager.status.value)
        serve(9)
        AppUpdateManager.checkForUpdates(app, false)
        val info = (AppUpdateManager.status.value as UpdateStatus.UpdateAvailable).info
        // The download URL is built from the stub URL plus `/android/apk/` and the file name. The
        // notes are the text file's contents.
        assertEquals(UpdateInfo(9, "1.9", "$stubUrl/android/apk/9_1.9.apk", "Correções"), info)

        // A dismissed prompt is not checked again unless forced.
        apkDir.listFiles()!!.forEach { it.delete() }
        AppUpdateManager.dismiss()
        AppUpdateManager.checkForUpdates(app, false)
        // After `dismiss`, an unforced check leaves the old `UpdateAvailable` status in place even
        // though the files are gone, so no new result replaces it.
        assertEquals(UpdateStatus.UpdateAvailable(info), AppUpdateManager.status.value)
        AppUpdateManager.checkForUpdates(app, true)
        // A forced check ignores the dismissal, reaches the now empty stub, and fails.
        assertTrue(AppUpdateManager.status.value is UpdateStatus.Error)
    }

    @Test
    fun dialogRetriesDownloadsAndInstallsTheUpdate() {
        TinyDB(app).putBoolean("terms_accepted", true)
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        // With nothing served at launch, the automatic check fails, and that failure is what shows
        // the retry button.
        waitUntil { AppUpdateManager.status.value is UpdateStatus.Error }
        // The bytes follow a repeating non-uniform pattern, so `assertArrayEquals` catches a
        // truncated or reordered download as well as a wrong length.
        val apk = ByteArray(300_000) { it.toByte() }
        serve(9, apk)
        compose.onNodeWithText("Repetir").performClick()
        waitUntil { AppUpdateManager.status.value is UpdateStatus.UpdateAvailable }

        compose.onNodeWithText("Versão 1.9").assertExists()
        compose.onNodeWithText("Atualizar Agora").performClick()
        waitUntil { AppUpdateManager.status.value is UpdateStatus.ReadyToInstall }
        assertArrayEquals(apk, (AppUpdateManager.status.value as UpdateStatus.ReadyToInstall).apkFile.readBytes())
        // Drains activities started so far, so the later peeks only see the intents fired by the
        // button presses.
        generateSequence { shadowOf(app).nextStartedActivity }.toList()

        compose.onNodeWithText("Autorizar nas Configurações").performClick()
        waitUntil { shadowOf(app).peekNextStartedActivity() != null }
        val settings = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
        assertEquals("package:com.example", settings.dataString)

        // Grants the install permission and then replays the resume step, so the dialog can move
        // on to the install button.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        scenario.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
        compose.onNodeWithText("Instalar Atualização").performClick()
        waitUntil { shadowOf(app).peekNextStartedActivity() != null }
        val install = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        // The APK is exposed through the app's file provider under `cache/updates` as
        // `celltracker-<versionCode>.apk`, and read permission is granted on the intent.
        assertEquals("content://com.example.fileprovider/cache/updates/celltracker-9.apk", install.dataString)
        assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }
}
