/*
 * Builds the whole UI in code: a login form and a main panel stacked in one scroll view above a
 * shared output line, with only one panel visible at a time. Button handlers run blocking Api
 * calls inside io blocks and come back through ui before touching views. openBarrier instead uses
 * the activity's own coroutine scope. A saved token decides at start which panel shows. The
 * feedback, update and remote dialogs build their forms in code and post through the same Api.
 */
package com.example.barrierv2

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Color
import android.os.Bundle
import android.text.InputType
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.firebase.messaging.FirebaseMessaging
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * As its own MainScope, coroutines started with launch run on the main thread and are cancelled
 * together by cancel() in onDestroy.
 */
class MainActivity : AppCompatActivity(), CoroutineScope by MainScope() {

    lateinit var nameView: TextView
    lateinit var statusView: TextView
    lateinit var openBtn: Button
    lateinit var outputView: TextView
    private lateinit var screen: ScrollView
    private lateinit var loginBox: LinearLayout
    private lateinit var mainBox: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val server = field("Адрес сервера", Session.server(this))
        val login = field("Логин")
        val password = field("Пароль").apply { inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD }
        loginBox = column(server, login, password, button("Войти") {
            // Server and login are trimmed; the password is kept exactly as typed.
            val s = server.text.toString().trim(); val l = login.text.toString().trim(); val p = password.text.toString()
            if (s.isEmpty() || l.isEmpty() || p.isEmpty()) {
                outputView.text = "Заполните все поля"
                return@button
            }
            // The address is saved before the request because Api reads the server from Session,
            // not from this field.
            Session.setServer(this, s)
            outputView.text = "Вход…"
            io {
                val r = Api.post(this@MainActivity, "/api/user/login", JSONObject().put("login", l).put("password", p))
                ui { finishLogin(r) }
            }
        })
        nameView = TextView(this).apply { textSize = 20f }
        statusView = TextView(this).apply { textSize = 16f }
        // dp scales by screen density, so on a density of 2.0, dp(72) gives 144 px.
        openBtn = button("🚧  ОТКРЫТЬ ШЛАГБАУМ") { openBarrier() }.apply { textSize = 18f; minHeight = dp(72) }
        mainBox = column(nameView, statusView, openBtn,
            button("📷 Камеры") { startActivity(Intent(this, CamerasActivity::class.java)) },
            button("✉️ Сообщения") { loadMessages() },
            button("💬 Обратная связь") { showFeedback() },
            button("⬆️ Проверить обновление") { checkUpdate() },
            button("📡 Пульт") { showRemote() })
        outputView = TextView(this)
        // Both panels and outputView share one column; showLogin and showMain only flip
        // visibility, so the output line stays under whichever panel is shown.
        screen = scroll(column(loginBox, mainBox, outputView))
        setContentView(screen)
        // applyThemeColors reads screen and the lateinit views, so it must run after all of them
        // are assigned.
        applyThemeColors()
        // A missing or blank token shows the login form. Otherwise the main panel appears at once
        // and the status is fetched.
        if (Session.token(this).isNullOrBlank()) showLogin() else { showMain(); loadStatus() }
    }

    override fun onDestroy() { super.onDestroy(); cancel() }

    fun toast(text: String) = ui { Toast.makeText(this, text, Toast.LENGTH_SHORT).show() }

    /**
     * runOnUiThread runs the block at once on the main thread and posts it from any other thread,
     * so toast can be called from background work.
     */
    fun ui(block: () -> Unit) = runOnUiThread(block)

    fun showLogin() { loginBox.visibility = View.VISIBLE; mainBox.visibility = View.GONE }

    fun showMain() {
        loginBox.visibility = View.GONE; mainBox.visibility = View.VISIBLE
        nameView.text = Session.name(this)
    }

    fun loadStatus() {
        outputView.text = "Обновляю статус…"
        io {
            val r = Api.get(this@MainActivity, "/api/user/status")
            ui { showStatus(r) }
        }
    }

    fun registerFcmToken() {
        FirebaseMessaging.getInstance().token.addOnSuccessListener { token ->
            io { Api.post(this@MainActivity, "/api/user/fcm_token", JSONObject().put("token", token)) }
        }
    }

    fun applyThemeColors() {
        // Masking uiMode with UI_MODE_NIGHT_MASK selects dark mode. 0xFF0F172A is the text colour
        // in light mode and the background in dark mode; toInt keeps its full alpha as a negative
        // Int.
        val dark = resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES
        val text = if (dark) 0xFFE2E8F0.toInt() else 0xFF0F172A.toInt()
        screen.setBackgroundColor(if (dark) 0xFF0F172A.toInt() else 0xFFF8FAFC.toInt())
        for (v in listOf(nameView, statusView, outputView)) v.setTextColor(text)
        openBtn.setBackgroundColor(if (dark) 0xFF15803D.toInt() else 0xFF16A34A.toInt())
        openBtn.setTextColor(Color.WHITE)
    }

    /** Whole days from today to a yyyy-MM-dd date, or -1 when the date can't be read. */
    fun getDaysLeft(paidUntil: String): Int = try {
        // Non-lenient parsing rejects dates like 2026-13-40 instead of rolling them into a later
        // month.
        val f = SimpleDateFormat("yyyy-MM-dd", Locale.US).apply { isLenient = false }
        // Today is formatted and reparsed to get its local midnight, so both sides are midnights.
        // Rounding absorbs a daylight-saving hour: 23 h / 24 h rounds to 1 day. A date one day
        // past also gives -1.
        Math.round((f.parse(paidUntil)!!.time - f.parse(f.format(Date()))!!.time) / 86_400_000.0).toInt()
    } catch (e: Exception) {
        -1
    }

    private fun openBarrier() {
        openBtn.text = "⏳ Открываю…"
        openBtn.setBackgroundColor(Color.GRAY)
        // The blocking post runs on Dispatchers.IO, and withContext resumes on the main
        // dispatcher, so finishOpenBarrier can touch views.
        launch {
            val r = withContext(Dispatchers.IO) {
                Api.post(this@MainActivity, "/api/user/open", JSONObject().put("source", "app"))
            }
            finishOpenBarrier(r)
        }
    }

    private fun loadMessages() = io {
        val r = Api.get(this@MainActivity, "/api/user/messages")
        ui {
            if (r.ok) showMessages(r, AlertDialog.Builder(this@MainActivity).setTitle("✉️ Сообщения").setPositiveButton("OK", null))
            else toast(r.error())
        }
    }

    private fun showFeedback() {
        val msg = EditText(this).apply { hint = "Опишите вопрос или проблему"; minLines = 3 }
        val listWrap = column()
        val sendBtn = Button(this).apply { text = "Отправить" }
        // Blank text only toasts and leaves the button enabled. Otherwise the button is disabled
        // before postFeedback runs.
        sendBtn.setOnClickListener {
            val text = msg.text.toString().trim()
            if (text.isEmpty()) { toast("Введите текст обращения"); return@setOnClickListener }
            sendBtn.isEnabled = false
            io { postFeedback(text, sendBtn, msg, listWrap) }
        }
        AlertDialog.Builder(this).setTitle("💬 Обратная связь")
            .setView(scroll(column(msg, sendBtn, listWrap)))
            .setNegativeButton("Закрыть", null).show()
        // The history request starts after the dialog is shown, and listWrap fills when the
        // response arrives.
        loadUserFeedbackList(listWrap)
    }

    fun loadUserFeedbackList(listWrap: LinearLayout) = io {
        val r = Api.get(this@MainActivity, "/api/user/feedback")
        ui {
            // Clearing first lets repeated calls redraw the list instead of appending to it.
            listWrap.removeAllViews()
            val arr = r.obj.optJSONArray("feedback")
            // An error response becomes a single line with its error text. Entries that are not
            // objects are skipped, and an empty result shows a placeholder line. arr!! is reached
            // only inside a non-empty range, so it is never null there.
            val lines = if (!r.ok) listOf(r.error()) else (0 until (arr?.length() ?: 0)).mapNotNull { arr!!.optJSONObject(it) }.map {
                val reply = it.optString("reply")
                "🗨 ${it.optString("message")} (${it.optString("created_at")})\n" + if (reply.isBlank()) "⏳ Ожидает ответа" else "↩️ $reply"
            }.ifEmpty { listOf("Обращений пока нет") }
            for (line in lines) listWrap.addView(TextView(this@MainActivity).apply { text = line })
        }
    }

    private fun checkUpdate() = io {
        val r = Api.get(this@MainActivity, "/api/app/version")
        @Suppress("DEPRECATION")
        val installed = packageManager.getPackageInfo(packageName, 0).versionCode
        ui {
            when {
                !r.ok -> showUpdateCheckError(this@MainActivity, r)
                // A missing version_code reads as 0 and so counts as up to date; only a strictly
                // higher server code offers the update.
                r.obj.optInt("version_code") <= installed -> showUpToDateToast(this@MainActivity)
                else -> showUpdateDialog(this@MainActivity, r.obj.optString("version_name"), r.obj.optString("changelog"), r.obj.optString("apk_url"))
            }
        }
    }

    fun downloadAndInstallApk(url: String) {
        toast("Скачиваю обновление…")
        io {
            val file = File(cacheDir, "update.apk")
            try {
                // apk_url is resolved against the server address, so an absolute URL is used as is
                // and "/app.apk" is joined to the server. This request bypasses Api and sends no
                // Authorization header.
                val c = URL(URL(Session.server(this@MainActivity)), url).openConnection() as HttpURLConnection
                // Non-2xx codes become an IOException like "HTTP 404", reported the same way as
                // network failures.
                if (c.responseCode !in 200..299) throw IOException("HTTP ${c.responseCode}")
                c.inputStream.use { input -> file.outputStream().use { input.copyTo(it) } }
            } catch (e: Exception) {
                ui { showDownloadError(this@MainActivity, e) }
                return@io
            }
            // Signatures are compared as string sets. An unreadable archive or null PackageInfo
            // gives an empty set, which never matches, so the installer starts only when the set
            // is non-empty and equals the installed app's set.
            val apk = signatures(packageManager.getPackageArchiveInfo(file.path, SIGNATURES))
            val same = apk.isNotEmpty() && apk == signatures(packageManager.getPackageInfo(packageName, SIGNATURES))
            ui { if (same) launchInstaller(this@MainActivity, file) else showSignatureMismatchToast(this@MainActivity) }
        }
    }

    @Suppress("DEPRECATION")
    private fun signatures(info: PackageInfo?) = info?.signatures.orEmpty().map { it.toCharsString() }.toSet()

    private fun showRemote() {
        val status = TextView(this).apply { text = "Загружаю состояние пульта…" }
        // The fields are used by index below: 0–3 are the two Wi-Fi name/password pairs and 4–7
        // the two login pairs. Reordering this list changes what is sent under each key.
        val f = listOf("Wi-Fi 1: сеть", "Wi-Fi 1: пароль", "Wi-Fi 2: сеть", "Wi-Fi 2: пароль",
            "Логин 1", "Пароль 1", "Логин 2", "Пароль 2").map { field(it) }
        val options = arrayOf("Wi-Fi 1", "Wi-Fi 2")
        val spinner = Spinner(this).apply {
            adapter = ArrayAdapter(this@MainActivity, android.R.layout.simple_spinner_dropdown_item, options)
        }
        val listener = FormDialogClickListener(f[0], f[1], f[2], f[3], options, spinner, f[4], f[5], f[6], f[7], this)
        val form = column(status, f[0], f[1], f[2], f[3], TextView(this).apply { text = "Основная сеть" }, spinner, f[4], f[5], f[6], f[7])
        AlertDialog.Builder(this).setTitle("📡 Пульт")
            .setView(scroll(form))
            .setPositiveButton("Сохранить", listener).setNegativeButton("Отмена", listener).show()
        // The current state is fetched after the dialog shows and handed to showRemoteStatus as
        // raw response text, or as error text on failure. The input fields start empty.
        io {
            val r = Api.get(this@MainActivity, "/api/user/remote")
            ui { showRemoteStatus(status, r.ok, if (r.ok) r.text else r.error()) }
        }
    }

    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()

    private fun scroll(content: View) = ScrollView(this).apply { addView(content); setPadding(dp(16), dp(12), dp(16), dp(12)) }

    private fun column(vararg views: View) = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        views.forEach { addView(it) }
    }

    private fun field(hint: String, value: String = "") = EditText(this).apply { this.hint = hint; setText(value); setSingleLine() }

    private fun button(label: String, onClick: () -> Unit) = Button(this).apply { text = label; setOnClickListener { onClick() } }

    companion object {
        @Suppress("DEPRECATION")
        private const val SIGNATURES = PackageManager.GET_SIGNATURES

        fun handleDialogClick(
            wifi1: EditText, wifi1Password: EditText, wifi2: EditText, wifi2Password: EditText,
            options: Array<String>, spinner: Spinner,
            login1: EditText, password1: EditText, login2: EditText, password2: EditText,
            activity: MainActivity, dialog: DialogInterface, which: Int,
        ) {
            // Only the Save button sends anything; every other button code returns at once.
            if (which != DialogInterface.BUTTON_POSITIVE) return
            // Wi-Fi 1 and login 1 are required; the second pair may be blank and is still sent.
            if (wifi1.text.isBlank() || login1.text.isBlank()) {
                activity.toast("Укажите сеть Wi-Fi 1 и логин 1")
                return
            }
            // Names and logins are trimmed, but passwords are sent as typed. main_network is the
            // chosen label, so spinner position 1 sends "Wi-Fi 2".
            val body = JSONObject().put("wifi1_ssid", wifi1.text.toString().trim()).put("wifi1_password", wifi1Password.text.toString())
                .put("wifi2_ssid", wifi2.text.toString().trim()).put("wifi2_password", wifi2Password.text.toString())
                .put("main_network", options[spinner.selectedItemPosition])
                .put("login1", login1.text.toString().trim()).put("password1", password1.text.toString())
                .put("login2", login2.text.toString().trim()).put("password2", password2.text.toString())
            // toast routes itself through ui, so the result can be shown straight from inside the
            // io block.
            activity.io {
                val r = Api.post(activity, "/api/user/remote", body)
                activity.toast(if (r.ok) "Настройки пульта сохранены" else r.error())
            }
        }
    }
}
