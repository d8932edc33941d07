/*
 * Builds the messages dialog text from the response's message list, with a placeholder when the
 * list is empty, and passes each positive message id to markMessageRead.
 */
package com.example.barrierv2

import android.app.AlertDialog

internal fun MainActivity.showMessages(r: Api.R, builder: AlertDialog.Builder) {
    val arr = r.obj.optJSONArray("messages")
    val sb = StringBuilder()
    if (arr == null || arr.length() == 0) {
        sb.append("Новых сообщений нет")
    } else {
        for (i in 0 until arr.length()) {
            // Entries that are not objects are skipped.
            val m = arr.optJSONObject(i) ?: continue
            sb.append("✉️ ").append(m.optString("title")).append(" (").append(m.optString("created_at")).append(")\n")
            sb.append(m.optString("body")).append("\n\n")
            val id = m.optInt("id")
            // A missing id reads as 0 through optInt, so it is never marked.
            if (id > 0) io { markMessageRead(this@showMessages, id) }
        }
    }
    builder.setMessage(sb.toString().trimEnd()).show()
}
