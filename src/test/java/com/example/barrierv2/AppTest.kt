/*
 * Base for Robolectric tests: each test gets a fresh in-process BarrierServer on a random loopback
 * port, stopped afterwards. Helpers sign in through the real login form, wait by draining the main
 * looper, and find views by text or hint in an activity's or dialog's tree.
 */
package com.example.barrierv2

import android.app.Activity
import android.app.Dialog
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.example.barrierv2.stub.BarrierServer
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

// Starts the stand-in server for each test and drives the app's screens as a user would.
abstract class AppTest {
    lateinit var server: BarrierServer
    val app get() = RuntimeEnvironment.getApplication()

    @Before fun startServer() { server = BarrierServer() }
    @After fun stopServer() = server.stop()

    fun waitFor(what: String = "", cond: () -> Boolean) {
        // Polls up to 300 times with 20 ms sleeps, about 6 s, idling the main looper each round so
        // posted ui blocks run. Fails the test if the condition never holds.
        repeat(300) {
            shadowOf(Looper.getMainLooper()).idle()
            if (cond()) return
            Thread.sleep(20)
        }
        fail("timed out waiting for $what")
    }

    fun waitForToast(text: String) = waitFor(text) { ShadowToast.getTextOfLatestToast()?.toString() == text }

    fun signIn(login: String = "ivanov", password: String = "1111"): MainActivity {
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        a.type("Адрес сервера", server.url)
        a.type("Логин", login)
        a.type("Пароль", password)
        a.view("Войти").performClick()
        return a
    }

    fun signedIn(login: String = "ivanov", password: String = "1111") =
        signIn(login, password).also { a -> waitFor("status") { a.outputView.text == "Статус актуален" } }

    fun latestDialog(after: Dialog? = null): Dialog {
        // Passing the previous dialog skips it, so a reopened dialog counts only once a new one is
        // showing.
        waitFor("dialog") { ShadowDialog.getLatestDialog().let { it != null && it !== after && it.isShowing } }
        return ShadowDialog.getLatestDialog()
    }

    fun views(root: View): List<View> =
        listOf(root) + if (root is ViewGroup) (0 until root.childCount).flatMap { views(root.getChildAt(it)) } else emptyList()

    fun shown(root: View) = views(root).filterIsInstance<TextView>().joinToString("\n") { it.text }

    fun Activity.view(text: String, root: View = window.decorView) = views(root)
        .first { it is TextView && (it.text.toString() == text || it.hint?.toString() == text) } as TextView

    fun Activity.type(hint: String, text: String) = view(hint).setText(text)
}
