// Stand-in for the barrier server, which commands the real gate and the residents' remotes and is
// not rebuilt here. It serves the app's /api/user and /api/app calls on com.sun.net.httpserver, on
// loopback, with three accounts kept in memory: ivanov/1111 (subscription), petrov/2222 (passes),
// sidorov/3333 (expired). Run it alone with `main` (port, optional APK file) or in-process.
package com.example.barrierv2.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.LocalDate
import java.util.UUID

class BarrierServer(port: Int = 0, var apk: ByteArray? = ByteArray(0)) {
    class Account(val login: String, val password: String, val name: String, val paidUntil: String, val mode: String,
                  var passesLeft: Int = 0, val passesTotal: Int = 0) {
        val messages = (1..2).map {
            JSONObject().put("id", it).put("title", "Объявление $it").put("body", "Текст объявления $it").put("created_at", "2026-12-0$it")
        }
        val read = mutableSetOf<Int>()
        val feedback = JSONArray().put(JSONObject().put("message", "Пульт не отвечает").put("reply", "Заменили батарейку").put("created_at", "2026-11-20"))
        var fcmToken: String? = null
        val remote = JSONObject().put("wifi1_ssid", "Barrier-Home").put("login1", "gate").put("main_network", "Wi-Fi 1")
        fun active() = if (mode == "passes") passesLeft > 0 else paidUntil >= LocalDate.now().toString()
    }

    val accounts = listOf(
        Account("ivanov", "1111", "Иванов Иван", LocalDate.now().plusDays(30).toString(), "subscription"),
        Account("petrov", "2222", "Петров Пётр", "", "passes", 3, 10),
        Account("sidorov", "3333", "Сидоров Сидор", LocalDate.now().minusDays(5).toString(), "subscription"))
    val opens = mutableListOf<String>()
    var versionCode = 2
    private val tokens = mutableMapOf<String, Account>()
    private val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    val url get() = "http://127.0.0.1:${http.address.port}"

    init {
        http.createContext("/") { ex ->
            val (code, body, type) = try { route(ex) } catch (e: Exception) { error(400, e.toString()) }
            ex.responseHeaders.add("Content-Type", type)
            ex.sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        http.start()
    }

    fun stop() = http.stop(0)

    private fun json(o: Any, code: Int = 200) = Triple(code, o.toString().toByteArray(), "application/json; charset=utf-8")
    private fun error(code: Int, text: String) = json(JSONObject().put("error", text), code)

    @Synchronized
    private fun route(ex: HttpExchange): Triple<Int, ByteArray, String> {
        val text = ex.requestBody.readBytes().decodeToString()
        val body = if (text.isBlank()) JSONObject() else JSONObject(text)
        val path = ex.requestURI.path
        when (path) {
            "/api/user/login" -> {
                val a = accounts.find { it.login == body.optString("login") && it.password == body.optString("password") }
                    ?: return error(401, "Неверный логин или пароль")
                val token = UUID.randomUUID().toString()
                tokens[token] = a
                return json(JSONObject().put("token", token).put("user", JSONObject().put("full_name", a.name)))
            }
            "/api/app/version" -> return json(JSONObject().put("version_code", versionCode).put("version_name", "1.$versionCode")
                .put("changelog", "Исправления и улучшения").put("apk_url", "http://${ex.requestHeaders.getFirst("Host")}/app.apk"))
            "/app.apk" -> return apk?.let { Triple(200, it, "application/vnd.android.package-archive") } ?: error(404, "Нет файла")
            "/cameras.html" -> return Triple(200, CAMERAS_HTML.toByteArray(), "text/html; charset=utf-8")
        }
        if (path.startsWith("/cam/")) {
            val color = listOf("#1d4ed8", "#047857")[path.filter(Char::isDigit).toInt() % 2]
            return Triple(200, "<svg xmlns='http://www.w3.org/2000/svg' width='320' height='180'><rect width='320' height='180' fill='$color'/></svg>".toByteArray(), "image/svg+xml")
        }
        val a = tokens[ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")] ?: return error(401, "Нужна авторизация")
        val read = Regex("/api/user/messages/(\\d+)/read").matchEntire(path)
        return when {
            path == "/api/user/status" -> json(JSONObject().put("full_name", a.name).put("paid_until", a.paidUntil).put("active_now", a.active())
                .put("access_mode", a.mode).put("passes_left", a.passesLeft).put("passes_total", a.passesTotal))
            path == "/api/user/open" -> {
                if (!a.active()) return error(403, if (a.mode == "passes") "Проезды закончились" else "Подписка истекла, продлите доступ")
                if (a.mode == "passes") a.passesLeft--
                opens += body.optString("source")
                json(JSONObject().put("ok", true))
            }
            path == "/api/user/messages" -> json(JSONObject().put("messages", JSONArray(a.messages.filter { it.getInt("id") !in a.read })))
            read != null -> { a.read += read.groupValues[1].toInt(); json(JSONObject().put("ok", true)) }
            path == "/api/user/feedback" && ex.requestMethod == "POST" -> {
                if (body.optString("message").isBlank()) return error(400, "Пустое обращение")
                a.feedback.put(JSONObject().put("message", body.getString("message")).put("reply", "").put("created_at", LocalDate.now().toString()))
                json(JSONObject().put("ok", true))
            }
            path == "/api/user/feedback" -> json(JSONObject().put("feedback", a.feedback))
            path == "/api/user/fcm_token" -> { a.fcmToken = body.getString("token"); json(JSONObject().put("ok", true)) }
            path == "/api/user/remote" && ex.requestMethod == "POST" -> {
                for (k in body.keys()) a.remote.put(k, body.get(k))
                json(JSONObject().put("ok", true))
            }
            path == "/api/user/remote" -> json(JSONObject()
                .put("current_ssid", a.remote.optString(if (a.remote.optString("main_network") == "Wi-Fi 2") "wifi2_ssid" else "wifi1_ssid"))
                .put("current_login", a.remote.optString("login1")).put("usb_power", false).put("battery_v", 3.7))
            path == "/api/user/cameras" -> json(JSONObject().put("cameras", JSONArray((1..2).map {
                JSONObject().put("name", "Камера $it").put("url", "/cam/$it.svg")
            })))
            else -> error(404, "Не найдено")
        }
    }
}

private val CAMERAS_HTML = """<!doctype html><html><head><meta charset="utf-8"><title>Камеры</title></head><body>
<div id="cams">Загрузка…</div>
<script>
var loading = false;
function ensureCams() {
  if (loading || document.querySelector('.cambox')) return;
  loading = true;
  fetch('/api/user/cameras', {headers: {Authorization: 'Bearer ' + (localStorage.barrier_token || '')}})
    .then(function (r) { return r.json(); })
    .then(function (d) {
      var c = document.getElementById('cams');
      c.textContent = d.error || (d.cameras.length ? '' : 'Камер нет');
      (d.cameras || []).forEach(function (cam) {
        var box = document.createElement('div'); box.className = 'cambox';
        var img = document.createElement('img'); img.src = cam.url;
        var cap = document.createElement('div'); cap.className = 'camcap'; cap.textContent = cam.name;
        box.appendChild(img); box.appendChild(cap); c.appendChild(box);
      });
    })
    .catch(function () { document.getElementById('cams').textContent = 'Нет связи с сервером'; })
    .then(function () { loading = false; });
}
ensureCams();
</script></body></html>"""

fun main(args: Array<String>) {
    val server = BarrierServer(args.getOrNull(0)?.toInt() ?: 8080, args.getOrNull(1)?.let { File(it).readBytes() })
    println("Barrier server stand-in at ${server.url}")
}
