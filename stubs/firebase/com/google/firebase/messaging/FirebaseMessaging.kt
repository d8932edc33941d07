// Stand-in for Firebase Cloud Messaging's client (its Maven Central POM needs Play services that the
// registry does not serve, and a real token needs Google's servers): only what registerFcmToken
// calls. It hands this install one random token.
package com.google.firebase.messaging

import com.google.android.gms.tasks.Task
import java.util.UUID

class FirebaseMessaging private constructor() {
    val token: Task<String> = Task(UUID.randomUUID().toString().replace("-", ""))

    companion object {
        private val shared by lazy { FirebaseMessaging() }
        @JvmStatic fun getInstance() = shared
    }
}
