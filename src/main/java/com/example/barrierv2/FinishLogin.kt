/*
 * Handles a login response: on success it stores the token and name, shows the main screen and
 * refreshes status and widgets; otherwise it shows the error.
 */
package com.example.barrierv2

import org.json.JSONObject

internal fun MainActivity.finishLogin(r: Api.R) {
    if (r.ok) {
        Session.setToken(this, r.obj.optString("token"))
        val user: JSONObject? = r.obj.optJSONObject("user")
        // A missing user object stores an empty name.
        Session.setName(this, user?.optString("full_name") ?: "")
        toast("Вход выполнен")
        showMain()
        registerFcmToken()
        loadStatus()
        BarrierWidgetProvider.refreshAll(this)
    } else {
        outputView.text = r.error()
        toast(r.error())
    }
}
