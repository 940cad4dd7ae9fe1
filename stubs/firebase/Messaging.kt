// Stands in for Firebase Cloud Messaging (FirebaseMessaging, FirebaseMessagingService, RemoteMessage),
// which is not served here: the token is made per process, and data messages are handed to the
// service's onMessageReceived by whoever delivers them (a test or the stub).
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class RemoteMessage(val data: Map<String, String>)

abstract class FirebaseMessagingService : Service() {
    open fun onMessageReceived(message: RemoteMessage) {}
    open fun onNewToken(token: String) {}
    override fun onBind(intent: Intent?): IBinder? = null
}

class FirebaseMessaging private constructor() {
    private val fcmToken = "stub-fcm-" + UUID.randomUUID()
    val token: Task<String> get() = Tasks.forResult(fcmToken)

    companion object {
        private val instance = FirebaseMessaging()
        @JvmStatic fun getInstance() = instance
    }
}
