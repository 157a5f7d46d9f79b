/*
 * Checks the push side of the app. It covers the FCM token sent to the panel on login, at a start
 * with a kept login and on logout, and how received messages become notifications. Panel takes
 * over every https connection in the JVM and records each request as one line. Panel is an object,
 * so its queue and status are shared by all tests, and a test that changes status must set it
 * back.
 */
package bet.franquia.dentrodaaposta.app

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLStreamHandler
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/** The panel, as the https handler of this JVM: keeps each request and answers with [status]. */
object Panel : URLStreamHandler() {
    /**
     * A blocking queue, because the app sends from another thread. next() waits on it with a
     * timeout.
     */
    val requests = LinkedBlockingQueue<String>()
    var status = 200

    init {
        // The JVM accepts a stream handler factory only once. Returning null for any protocol but
        // https leaves that protocol its default handler.
        URL.setURLStreamHandlerFactory { if (it == "https") this else null }
    }

    override fun openConnection(url: URL) = object : HttpURLConnection(url) {
        init {
            // The status is read when a connection is opened, so changing Panel.status affects
            // only later connections.
            responseCode = status
            responseMessage = "HTTP $status"
        }

        // The request is recorded when the app closes the body stream, as method, URL,
        // Content-Type, Authorization and body separated by spaces. toString() decodes the body in
        // the default charset.
        override fun getOutputStream() = object : ByteArrayOutputStream() {
            override fun close() {
                requests.add("$method $url ${getRequestProperty("Content-Type")} " +
                        "${getRequestProperty("Authorization")} ${toString()}")
            }
        }

        // Returned whatever the status is. On a 401, the app is expected to log it as the single
        // line token invalido.
        override fun getErrorStream() = "token invalido\n".byteInputStream()
        override fun connect() {}
        override fun disconnect() {}
        override fun usingProxy() = false
    }

    /** The next request the app sends, once its pending main-thread work has run. */
    fun next(seconds: Long = 5): String? {
        // Idling first lets queued main-thread work start the request. poll then gives null when
        // nothing arrives in time.
        shadowOf(Looper.getMainLooper()).idle()
        return requests.poll(seconds, TimeUnit.SECONDS)
    }
}

@RunWith(RobolectricTestRunner::class)
class PushTest {
    /**
     * Every expected request starts with this text. The Authorization value continues it, as in
     * Bearer u-1, and the body follows.
     */
    private val form = "POST https://panel.bets.example/api/fcm application/x-www-form-urlencoded Bearer"

    @Test
    fun loginSendsThePushTokenWithTheBearer() {
        val activity = launch()
        // A launch with no kept login sends nothing.
        assertNull(Panel.next(1))
        activity.bridge("onLogin", "u-1")
        val token = FirebaseMessaging.getInstance().token.result
        assertEquals("$form u-1 token_fcm=$token", Panel.next())
        // The login is kept in the activity's preferences under userToken.
        assertEquals("u-1", activity.getPreferences(Context.MODE_PRIVATE).getString("userToken", null))
    }

    @Test
    fun aKeptLoginSendsAtStartAndLogoutEndsIt() {
        launch().bridge("onLogin", "u-2")
        Panel.next()
        Panel.status = 401
        // A new launch reads the kept u-2 and sends the token at start. The error body of the 401
        // answer is logged.
        val activity = launch()
        assertTrue(Panel.next()!!.startsWith("$form u-2 token_fcm="))
        waitFor { ShadowLog.getLogsForTag("MyApp").any { it.msg == "token invalido" } }
        // Panel is shared, so later tests need the status back at 200.
        Panel.status = 200

        activity.bridge("onLogout")
        // Logout posts an empty token_fcm with the same bearer and keeps userToken as an empty
        // string. The next launch treats that empty string as no login.
        assertEquals("$form u-2 token_fcm=", Panel.next())
        assertEquals("", activity.getPreferences(Context.MODE_PRIVATE).getString("userToken", null))
        launch()
        assertNull(Panel.next(1))
    }

    @Test
    fun aMessageShowsANotificationThatOpensTheApp() {
        val service = Robolectric.setupService(MessagingService::class.java)
        val manager = service.getSystemService(NotificationManager::class.java)
        // A data-only message shows nothing; one without a collapse key, title or body still shows.
        service.onMessageReceived(RemoteMessage(null, null))
        assertTrue(shadowOf(manager).allNotifications.isEmpty())
        service.onMessageReceived(RemoteMessage(null, RemoteMessage.Notification(null, null)))
        // Without a collapse key, the DentroDaAposta channel is used.
        assertEquals("DentroDaAposta", shadowOf(manager).allNotifications.single().channelId)
        service.onMessageReceived(RemoteMessage("promo", RemoteMessage.Notification("Título", "Corpo")))
        service.onMessageReceived(RemoteMessage("promo", RemoteMessage.Notification("Gol!", "Placar")))

        // single() after four messages means each shown message replaced the one before, even
        // across channels. The last one, with key promo, is what remains, on a channel created
        // with that id.
        val shown = shadowOf(manager).allNotifications.single()
        assertEquals("promo", shown.channelId)
        assertEquals("promo", manager.getNotificationChannel("promo").id)
        assertEquals("Gol!", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertEquals("Placar", shown.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString())
        // The title goes in EXTRA_TITLE and the body in big-text style. Tapping the notification
        // opens MainActivity and dismisses it.
        assertTrue(shown.flags and Notification.FLAG_AUTO_CANCEL != 0)
        assertEquals(MainActivity::class.java.name, shadowOf(shown.contentIntent).savedIntent.component!!.className)
    }
}
