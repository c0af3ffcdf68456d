/*
 * Tests `LocationService` end to end against a tracker stub process and, in one case, a local MQTT
 * broker. Each test sets the server URL and email in `TinyDB`, starts the service through a
 * Robolectric controller, and feeds it simulated GPS fixes. It then checks what reached the stub's
 * `gps.php` or the broker, and what the service published on its static flows. Other tests cover
 * the alarm-driven heartbeat, cleanup on destroy, and the emergency location path with and without
 * a running service.
 */
package com.example

import android.Manifest
import android.app.AlarmManager
import android.app.Application
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import androidx.test.core.app.ApplicationProvider
import java.net.URL
import java.util.concurrent.LinkedBlockingQueue
import org.eclipse.paho.client.mqttv3.MqttClient
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

@RunWith(RobolectricTestRunner::class)
class LocationServiceTest {
    /**
     * A single stub process is shared by all tests in the class. Records it stores persist across
     * tests, which is why `lastRecord` reads only the newest entry.
     */
    companion object {
        private lateinit var stub: Process
        private lateinit var stubUrl: String

        @BeforeClass @JvmStatic
        fun startStub() {
            startTrackerStub().let { stub = it.first; stubUrl = it.second }
        }

        @AfterClass @JvmStatic
        fun stopStub() = stub.destroy()
    }

    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val db = TinyDB(app)
    /**
     * This is null when no service is running, so that `tearDown` destroys only a service the test
     * left alive.
     */
    private var service: ServiceController<LocationService>? = null

    @Before
    fun setUp() {
        // `latestTrackingInfo` is static state, so a status from a previous test would otherwise
        // satisfy the `waitUntil` checks at once.
        LocationService.latestTrackingInfo.value = null
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // The fine location permission and an enabled GPS provider are needed before the service
        // is started, or simulated fixes would have no listener to reach.
        shadowOf(app.getSystemService(LocationManager::class.java)).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        db.putString("ServerURL", stubUrl)
        db.putString("email", "ana@example.com")
    }

    @After
    fun tearDown() {
        service?.destroy()
    }

    private fun startService() {
        // Runs `onCreate` and then `onStartCommand` with flags 0 and start id 1, as the system
        // would for a first start.
        service = Robolectric.buildService(LocationService::class.java, Intent(app, LocationService::class.java)).create().startCommand(0, 1)
    }

    private fun sendFix(latitude: Double, longitude: Double) {
        val location = Location(LocationManager.GPS_PROVIDER).apply {
            // The speed is in metres per second, and the timestamp is the current time.
            this.latitude = latitude; this.longitude = longitude; speed = 10f; time = System.currentTimeMillis()
        }
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(location)
    }

    private fun lastRecord(): JSONObject {
        // A GET on the stub's `gps.php` returns a JSON array of every stored record, and the last
        // element is the newest.
        val records = JSONArray(URL("$stubUrl/android/gps.php").readText())
        return records.getJSONObject(records.length() - 1)
    }

    @Test
    fun fixIsPostedAndItsConfirmationShown() {
        startService()
        assertTrue(LocationService.isTrackingActive().value)
        sendFix(-23.5, -46.6)
        waitUntil { LocationService.latestTrackingInfo.value?.status?.startsWith("OK: New record created") == true }
        val record = lastRecord()
        assertEquals("-23.5", record.getString("Latitude"))
        assertEquals("-46.6", record.getString("Longitude"))
        // A 10 m/s fix is stored as 36.0, which is the speed times 3.6.
        assertEquals("36.0", record.getString("Velocidade"))
        assertEquals("ana@example.com", record.getString("UID"))
        // The stored `share_hash` matches the hash the service published on `currentShareHash`.
        assertEquals(LocationService.currentShareHash.value, record.getString("share_hash"))
        assertTrue(record.getString("Date").matches(Regex("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d")))
        // An ordinary fix carries no `panic` field. Only the emergency path adds it.
        assertFalse(record.has("panic"))
        // Both readers of the share hash see the one the service made.
        assertEquals(db.getString("share_hash"), db.getString("current_share_hash"))
        assertEquals(LocationService.currentShareHash.value, db.getString("share_hash"))
    }

