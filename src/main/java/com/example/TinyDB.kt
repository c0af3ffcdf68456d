/*
 * Wraps one private SharedPreferences file with typed getters and setters. Each setter opens its
 * own editor and commits with apply, which updates memory at once and writes to disk in the
 * background. Doubles and objects have no native slot: doubles are stored as their string form and
 * objects as JSON from Moshi, and both are read back through getString. Reads return the given
 * default, or null for objects, when a key is missing or its stored text cannot be parsed.
 */
package com.example

import android.content.Context
import android.content.SharedPreferences
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory

class TinyDB(context: Context) {
    private val preferences: SharedPreferences = context.getSharedPreferences("CellTrackerPrefs", Context.MODE_PRIVATE)
    /**
     * addLast puts the reflective Kotlin factory after Moshi's built-in adapters, so standard
     * types keep their own adapters.
     */
    private val moshi: Moshi = Moshi.Builder()
        .addLast(KotlinJsonAdapterFactory())
        .build()

    fun putString(key: String, value: String?) {
        preferences.edit().putString(key, value).apply()
    }

    fun getString(key: String, defaultValue: String = ""): String {
        return preferences.getString(key, defaultValue) ?: defaultValue
    }

    fun putBoolean(key: String, value: Boolean) {
        preferences.edit().putBoolean(key, value).apply()
    }

    fun getBoolean(key: String, defaultValue: Boolean = false): Boolean {
        return preferences.getBoolean(key, defaultValue)
    }

    fun putInt(key: String, value: Int) {
        preferences.edit().putInt(key, value).apply()
    }

    fun getInt(key: String, defaultValue: Int = 0): Int {
        return preferences.getInt(key, defaultValue)
    }

    fun putFloat(key: String, value: Float) {
        preferences.edit().putFloat(key, value).apply()
    }

    fun getFloat(key: String, defaultValue: Float = 0f): Float {
        return preferences.getFloat(key, defaultValue)
    }

    fun putLong(key: String, value: Long) {
        preferences.edit().putLong(key, value).apply()
    }

    fun getLong(key: String, defaultValue: Long = 0L): Long {
        return preferences.getLong(key, defaultValue)
    }

    fun putDouble(key: String, value: Double) {
        putString(key, value.toString())
    }

    fun getDouble(key: String, defaultValue: Double = 0.0): Double {
        val str = getString(key, "")
        if (str.isEmpty()) return defaultValue
        return str.toDoubleOrNull() ?: defaultValue
    }

    fun <T> putObject(key: String, obj: T, type: Class<T>) {
        try {
            val adapter = moshi.adapter(type)
            val json = adapter.toJson(obj)
            putString(key, json)
        } catch (e: Exception) {
            // On a serialization failure the exception is printed and the write is skipped,
            // leaving any earlier value under key in place.
            e.printStackTrace()
        }
    }

    fun <T> getObject(key: String, type: Class<T>): T? {
        val jsonStr = getString(key, "")
        if (jsonStr.isEmpty()) return null
        return try {
            val adapter = moshi.adapter(type)
            adapter.fromJson(jsonStr)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    fun remove(key: String) {
        preferences.edit().remove(key).apply()
    }

    fun clear() {
        preferences.edit().clear().apply()
    }
}
