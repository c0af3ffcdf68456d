/*
 * Persists diagnostics events as JSON in a SQLite table capped at maxEvents rows, and marks which
 * ones have been uploaded. append inserts one event and trims the oldest rows in the same
 * transaction. pending returns the oldest unuploaded payloads as a batch, and acknowledge marks
 * ids uploaded so later pending calls skip them. Public methods are synchronized on the store.
 */
package com.example

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

import org.json.JSONException
import org.json.JSONObject

import java.io.IOException

class DiagnosticsStore(context: Context, private val maxEvents: Int = 2_000) :
    SQLiteOpenHelper(context, "diagnostics.db", null, 1) {
    override fun onCreate(db: SQLiteDatabase) {
        // seq gives insertion order for trimming and reading, and UNIQUE on id makes a repeated
        // event id fail the insert.
        db.execSQL("CREATE TABLE events (seq INTEGER PRIMARY KEY AUTOINCREMENT, id TEXT UNIQUE NOT NULL, payload TEXT NOT NULL, uploaded INTEGER NOT NULL DEFAULT 0)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    @Synchronized @Throws(JSONException::class)
    fun append(event: JSONObject) {
        val db = writableDatabase
        db.beginTransaction()
        try {
            db.insertOrThrow("events", null, ContentValues().apply {
                put("id", event.getString("id")); put("payload", event.toString())
            })
            // Keeps the newest maxEvents rows by seq. With maxEvents 2000, the 2001st append
            // deletes the row with the smallest seq, whether or not it was uploaded.
            db.execSQL("DELETE FROM events WHERE seq NOT IN (SELECT seq FROM events ORDER BY seq DESC LIMIT ?)", arrayOf<Any>(maxEvents))
            db.setTransactionSuccessful()
        } finally { db.endTransaction() }
    }

    @Synchronized @Throws(IOException::class, JSONException::class)
    fun pending(limit: Int = 25): List<JSONObject> = read("uploaded = 0", limit)

    @Synchronized @Throws(IOException::class, JSONException::class)
    fun history(): List<JSONObject> = read(null, maxEvents)

    @Throws(IOException::class, JSONException::class)
    private fun read(selection: String?, limit: Int): List<JSONObject> {
        val events = mutableListOf<JSONObject>()
        readableDatabase.query("events", arrayOf("payload"), selection, null, null, null, "seq ASC", limit.toString()).use { cursor ->
            while (cursor.moveToNext()) events.add(JSONObject(cursor.getString(0)))
        }
        return events
    }

    @Synchronized
    fun acknowledge(ids: Collection<String>) {
        if (ids.isEmpty()) return
        val db = writableDatabase
        // Builds one ? placeholder per id, so three ids give id IN (?,?,?).
        db.update("events", ContentValues().apply { put("uploaded", 1) }, "id IN (${ids.joinToString(",") { "?" }})", ids.toTypedArray())
    }
}
