/*
 * Drives the WebView's file picker. The first onShowFileChooser asks for storage and camera
 * permissions and declines. Once the camera is allowed, the next call opens a chooser that offers
 * the page's image picker and a camera capture writing to a FileProvider file. The activity's
 * result goes to the page's ValueCallback, which appends to answers. A picked image, a photo and a
 * cancel each give exactly one answer, and a later, unrelated result must not answer again.
 */
package bet.franquia.dentrodaaposta.app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import android.webkit.ValueCallback
import android.webkit.WebChromeClient.FileChooserParams
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FileUploadTest {
    private val activity = launch()
    /**
     * One entry per callback call: the list of URIs given, or null when the page was answered with
     * null.
     */
    private val answers = mutableListOf<List<Uri>?>()

    /**
     * The activity decides the return value: true when it keeps the callback and opens a chooser,
     * false when it declines.
     */
    private fun openChooser() = shadowOf(activity.webView).webChromeClient.onShowFileChooser(
        activity.webView, ValueCallback { answers += it?.toList() }, object : FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("image/*")
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT)
        })

    /** Opens the chooser once the camera is allowed; returns its request and the camera's output. */
    private fun chooser(): Pair<Intent, Uri> {
        // Without the camera permission, the activity asks for camera and storage together and
        // returns false.
        assertFalse(openChooser())
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(setOf("android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.CAMERA"),
            request.requestedPermissions.toSet())
        // Android 13 and later never grant the storage permission.
        shadowOf(activity.application).grantPermissions("android.permission.CAMERA")
        // With only the camera granted, the second call opens the chooser, so storage is not
        // required.
        assertTrue(openChooser())

        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(MainActivity.REQUEST_IMAGE, started.requestCode)
        assertEquals("Escolher arquivo", started.intent.getStringExtra(Intent.EXTRA_TITLE))
        // The chooser wraps the picker as EXTRA_INTENT and holds the camera capture, as its only
        // extra choice, in EXTRA_INITIAL_INTENTS. The capture's EXTRA_OUTPUT is where the photo
        // will be written.
        val content = started.intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_GET_CONTENT, content.action)
        assertEquals("image/*", content.type)
        val camera = started.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS, Intent::class.java)!!.single()
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.action)
        return started.intent to camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
    }

    @Test
    fun aPickedImageReachesThePage() {
        val picked = Uri.parse("content://media/external/images/media/7")
        // A result that carries data answers with that URI.
        shadowOf(activity).receiveResult(chooser().first, Activity.RESULT_OK, Intent().setData(picked))
        assertEquals(listOf(listOf(picked)), answers)
    }

    @Test
    fun aPhotoReachesThePageFromTheCamerasFile() {
        val (intent, photo) = chooser()
        assertEquals("content://bet.franquia.dentrodaaposta.app.fileprovider/images/photo.jpg", photo.toString())
        // A camera result comes back with no data, so the activity must answer with the
        // EXTRA_OUTPUT URI it chose: images/photo.jpg under its FileProvider.
        shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, null)
        assertEquals(listOf(listOf(photo)), answers)
    }

    @Test
    fun aCancelAnswersNullSoThePageCanAskAgain() {
        // The cancel must give exactly one null answer.
        shadowOf(activity).receiveResult(chooser().first, Activity.RESULT_CANCELED, null)
        assertEquals(listOf(null), answers)
        // Then printer scanning is cancelled: the chooser was already answered.
        shadowOf(activity.application).grantPermissions("android.permission.BLUETOOTH_SCAN", "android.permission.BLUETOOTH_CONNECT")
        // Both Bluetooth permissions are already granted, so setupPrinter goes straight to a scan
        // started for a result. Cancelling that scan must leave answers unchanged.
        activity.bridge("setupPrinter")
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertEquals(listOf(null), answers)
        // A new onShowFileChooser is taken again, with the camera still granted.
        assertTrue(openChooser())
    }
}
