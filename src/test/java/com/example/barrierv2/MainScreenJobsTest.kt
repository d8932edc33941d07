/*
 * Drives the main panel's buttons against the in-process server and checks both what the app shows
 * and what the server stored. The tests cover the camera screen, messages and read marks,
 * feedback, every update outcome and the remote dialog.
 */
package com.example.barrierv2

import android.app.AlertDialog
import android.content.DialogInterface.BUTTON_NEGATIVE
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Spinner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MainScreenJobsTest : AppTest() {

    /**
     * Waits for a dialog other than after, since the previous dialog object can still be the
     * latest one.
     */
    private fun MainActivity.dialogFrom(button: String, after: AlertDialog? = null): AlertDialog {
        view(button).performClick()
        return latestDialog(after) as AlertDialog
    }

    @Test fun camerasButtonLoadsTheWallWithTheToken() {
        val a = signedIn()
        a.view("📷 Камеры").performClick()
        // The recorded intent is replayed into a new CamerasActivity, because Robolectric does not
        // start activities by itself.
        val cams = Robolectric.buildActivity(CamerasActivity::class.java, shadowOf(a).nextStartedActivity).setup().get()
        val web = views(cams.window.decorView).filterIsInstance<WebView>().single()
        val shadow = shadowOf(web)
        // Index 0 means the WebView is drawn first, beneath its siblings.
        assertEquals("the spinner and error text lie over the page", 0, (web.parent as ViewGroup).indexOfChild(web))
        assertEquals(server.url + "/cameras.html", shadow.lastLoadedUrl)
        // The first page-finished event must inject the session token into localStorage; a second
        // one must evaluate script that calls ensureCams.
        shadow.webViewClient.onPageFinished(web, shadow.lastLoadedUrl)
        assertTrue(shadow.lastEvaluatedJavascript.startsWith("localStorage.setItem('barrier_token', \"${Session.token(a)}\")"))
        shadow.webViewClient.onPageFinished(web, shadow.lastLoadedUrl)
        assertTrue(shadow.lastEvaluatedJavascript.contains("ensureCams()"))
        assertEquals(2, Api.get(a, "/api/user/cameras").obj.getJSONArray("cameras").length())
        Session.logout(a)
        // After logout, a newly created camera screen finishes at once.
        assertTrue(Robolectric.buildActivity(CamerasActivity::class.java).setup().get().isFinishing)
    }

    @Test fun messagesAreShownAndMarkedRead() {
        val a = signedIn()
        val first = a.dialogFrom("✉️ Сообщения")
        val text = shadowOf(first).message.toString()
        assertTrue(text, text.contains("✉️ Объявление 1") && text.contains("✉️ Объявление 2"))
        // Opening the list marks both messages read on the server, so the next open shows the
        // empty-list text.
        waitFor("read marks") { server.accounts[0].read == setOf(1, 2) }
        assertEquals("Новых сообщений нет", shadowOf(a.dialogFrom("✉️ Сообщения", first)).message.toString())
    }

    @Test fun feedbackIsSentAndListedWithReplies() {
        val a = signedIn()
        val root = a.dialogFrom("💬 Обратная связь").window!!.decorView
        waitFor("list") { shown(root).contains("↩️ Заменили батарейку") }
        // Sending with an empty field must only toast, without posting.
        a.view("Отправить", root).performClick()
        waitForToast("Введите текст обращения")
        a.view("Опишите вопрос или проблему", root).setText("Шлагбаум скрипит")
        a.view("Отправить", root).performClick()
        waitForToast("Обращение отправлено!")
        waitFor("new item") { shown(root).contains("🗨 Шлагбаум скрипит") }
        // One seeded entry plus the new one.
        assertEquals(2, server.accounts[0].feedback.length())
    }

    private fun MainActivity.acceptUpdate() = dialogFrom("⬆️ Проверить обновление").getButton(BUTTON_POSITIVE).performClick()

    @Test fun updateWithTheSameSignatureStartsTheInstaller() {
        val a = signedIn()
        val pm = shadowOf(a.packageManager)
        // The installed package and the downloaded archive get the same signature, so the set
        // comparison passes.
        pm.getInternalMutablePackageInfo(a.packageName).signatures = arrayOf(Signature("c0ffee"))
        // This path must equal the cache file that downloadAndInstallApk writes.
        pm.setPackageArchiveInfo(File(a.cacheDir, "update.apk").path, PackageInfo().apply { signatures = arrayOf(Signature("c0ffee")) })
        server.apk = "apk".toByteArray()
        a.acceptUpdate()
        waitFor("installer") { shadowOf(a).peekNextStartedActivity()?.action == Intent.ACTION_VIEW }
        val install = shadowOf(a).nextStartedActivity
        assertEquals("content://com.example.barrierv2.provider/updates/update.apk", install.data.toString())
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals("apk", File(a.cacheDir, "update.apk").readText())
    }

    @Test fun updateBranches() {
        val a = signedIn()
        // Version 1 must read as not newer than the installed versionCode, and version 2 as newer.
        server.versionCode = 1
        a.view("⬆️ Проверить обновление").performClick()
        waitForToast("У вас установлена последняя версия")
        server.versionCode = 2
        a.acceptUpdate()
        // No archive signatures are registered in this test, so the download is rejected.
        waitForToast("Обновление отклонено: подпись APK не совпадает с установленной")
        // With no APK, the server answers 404 for the file.
        server.apk = null
        a.acceptUpdate()
        waitForToast("Ошибка скачивания: HTTP 404")
        assertNull(shadowOf(a).nextStartedActivity)
        // A stopped server turns the version check into a connection failure with code 0.
        server.stop()
        a.view("⬆️ Проверить обновление").performClick()
        waitFor("check error") { ShadowToast.getTextOfLatestToast().startsWith("Проверка обновлений: Нет связи с сервером") }
    }

    @Test fun remoteSettingsAreSavedThroughTheDialog() {
        val a = signedIn()
        var d = a.dialogFrom("📡 Пульт")
        waitFor("status") { shown(d.window!!.decorView).contains("Текущая точка Wi-Fi: Barrier-Home\nЛогин пульта: gate\n") }
        d.getButton(BUTTON_POSITIVE).performClick()
        waitForToast("Укажите сеть Wi-Fi 1 и логин 1")
        // Cancel and then Save apply the same edits. The login1 check at the start of each pass
        // proves that Cancel changed nothing on the server.
        for (button in listOf(BUTTON_NEGATIVE, BUTTON_POSITIVE)) {
            d = a.dialogFrom("📡 Пульт", d)
            assertEquals("gate", server.accounts[0].remote.getString("login1"))
            val root = d.window!!.decorView
            a.view("Wi-Fi 1: сеть", root).setText("Home-1")
            a.view("Wi-Fi 2: сеть", root).setText("Home-2")
            a.view("Логин 1", root).setText("gate2")
            views(root).filterIsInstance<Spinner>().single().setSelection(1)
            d.getButton(button).performClick()
        }
        waitForToast("Настройки пульта сохранены")
        // Spinner position 1 is stored as its label.
        assertEquals("Wi-Fi 2", server.accounts[0].remote.getString("main_network"))
        d = a.dialogFrom("📡 Пульт", d)
        waitFor("saved status") { shown(d.window!!.decorView).contains("Текущая точка Wi-Fi: Home-2\nЛогин пульта: gate2\n") }
    }
}
