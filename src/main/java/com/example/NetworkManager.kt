/*
 * Inspects the current network and chooses the HTTP and MQTT server addresses the app will use.
 * The transport checks and the SSID lookup feed selectServer. It takes a fixed pair for two known
 * Wi-Fi networks and otherwise falls back to saved or default values. It then stores the result
 * and the device's IPv4 address in TinyDB.
 */
package com.example

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import java.net.Inet4Address
import java.net.NetworkInterface
import java.util.Collections

object NetworkManager {
    fun isWifiConnected(context: Context): Boolean {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Only the active network is examined; with no active network or no capabilities the
        // answer is false.
        val network = connectivityManager.activeNetwork ?: return false
        val capabilities = connectivityManager.getNetworkCapabilities(network) ?: return false
        return capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
    }

    fun isMobileConnected(context: Context): Boolean {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = connectivityManager.activeNetwork ?: return false
        val capabilities = connectivityManager.getNetworkCapabilities(network) ?: return false
        return capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
    }

    fun getWifiSSID(context: Context): String {
        return try {
            val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
            val wifiInfo: WifiInfo? = wifiManager.connectionInfo
            if (wifiInfo != null) {
                var ssid = wifiInfo.ssid
                // Android wraps SSIDs that decode as UTF-8 in double quotes; stripping them lets
                // keyword matching see the bare name, so a quoted HomeNet becomes HomeNet.
                if (ssid.startsWith("\"") && ssid.endsWith("\"")) {
                    ssid = ssid.substring(1, ssid.length - 1)
                }
                ssid
            } else {
                "<unknown SSID>"
            }
        } catch (e: Exception) {
            e.printStackTrace()
            "<unknown SSID>"
        }
    }

    fun getLocalIpAddress(): String {
        try {
            // Returns the first non-loopback IPv4 address in interface order and skips IPv6. With
            // none found or on error, the loopback address is returned.
            for (intf in Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (addr in Collections.list(intf.inetAddresses)) {
                    if (!addr.isLoopbackAddress && addr is Inet4Address) {
                        return addr.hostAddress ?: ""
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return "127.0.0.1"
    }

    fun selectServer(context: Context, tinyDB: TinyDB) {
        // Off Wi-Fi the SSID is empty, so no keyword matches and the saved-value branch runs.
        val ssid = if (isWifiConnected(context)) {
            getWifiSSID(context)
        } else {
            ""
        }

        val serverURL: String
        val mqttServer: String

        // Matching is case-insensitive and checked in order, so an SSID containing both keywords
        // takes the first branch.
        if (ssid.contains("Aradom", ignoreCase = true)) {
            serverURL = "https://tracker-server.example"
            mqttServer = "tcp://192.168.2.126:8810"
        } else if (ssid.contains("ESP", ignoreCase = true)) {
            serverURL = "http://192.168.4.2"
            mqttServer = "tcp://192.168.4.2:8810"
        } else {
            val savedServerURL = tinyDB.getString("ServerURL", "")
            // A blank saved URL, or one already pointing at the default host, becomes the default;
            // the MQTT value falls back only when blank.
            serverURL = if (savedServerURL.isBlank() || savedServerURL.contains("tracker-server.example")) "https://tracker-server.example" else savedServerURL
            
            val savedMqttServer = tinyDB.getString("MQTTServer", "")
            mqttServer = if (savedMqttServer.isBlank()) "tcp://mqtt-broker.example:8810" else savedMqttServer
        }

        // These writes always run, so on a known network any custom server saved earlier is
        // overwritten.
        tinyDB.putString("ServerURL", serverURL)
        tinyDB.putString("MQTTServer", mqttServer)
        tinyDB.putString("LocalIP", getLocalIpAddress())
    }
}
