/*
 * Sends one blocking HTTP request per call to the saved server address and wraps the outcome in R.
 * Any exception becomes code 0, with the exception message as text. Callers check ok, read fields
 * from obj, and otherwise show error().
 */
package com.example.barrierv2

import android.content.Context
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

// Blocking JSON calls to the barrier server at Session.server, with the session's Bearer token.
object Api {
    class R(val code: Int, val text: String) {
        val ok get() = code in 200..299
        /**
         * A body that is not a JSON object, such as an HTML page or empty text, parses to an empty
         * object, so optString lookups fall back to defaults.
         */
        val obj: JSONObject = try { JSONObject(text) } catch (e: Exception) { JSONObject() }

        /**
         * A server "error" field wins over the code table: R(502, "<html>Bad gateway</html>") has
         * no such field, so it gets the 5xx text with 502.
         */
        fun error(): String = obj.optString("error").ifBlank {
            when (code) {
                0 -> "Нет связи с сервером" + if (text.isBlank()) "" else ": $text"
                401 -> "Требуется вход"
                403 -> "Доступ запрещён"
                404 -> "Не найдено"
                in 500..599 -> "Ошибка сервера ($code)"
                else -> "Ошибка ($code)"
            }
        }
    }

    fun get(ctx: Context, path: String) = call(ctx, "GET", path, null)
    fun post(ctx: Context, path: String, body: JSONObject) = call(ctx, "POST", path, body)

    private fun call(ctx: Context, method: String, path: String, body: JSONObject?): R = try {
        val c = URL(Session.server(ctx).removeSuffix("/") + path).openConnection() as HttpURLConnection
        c.requestMethod = method
        c.connectTimeout = 10000
        c.readTimeout = 15000
        Session.token(ctx)?.let { c.setRequestProperty("Authorization", "Bearer $it") }
        if (body != null) {
            c.doOutput = true
            c.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            c.outputStream.use { it.write(body.toString().toByteArray()) }
        }
        val code = c.responseCode
        // Reading responseCode sends the request. Codes of 400 and above keep their body on
        // errorStream, which may be null and then gives empty text.
        val text = (if (code < 400) c.inputStream else c.errorStream)?.bufferedReader()?.use { it.readText() }.orEmpty()
        c.disconnect()
        R(code, text)
    } catch (e: Exception) {
        R(0, e.message.orEmpty())
    }
}
