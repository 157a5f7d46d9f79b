// Stand-in for Firebase Cloud Messaging, whose server and Google Play services can't be had here:
// a push token made on this device, topic subscriptions that complete at once, and the service
// and message types the app extends and reads.
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class FirebaseMessaging private constructor() {
    val token: Task<String>
        get() = Tasks.forResult(deviceToken)

    fun subscribeToTopic(topic: String): Task<Void> = Tasks.forResult(null)

    companion object {
        private val instance = FirebaseMessaging()
        private val deviceToken = UUID.randomUUID().toString()

        @JvmStatic
        fun getInstance() = instance
    }
}

open class FirebaseMessagingService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    open fun onMessageReceived(remoteMessage: RemoteMessage) {}
}

class RemoteMessage(val collapseKey: String?, val notification: Notification?) {
    class Notification(val title: String?, val body: String?)
}
