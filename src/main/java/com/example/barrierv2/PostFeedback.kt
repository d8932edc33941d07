/*
 * Posts a feedback message to the server, then re-enables the send button and, on success, clears
 * the input and reloads the feedback list.
 */
package com.example.barrierv2

import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import org.json.JSONObject

internal fun MainActivity.postFeedback(text: String, sendBtn: Button, msg: EditText, listWrap: LinearLayout) {
    val body = JSONObject().put("message", text)
    val r = Api.post(this, "/api/user/feedback", body)
    ui {
        // Re-enabled on both outcomes so a failed send can be retried.
        sendBtn.isEnabled = true
        if (r.ok) {
            msg.setText("")
            toast("Обращение отправлено!")
            loadUserFeedbackList(listWrap)
        } else toast(r.error())
    }
}
