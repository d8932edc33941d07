/*
 * Tells the server a user message was read, posting an empty JSON body.
 */
package com.example.barrierv2

import org.json.JSONObject

fun markMessageRead(activity: MainActivity, id: Int) {
    Api.post(activity, "/api/user/messages/$id/read", JSONObject())
}
