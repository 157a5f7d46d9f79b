/*
 * Checks what MainActivity sets up when it starts: the link it loads, the WebView settings, the
 * `android` bridge, the keep-screen-on flag and the topic subscription. It also checks which links
 * on the page stay in the WebView. A launch link is loaded only when it uses https and points to
 * the sites; anything else falls back to the start page.
 */
package bet.franquia.dentrodaaposta.app

import android.os.Looper
import android.view.WindowManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    /** Also the start: `-Dlink=...` launches from that link, and the opened page is printed. */
    @Test
    fun opensTheSiteWithTheBridge() {
        // The link property is optional. When it is set, the loaded page depends on that link, so
        // the start-page check applies only without it.
        val link = System.getProperty("link")
        val activity = launch(link)
        val page = shadowOf(activity.webView)
        println("Opened ${page.lastLoadedUrl}; bridge android: ${page.getJavascriptInterface("android") != null}")

        if (link == null) assertEquals("https://bets.example", page.lastLoadedUrl)
        assertTrue(activity.webView.settings.javaScriptEnabled)
        assertTrue(activity.webView.settings.domStorageEnabled)
        assertNotNull(page.getJavascriptInterface("android"))
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        // Runs the main-thread work still queued after launch, before the subscription log is
        // read.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(ShadowLog.getLogsForTag("MyApp").any { it.msg == "Subscribed to topic all" })
    }

    @Test
    fun onlyHttpsLinksToTheSitesOpen() {
        // The host is in upper case yet still counts as the sites' host, and the URL is loaded
        // unchanged.
        val panel = "https://PANEL.bets.example/relatorio"
        assertEquals(panel, shadowOf(launch(panel).webView).lastLoadedUrl)
        // Plain http and an unknown host both fall back to the start page.
        for (other in listOf("http://bets.example/x", "https://elsewhere.example/x")) {
            assertEquals("https://bets.example", shadowOf(launch(other).webView).lastLoadedUrl)
        }
        // A link on the page: the sites load in the WebView, with the bridge; other sites open outside it.
        val activity = launch()
        val client = shadowOf(activity.webView).webViewClient
        // false keeps a link to the sites in the WebView. true means the activity took the link
        // and started an ACTION_VIEW with it.
        assertFalse(client.shouldOverrideUrlLoading(activity.webView, panel))
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, "https://elsewhere.example/x"))
        assertEquals("https://elsewhere.example/x", shadowOf(activity).nextStartedActivity.dataString)
    }
}
