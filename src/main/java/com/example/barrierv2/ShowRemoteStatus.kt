/*
 * Fills a status view from the remote unit's response, formatting it only when the request
 * succeeded and the body parses as JSON.
 */
package com.example.barrierv2

import android.widget.TextView
import org.json.JSONObject

fun showRemoteStatus(statusView: TextView, ok: Boolean, text: String) {
    statusView.text = if (ok) {
        try {
            val o = JSONObject(text)
            val currSsid = o.optString("current_ssid")
            val currLogin = o.optString("current_login")
            // USB power is shown in place of the voltage; otherwise the voltage gets two decimals,
            // so 3.7 becomes 3.70, with the default locale's separator.
            val power = if (o.optBoolean("usb_power")) "USB (зарядка)" else String.format("%.2f В", o.optDouble("battery_v"))
            "✅ Пульт на связи\n\nТекущая точка Wi-Fi: $currSsid\nЛогин пульта: $currLogin\nПитание: $power"
        } catch (e: Exception) {
            // Unparsable bodies are shown raw.
            text
        }
    } else {
        text
    }
}
