package com.example

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.core.content.FileProvider
import java.io.File
import java.net.ServerSocket
import org.robolectric.Shadows.shadowOf

/** Starts the tracker stand-in from stubs/ on a free port; returns the process and its base URL. */
fun startTrackerStub(apkDir: File? = null): Pair<Process, String> {
    val command = listOf(File(System.getProperty("java.home"), "bin/java").path, "stubs/TrackerStub.java", "0") +
        listOfNotNull(apkDir?.path)
    val process = ProcessBuilder(command).redirectErrorStream(true).start()
    val line = process.inputStream.bufferedReader().readLine() ?: error("TrackerStub did not start")
    return process to line.substringAfter("listening on ")
}

/** Starts Debian's mosquitto on a free port; returns the process and its tcp:// URL. */
fun startMosquitto(): Pair<Process, String> {
    val port = ServerSocket(0).use { it.localPort }
    val binary = listOf("/usr/sbin/mosquitto", "/usr/bin/mosquitto").first { File(it).exists() }
    val process = ProcessBuilder(binary, "-p", port.toString()).redirectErrorStream(true).start()
    waitUntil { runCatching { java.net.Socket("127.0.0.1", port).close() }.isSuccess }
    return process to "tcp://127.0.0.1:$port"
}

/** Runs the main looper and waits (10 s at most) until [condition] holds. */
fun waitUntil(timeoutMs: Long = 10_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        if (Looper.myLooper() == Looper.getMainLooper()) shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        check(System.currentTimeMillis() < end) { "condition not met in $timeoutMs ms" }
        Thread.sleep(50)
    }
}

/** FileProvider keeps each authority's paths statically: forget those of an earlier test's app. */
fun forgetFileProviderPaths() {
    (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
}

/** Draws the activity's window as the screen shows it. */
fun Activity.screenshot(): Bitmap {
    val view = window.decorView
    return Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
}
