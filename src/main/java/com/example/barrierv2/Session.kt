/*
 * Reads and writes the token, display name, server address and last status in one private
 * SharedPreferences file. Each setter commits asynchronously with apply.
 */
package com.example.barrierv2

import android.content.Context

// The signed-in user's session and the server address, kept in SharedPreferences.
object Session {
    private fun prefs(ctx: Context) = ctx.getSharedPreferences("session", Context.MODE_PRIVATE)

    /**
     * token gives null when never set; name and server fall back to "".
     */
    fun token(ctx: Context): String? = prefs(ctx).getString("token", null)
    fun setToken(ctx: Context, token: String) = prefs(ctx).edit().putString("token", token).apply()
    fun name(ctx: Context): String = prefs(ctx).getString("name", "").orEmpty()
    fun setName(ctx: Context, name: String) = prefs(ctx).edit().putString("name", name).apply()
    fun server(ctx: Context): String = prefs(ctx).getString("server", "").orEmpty()
    fun setServer(ctx: Context, server: String) = prefs(ctx).edit().putString("server", server).apply()
    /**
     * Logout keeps the server address, so the login form opens with it filled in.
     */
    fun logout(ctx: Context) = prefs(ctx).edit().remove("token").remove("name").apply()

    fun saveLastStatus(ctx: Context, paidUntil: String, activeNow: Boolean, accessMode: String, passesLeft: Int) =
        prefs(ctx).edit().putString("paid_until", paidUntil).putBoolean("active_now", activeNow)
            .putString("access_mode", accessMode).putInt("passes_left", passesLeft).apply()
}
