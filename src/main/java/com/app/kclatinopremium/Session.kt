/*
 * Stores login, device and preference values in the private "kc_session" preferences, one key per
 * property. Getters fall back to empty, zero or fixed boolean defaults; setters write
 * asynchronously through apply().
 */
package com.app.kclatinopremium

import android.content.Context
import java.util.UUID

/** Persists the device id and login session across launches. */
class Session(ctx: Context) {
    /**
     * Every property reads and writes this single preferences file.
     */
    private val sp = ctx.getSharedPreferences("kc_session", Context.MODE_PRIVATE)

    /** Stable per-device id, generated once and then kept. */
    val deviceId: String
        get() {
            // A blank stored id counts as missing, so a new one is made.
            sp.getString("device_id", null)?.let { if (it.isNotBlank()) return it }
            // Keeps the first 12 hex characters of a dash-free random UUID.
            val id = UUID.randomUUID().toString().replace("-", "").take(12)
            sp.edit().putString("device_id", id).apply()
            return id
        }

    /**
     * An empty string means no token, which loggedIn treats as logged out.
     */
    var token: String
        get() = sp.getString("token", "") ?: ""
        set(v) { sp.edit().putString("token", v).apply() }

    var userName: String
        get() = sp.getString("user", "") ?: ""
        set(v) { sp.edit().putString("user", v).apply() }

    var expires: String
        get() = sp.getString("expires", "") ?: ""
        set(v) { sp.edit().putString("expires", v).apply() }

    /** Haptic feedback: default ON. */
    var haptic: Boolean
        get() = sp.getBoolean("haptic", true)
        set(v) { sp.edit().putBoolean("haptic", v).apply() }

    /** Wi-Fi alert: default OFF. */
    var wifiAlert: Boolean
        get() = sp.getBoolean("wifi_alert", false)
        set(v) { sp.edit().putBoolean("wifi_alert", v).apply() }

    /** Last-watched live channel. */
    var lastLive: Int
        get() = sp.getInt("last_live", 0)
        set(v) { sp.edit().putInt("last_live", v).apply() }

    val loggedIn: Boolean get() = token.isNotBlank()

    fun clear() {
        // Removes only login values; device id, haptic, Wi-Fi alert and last channel survive.
        sp.edit().remove("token").remove("user").remove("expires").apply()
    }
}
