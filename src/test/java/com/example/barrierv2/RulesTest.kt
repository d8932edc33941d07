/*
 * Checks two rules outside the UI flow: getDaysLeft's whole-day count and its -1 for unreadable or
 * invalid dates, and where Api.R.error takes its text (server field, connection failure or code
 * table).
 */
package com.example.barrierv2

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class RulesTest : AppTest() {

    @Test fun daysLeftCountsWholeDaysAndRejectsBadDates() {
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val f = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        assertEquals(0, a.getDaysLeft(f.format(Date())))
        // The target is 45 days ahead by clock time; rounding still gives 45 across a
        // daylight-saving change.
        assertEquals(45, a.getDaysLeft(f.format(Date(System.currentTimeMillis() + 45 * 86_400_000L))))
        assertEquals(-1, a.getDaysLeft("—"))
        assertEquals(-1, a.getDaysLeft("2026-13-40"))
    }

    @Test fun apiErrorsComeFromTheServerOrTheCode() {
        Session.setServer(app, server.url)
        val unauthorized = Api.get(app, "/api/user/status")
        assertEquals(401, unauthorized.code)
        // The server's own error text wins over the built-in 401 text.
        assertEquals("Нужна авторизация", unauthorized.error())
        // Port 1 on loopback is expected to refuse the connection, giving code 0.
        Session.setServer(app, "http://127.0.0.1:1")
        val offline = Api.get(app, "/api/user/status")
        assertEquals(0, offline.code)
        assertTrue(offline.error(), offline.error().startsWith("Нет связи с сервером"))
        assertEquals("Ошибка сервера (502)", Api.R(502, "<html>Bad gateway</html>").error())
    }
}
