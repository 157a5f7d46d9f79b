package bet.franquia.dentrodaaposta.app

import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebView
import androidx.core.content.FileProvider
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Starts MainActivity from the launcher, or from a link, as Android does. */
fun launch(link: String? = null): MainActivity {
    // Each test's app has a data folder of its own, but FileProvider keeps the first one's paths.
    (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    val intent = if (link == null) Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
    else Intent(Intent.ACTION_VIEW, Uri.parse(link))
    return Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
}

val MainActivity.webView get() = findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as WebView

/** Calls a method of the `android` bridge, as the page does. */
fun MainActivity.bridge(method: String, vararg args: String): Any? {
    val bridge = shadowOf(webView).getJavascriptInterface("android")
    return bridge.javaClass.getMethod(method, *Array(args.size) { String::class.java })
        .apply { isAccessible = true }.invoke(bridge, *args)
}

/** The user grants the permissions the app asked for last; the app is told, as Android tells it. */
fun MainActivity.grantRequested(requestCode: Int) {
    val request = shadowOf(this).lastRequestedPermission
    assertEquals(requestCode, request.requestCode)
    shadowOf(application).grantPermissions(*request.requestedPermissions)
    onRequestPermissionsResult(requestCode, request.requestedPermissions,
        IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
}

/** Runs the main looper until the condition holds, for work that ends on other threads. */
fun waitFor(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 5000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}