    @Test
    fun failedPostShowsTheError() {
        // Binding port 0 picks a free port, and the socket is closed at once, so the service posts
        // to a port with nothing listening.
        db.putString("ServerURL", "http://127.0.0.1:" + java.net.ServerSocket(0).use { it.localPort })
        startService()
        sendFix(1.0, 2.0)
        waitUntil { LocationService.latestTrackingInfo.value?.status?.startsWith("Erro: ") == true }
    }

    @Test
    fun connectionCheckEnablesMqttAndFixesReachTheBroker() {
        val (broker, brokerUrl) = startMosquitto()
        try {
            db.putString("MQTTServer", brokerUrl)
            db.putBoolean("MQTTEnabled", false)
            startService()
            // Starting the service queues a `BackgroundService` start. Robolectric does not run it
            // by itself, so the test builds and starts it from the captured intent.
            val check = shadowOf(app).nextStartedService
            assertEquals(BackgroundService::class.java.name, check.component?.className)
            Robolectric.buildService(BackgroundService::class.java, check).create().startCommand(0, 1)
            // The connection check is expected to turn on `MQTTEnabled`, which was set to false
            // above.
            waitUntil { db.getBoolean("MQTTEnabled") }

            val received = LinkedBlockingQueue<String>()
            val subscriber = MqttClient(brokerUrl, "test-subscriber", MemoryPersistence())
            subscriber.connect()
            // The `#` wildcard catches any topic under `celltracker/`. The message is queued as
            // the topic and payload joined by a space, which is why the JSON is taken after the
            // first space.
            subscriber.subscribe("celltracker/#") { topic, message -> received.add("$topic ${String(message.payload)}") }
            sendFix(-22.9, -43.2)
            waitUntil { received.isNotEmpty() }
            val message = received.poll()
            assertTrue(message.startsWith("celltracker/ana@example.com/location "))
            assertEquals(-22.9, JSONObject(message.substringAfter(' ')).getDouble("lat"), 1e-9)
            waitUntil { LocationService.latestTrackingInfo.value?.mqttStatus == "Publicado" }
            subscriber.disconnect()
        } finally {
            // The broker process is destroyed even when an assertion fails, so it does not outlive
            // the test.
            broker.destroy()
        }
    }

    @Test
    fun watchdogPingsTheServiceAndStopClearsStateAndAlarm() {
        startService()
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        assertNotNull(alarms.nextScheduledAlarm)
        // Clears services started during setup, so the next started service can only come from the
        // alarm receiver.
        shadowOf(app).clearStartedServices()

        AlarmReceiver().onReceive(app, Intent(app, AlarmReceiver::class.java))
        val ping = shadowOf(app).nextStartedService
        assertEquals(LocationService.ACTION_HEARTBEAT_PING, ping.action)
        // The ping is delivered to the running service as a second start command, with start id 2.
        service!!.withIntent(ping).startCommand(0, 2)
        assertTrue(AppDiagnostics.exportFile().readText().let { JSONObject(it).getJSONObject("markers").getLong("service_heartbeat_ms") > 0 })

        service!!.destroy()
        service = null
        assertFalse(LocationService.isTrackingActive().value)
        // The default of true means the assertion passes only if destroying the service stored
        // false.
        assertFalse(db.getBoolean("is_tracking_enabled", true))
        assertNull(alarms.nextScheduledAlarm)
        AlarmReceiver().onReceive(app, Intent(app, AlarmReceiver::class.java))
        // Once tracking is off, the receiver starts no service for the alarm.
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test
    fun immediateEmergencyLocationSendsTheLatestFixWhenTrackingElseAOneShot() {
        startService()
        sendFix(-3.7, -38.5)
        // Waits until a fix has been posted, so the service holds a latest location to send.
        waitUntil { LocationService.latestTrackingInfo.value?.status?.startsWith("OK") == true }
        LocationService.dispatchImmediateEmergencyLocation(app)
        waitUntil { lastRecord().optString("panic") == "1" }
        // While tracking is active, the emergency record reuses the latest simulated fix.
        assertEquals("-3.7", lastRecord().getString("Latitude"))

        service!!.destroy()
        service = null
        LocationService.dispatchImmediateEmergencyLocation(app)
        // With the service destroyed, the one-shot path posts a panic record, and the test expects
        // latitude 0.0 there, as no new fix is simulated.
        waitUntil { lastRecord().let { it.optString("panic") == "1" && it.getString("Latitude") == "0.0" } }
    }
}
