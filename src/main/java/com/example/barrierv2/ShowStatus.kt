/*
 * Turns a status response into the name and access text on screen and caches those values through
 * Session; a 401 failure logs out and returns to the login screen.
 */
package com.example.barrierv2

internal fun MainActivity.showStatus(r: Api.R) {
    if (r.ok) {
        val fullName = r.obj.optString("full_name")
        val paidUntil = r.obj.optString("paid_until", "—")
        val activeNow = r.obj.optBoolean("active_now")
        val accessMode = r.obj.optString("access_mode", "subscription")
        val passesLeft = r.obj.optInt("passes_left", 0)
        // Total is raised to at least passesLeft, so left 5 with total 3 shows "5 из 5".
        val passesTotal = maxOf(r.obj.optInt("passes_total", 0), passesLeft)
        val daysLeft = getDaysLeft(paidUntil)

        nameView.text = fullName
        Session.saveLastStatus(this, paidUntil, activeNow, accessMode, passesLeft)

        val statusSb = StringBuilder()
        if (activeNow) {
            statusSb.append("✅ Доступ активен\n")
        } else {
            statusSb.append("❌ Доступ не активен / истёк\n")
        }

        // Any mode other than "passes" shows the paid-until date instead.
        if (accessMode == "passes") {
            statusSb.append("🎟 Режим: Проезды (").append(passesLeft).append(" из ").append(passesTotal).append(")")
        } else {
            statusSb.append("📅 Оплачено до: ").append(paidUntil)
            // Remaining days appear only when access is active and getDaysLeft is not negative.
            if (activeNow && daysLeft >= 0) statusSb.append(" (осталось ").append(daysLeft).append(" дн.)")
        }

        statusView.text = statusSb.toString()
        outputView.text = "Статус актуален"
    } else {
        outputView.text = r.error()
        if (r.code == 401) {
            Session.logout(this)
            showLogin()
        }
    }
}
