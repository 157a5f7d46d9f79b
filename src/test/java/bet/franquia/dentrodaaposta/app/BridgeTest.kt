/*
 * Checks the page-facing side of MainActivity: the Back key against WebView history, downloads,
 * and each method of the `android` bridge, which bridge() calls by reflection. Every test gets a
 * fresh activity from launch(), and the intents it starts are read back from the Robolectric
 * shadow in the order they were started. After checkActivities(true), a start that no installed
 * activity resolves fails, so the activity's error toast can be checked.
 */
package bet.franquia.dentrodaaposta.app

import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.PackageInfo
import android.net.Uri
import android.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class BridgeTest {
    /**
     * JUnit builds a new BridgeTest for each test method, so each test gets its own launched
     * activity.
     */
    private val activity = launch()
    /**
     * Each call takes the next intent that the activity started and that has not yet been read, so
     * two calls see two different starts.
     */
    private fun started() = shadowOf(activity).nextStartedActivity

    /** The chooser's title and the intent it offers. */
    private fun chosen(): Intent {
        val chooser = started()
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals(activity.getString(R.string.share_title), chooser.getStringExtra(Intent.EXTRA_TITLE))
        // The intent being shared sits inside the chooser as EXTRA_INTENT. The !! fails the test
        // when it is absent.
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
    }

    @Test
    fun backWalksThePageHistoryThenLeaves() {
        // The page went from the start page to another.
        shadowOf(activity.webView).pushEntryToHistory("https://bets.example")
        shadowOf(activity.webView).pushEntryToHistory("https://bets.example/jogos")
        // The first Back must go back in the WebView and keep the activity open. The second comes
        // when there is no page left to go back to, and it must finish the activity.
        activity.onBackPressed()
        assertEquals(1, shadowOf(activity.webView).goBackInvocations)
        assertFalse(activity.isFinishing)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun aDownloadOpensItsUrlOrSaysNoAppTakesIt() {
        // The user agent and content disposition are empty, and the length is 10. The activity is
        // expected to hand the URL itself to an ACTION_VIEW.
        shadowOf(activity.webView).downloadListener
            .onDownloadStart("https://bets.example/extrato.pdf", "", "", "application/pdf", 10)
        val view = started()
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("https://bets.example/extrato.pdf", view.dataString)

        // From here on, a start that no installed activity resolves throws. Nothing installed
        // views this blob URL, so the only outcome left to check is the open_error toast.
        shadowOf(activity.application).checkActivities(true)
        shadowOf(activity.webView).downloadListener
            .onDownloadStart("blob:https://bets.example/1f2e", "", "", "image/png", 10)
        assertEquals(activity.getString(R.string.open_error), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun versionIsGivenWithOrWithoutAnArgument() {
        // bridge() looks a method up by its count of String parameters, so getVersion() and
        // getVersion(String) must both exist and give the same version.
        assertEquals("1.3.0", activity.bridge("getVersion"))
        assertEquals("1.3.0", activity.bridge("getVersion", "x"))
    }

    @Test
    fun shareMessageOffersTheTextOrSaysNoAppTakesIt() {
        // The text goes out as a plain-text ACTION_SEND, wrapped in a chooser titled share_title.
        activity.bridge("shareMessage", "Meu palpite")
        val send = chosen()
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("text/plain", send.type)
        assertEquals("Meu palpite", send.getStringExtra(Intent.EXTRA_TEXT))

        // With no app to resolve the chooser, the share fails and share_txt_error is toasted
        // instead.
        shadowOf(activity.application).checkActivities(true)
        activity.bridge("shareMessage", "Meu palpite")
        assertEquals(activity.getString(R.string.share_txt_error), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun shareOnWhatsAppOpensTheChat() {
        // The argument is JSON with phone and text fields, turned into the chat link. The expected
        // link keeps the text exactly as given, with no percent-encoding.
        activity.bridge("shareOnWhatsApp", """{"phone": "5511999990000", "text": "Olá"}""")
        val view = started()
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("https://api.whatsapp.com/send?phone=5511999990000&text=Olá", view.dataString)
    }

    @Test
    fun shareImageSavesThePictureAndSharesIt() {
        val png = File("src/main/res/drawable/logo.png").readBytes()
        // NO_WRAP keeps line breaks out of the Base64 inside the JSON string. The picture goes
        // under imagem and the caption under texto.
        activity.bridge("shareImage", """{"texto": "Meu bilhete", "imagem": "${Base64.encodeToString(png, Base64.NO_WRAP)}"}""")
        // Android 13 and later grant no storage permission, and the cache needs none.
        assertNull(shadowOf(activity).lastRequestedPermission)

        // The picture is written to images/ticket.png in the cache folder. Bytes 1 to 3 of any PNG
        // file spell PNG, so this shows the saved file holds the decoded image, not its Base64.
        val saved = File(activity.cacheDir, "images/ticket.png").readBytes()
        assertEquals("PNG", String(saved, 1, 3))
        val send = chosen()
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("Meu bilhete", send.getStringExtra(Intent.EXTRA_TEXT))
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        // The same file reaches the receiving app as a FileProvider content URI ending in
        // images/ticket.png, and FLAG_GRANT_READ_URI_PERMISSION lets that app read it.
        assertEquals("content://bet.franquia.dentrodaaposta.app.fileprovider/images/ticket.png", uri.toString())
        assertTrue(send.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }

    @Test
    fun copyTextPutsItOnTheClipboard() {
        // The text lands on the clipboard as one item labelled pix, and copied_text is toasted.
        activity.bridge("copyText", "00020126pix")
        val clip = activity.getSystemService(ClipboardManager::class.java).primaryClip!!
        assertEquals("pix", clip.description.label)
        assertEquals("00020126pix", clip.getItemAt(0).text)
        assertEquals(activity.getString(R.string.copied_text), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun theBusinessWhatsAppIsPreferredWhenInstalled() {
        // With nothing installed, the regular WhatsApp package is given. Once the business one is
        // installed, it is chosen instead.
        assertEquals("com.whatsapp", activity.getWhatsappPackage())
        shadowOf(activity.packageManager).installPackage(PackageInfo().apply { packageName = "com.whatsapp.w4b" })
        assertEquals("com.whatsapp.w4b", activity.getWhatsappPackage())
    }
}
