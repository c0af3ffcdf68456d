package com.example

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules under the jobs: server choice, stored settings, the ciphers and the diagnostics store. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val db = TinyDB(app)

    data class Contact(val phone: String, val retries: Int = 3)

    @Test
    fun serverChoiceKeepsSavedServersAndFallsBackToTheDefaults() {
        db.putString("ServerURL", "http://tracker.local:8080")
        db.putString("MQTTServer", "")
        NetworkManager.selectServer(app, db)
        assertEquals("http://tracker.local:8080", db.getString("ServerURL"))
        assertEquals("tcp://mqtt-broker.example:8810", db.getString("MQTTServer"))

        db.putString("ServerURL", "http://old.tracker-server.example")
        NetworkManager.selectServer(app, db)
        assertEquals("https://tracker-server.example", db.getString("ServerURL"))
    }

    @Test
    fun tinyDbObjectsAndNumbersFallBackOnBadData() {
        db.putObject("contact", Contact("+55 11"), Contact::class.java)
        assertEquals(Contact("+55 11", 3), db.getObject("contact", Contact::class.java))
        db.putString("contact", "{not json")
        assertNull(db.getObject("contact", Contact::class.java))
        db.putString("ratio", "abc")
        assertEquals(1.5, db.getDouble("ratio", 1.5), 0.0)
        db.putDouble("ratio", 0.1 + 0.2)
        assertEquals(0.1 + 0.2, db.getDouble("ratio"), 0.0)
    }

    @Test
    fun ciphersRoundTripAndPassBadInputThrough() {
        val email = "ana@example.com"
        assertEquals(email, EasyAES.decrypt(EasyAES.encrypt(email)))
        assertEquals(email, MCrypt.decrypt(MCrypt.encrypt(email)))
        assertNotEquals(MCrypt.encrypt(email), MCrypt.encrypt(email))
        assertEquals("", EasyAES.encrypt(""))
        assertEquals("not-base64!", MCrypt.decrypt("not-base64!"))
    }

    @Test
    fun diagnosticsStoreKeepsTheNewestEventsAndAcknowledgesOnlySentOnes() {
        val store = DiagnosticsStore(app, maxEvents = 3)
        (1..5).forEach { store.append(JSONObject().put("id", "e$it")) }
        assertEquals(listOf("e3", "e4", "e5"), store.history().map { it.getString("id") })
        val accepted = AppDiagnostics.acceptedIds("""{"schema_version":1,"accepted_ids":["e3","e4","e4","x"]}""", setOf("e3", "e4"))
        assertEquals(setOf("e3", "e4"), accepted)
        assertEquals(emptySet<String>(), AppDiagnostics.acceptedIds("""{"schema_version":2,"accepted_ids":["e3"]}""", setOf("e3")))
        store.acknowledge(accepted)
        assertEquals(listOf("e5"), store.pending().map { it.getString("id") })
    }
}
