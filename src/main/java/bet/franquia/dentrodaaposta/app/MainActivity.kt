/*
 * Wraps the betting site in a full-screen WebView and gives its pages a JavaScript bridge named
 * "android" for printing tickets, sharing text or images, copying text, setting up a printer and
 * reporting login and logout. The page sends ticket and share payloads as JSON strings. They are
 * parsed with Gson into resposta and mensagem and also saved to SharedPreferences, so
 * readPreferences can restore them after a restart. Printing and printer setup first pass through
 * pairPrinter, which may request Bluetooth permission or launch Printooth's ScanningActivity;
 * onRequestPermissionsResult and onActivityResult then re-run the action that asked, chosen by
 * request code. Login stores the user token and posts the Firebase Messaging token to the panel on
 * a background thread, and file uploads from the page go out through onShowFileChooser and come
 * back through requestImage.
 */
package bet.franquia.dentrodaaposta.app

import android.app.Activity
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.util.Base64
import android.util.Log
import android.view.WindowManager
import android.webkit.JavascriptInterface
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider

import bet.franquia.dentrodaaposta.app.printers.MiniPrinter

import com.google.android.gms.tasks.OnCompleteListener
import com.google.firebase.messaging.FirebaseMessaging
import com.google.gson.Gson
import com.mazenrashed.printooth.Printooth
import com.mazenrashed.printooth.data.printable.ImagePrintable
import com.mazenrashed.printooth.data.printable.Printable
import com.mazenrashed.printooth.data.printable.TextPrintable
import com.mazenrashed.printooth.data.printer.DefaultPrinter
import com.mazenrashed.printooth.ui.ScanningActivity
import com.mazenrashed.printooth.utilities.PrintingCallback

import java.io.BufferedReader
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.text.Normalizer
import java.text.SimpleDateFormat
import java.util.Date

class MainActivity : AppCompatActivity() {

    /**
     * Request codes are shared between startActivityForResult and requestPermissions.
     * SCANNING_FOR_PRINTER serves both a scan result and a permission request, which
     * onActivityResult and onRequestPermissionsResult route separately, and filePermission also
     * uses REQUEST_IMAGE as its permission code.
     */
    companion object {
        const val SCANNING_FOR_PRINT = 3
        const val SCANNING_FOR_PRINTER = 4
        const val REQUEST_IMAGE = 5
        const val PERMISSION_BLUETOOTH = 1
        const val PERMISSION_WRITE_STORAGE = 2

        /**
         * Preference keys for the chosen paper width, the last share-image JSON and the last
         * unprinted ticket JSON.
         */
        const val PRINTER_TYPE_REF = "printer"
        const val MESSAGE_RESPONSE_REF = "message"
        const val TICKET_RESPONSE_REF = "ticket"

        /**
         * The chosen width picks both the printer class and the line width in printBluetooth: 58mm
         * gives MiniPrinter and 32 characters, 80mm gives DefaultPrinter and 48.
         */
        const val PRINTER_58_MM = "58mm"
        const val PRINTER_80_MM = "80mm"
    }

    private lateinit var preferences: SharedPreferences
    /**
     * Both base URLs form the host allow-list in isAppUrl; clientUrl is also the default start
     * page and panelUrl the base of the FCM endpoint.
     */
    private val clientUrl = "https://bets.example"
    private val panelUrl = "https://panel.bets.example"
    private val fileType = "image/*"
    /**
     * Order matters: index 0 is the default in readPreferences, and the setup dialog maps list
     * positions straight back into this array.
     */
    private val printerTypes = arrayOf(PRINTER_58_MM, PRINTER_80_MM)
    private lateinit var webview: WebView
    /**
     * Pending WebView upload callback, kept from onShowFileChooser until onActivityResult answers
     * it once and sets it back to null.
     */
    private var filePathCallback: ValueCallback<Array<Uri>>? = null
    /**
     * String form of the content URI of the camera's cache file, rewritten each time the chooser
     * opens.
     */
    private var camFileData: String? = null
    private var selectedPrinterType: String? = null
    // ticket data received from the page, used for printing
    private var resposta: RespostaBilhete? = null
    /**
     * Parsed share payload, restored from preferences on start and replaced on each shareImage
     * call from the page.
     */
    private var mensagem: MensagemComImagem? = null
    /**
     * Null or empty means logged out, and sendFcmToken then sends nothing.
     */
    private var userToken: String? = null

    private val gson = Gson()

    /**
     * Registered under the name "android", so the page calls these as window.android.<method>;
     * Android runs them on a background thread, not on the main thread.
     */
    private val jsInterface = object {

        // The argument is ignored; the two overloads let the page ask with or without one and get
        // the same fixed string.
        @JavascriptInterface
        fun getVersion(data: String): String {
            return "1.3.0"
        }

        @JavascriptInterface
        fun getVersion(): String {
            return "1.3.0"
        }

        // receives data from client (data = ticket data with json format)
        @JavascriptInterface
        fun printTicket(data: String) {
            // save and  prints the data
            resposta = gson.fromJson(data, RespostaBilhete::class.java)
            // The raw JSON is kept until printBluetooth reaches its end, so a ticket still waiting
            // on a permission or a scan survives a restart.
            preferences.edit().putString(TICKET_RESPONSE_REF, data).apply()
            printBluetooth()
        }

        @JavascriptInterface
        fun shareMessage(message: String) {
            // Plain-text share through the system chooser; a toast is shown if nothing can take
            // it.
            val sendIntent = Intent()
            sendIntent.action = Intent.ACTION_SEND
            sendIntent.type = "text/plain"
            sendIntent.putExtra(Intent.EXTRA_TEXT, message)
            val shareIntent = Intent.createChooser(sendIntent, getString(R.string.share_title))

            try {
                startActivity(shareIntent)
            } catch (e: ActivityNotFoundException) {
                shortToast(R.string.share_txt_error)
            }
        }

        @JavascriptInterface
        fun shareOnWhatsApp(data: String) {

            // The phone and text from the JSON are joined into WhatsApp's send URL and opened with
            // ACTION_VIEW, by the app or a browser.
            val message = gson.fromJson(data, WhatsAppMessage::class.java)

            val intent = Intent(Intent.ACTION_VIEW)
            intent.data = Uri.parse(
                "https://api.whatsapp.com/send?phone=" + message.phone + "&text=" +
                        message.text
            )

            try {
                startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                shortToast(R.string.share_wa_error)
            }
        }

        @JavascriptInterface
        fun shareImage(data: String) {
            // Saved before parsing, so the last image payload can be restored by readPreferences
            // after a restart.
            preferences.edit().putString(MESSAGE_RESPONSE_REF, data).apply()
            mensagem = gson.fromJson(data, MensagemComImagem::class.java)
            // Qualified so it calls the activity's shareImage and not this bridge method of the
            // same name.
            this@MainActivity.shareImage()
        }

        // storeId is not used; both overloads open the same setup flow.
        @JavascriptInterface
        fun setupPrinter(storeId: String) {
            selectPrinter()
        }

        @JavascriptInterface
        fun setupPrinter() {
            selectPrinter()
        }

        @JavascriptInterface
        fun copyText(text: String) {
            val clipboard = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
            // "pix" is only the clip's label; the copied content is text.
            val clip = ClipData.newPlainText("pix", text)
            clipboard.setPrimaryClip(clip)
            shortToast(R.string.copied_text)
        }

        @JavascriptInterface
        fun onLogin(userToken: String) {

            // Persisted so readPreferences restores the login. The field is set before
            // loadFcmToken because sendFcmToken returns early while userToken is empty.
            preferences.edit().putString("userToken", userToken).apply()
            this@MainActivity.userToken = userToken
            loadFcmToken()

        }

        @JavascriptInterface
        fun onLogout() {
            // The empty FCM token is sent while userToken is still set, since sendFcmToken does
            // nothing once the token is cleared.
            sendFcmToken("")
            // Stored as an empty string rather than removed; readPreferences then loads "", which
            // every check here treats as logged out.
            preferences.edit().putString("userToken", "").apply()
            this@MainActivity.userToken = null
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // Must run before the bridge or loadFcmToken touch the lateinit preferences.
        readPreferences()

        webview = WebView(this)
        // Downloads are handed to an outside app through ACTION_VIEW on the download URL.
        webview.setDownloadListener { url, userAgent, contentDisposition, mimeType, contentLength ->
            // Handle the download here
            val intent = Intent(Intent.ACTION_VIEW)
            intent.data = Uri.parse(url)
            try {
                startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                shortToast(R.string.open_error)
            }
        }

        webview.webChromeClient = object : WebChromeClient() {
            override fun onShowFileChooser(
                webView: WebView, filePathCallback: ValueCallback<Array<Uri>>,
                fileChooserParams: FileChooserParams
            ): Boolean {
                // Returning false tells the WebView no chooser was shown; after a permission
                // prompt the page has to open it again. Returning true commits to answering the
                // callback later in onActivityResult.
                if (filePermission() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    this@MainActivity.filePathCallback = filePathCallback
                    val contentSelectionIntent = Intent(Intent.ACTION_GET_CONTENT)
                    contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE)
                    // Limits the content picker to images.
                    contentSelectionIntent.type = fileType
                    val chooserIntent = Intent(Intent.ACTION_CHOOSER)
                    chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent)
                    chooserIntent.putExtra(Intent.EXTRA_TITLE, "Escolher arquivo")
                    // The camera writes its photo to a cache file; requestImage returns its URI
                    // when the result carries no content.
                    val photo = File(cacheDir, "images/photo.jpg").apply { parentFile?.mkdirs() }
                    val photoUri = FileProvider.getUriForFile(
                        this@MainActivity, "bet.franquia.dentrodaaposta.app.fileprovider", photo
                    )
                    // Kept so requestImage can return this URI when the camera writes to the file
                    // and sends back no data.
                    camFileData = photoUri.toString()
                    val captureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                    captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri)
                    captureIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                    // The camera capture is offered as an extra entry beside the content pickers
                    // in the same chooser.
                    chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, arrayOf(captureIntent))
                    startActivityForResult(chooserIntent, REQUEST_IMAGE)
                    return true
                }
                return false
            }
        }

        // Only the sites' own pages load here, where the bridge is; links to others open outside.
        webview.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                // False lets the WebView load the page itself; true cancels it there after handing
                // the URL to another app.
                if (isAppUrl(Uri.parse(url))) return false
                try {
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                } catch (e: ActivityNotFoundException) {
                    shortToast(R.string.open_error)
                }
                return true
            }
        }

        webview.addJavascriptInterface(jsInterface, "android")
        // JavaScript must be on for both the site and the bridge; DOM storage enables the page's
        // web storage.
        webview.settings.javaScriptEnabled = true
        webview.settings.domStorageEnabled = true
        webview.settings.builtInZoomControls = false
        webview.settings.setSupportZoom(false)

        // A deep link replaces the start page only when isAppUrl accepts it; an http link or a
        // link to another host opens clientUrl instead.
        var url = clientUrl

        val intentData = intent?.data
        if (intentData != null && isAppUrl(intentData)) {
            url = intentData.toString()
        }

        webview.loadUrl(url)
        setContentView(webview)

        // At start the FCM token is sent only if a login was restored; otherwise onLogin fetches
        // it again later. The "all" topic gets broadcast pushes.
        loadFcmToken()
        subscribeToFCMTopic("all")

    }

    /**
     * Requires https and a host equal, ignoring case, to the host of clientUrl or panelUrl; path
     * and query are not checked. A URI without a host is rejected at once.
     */
    private fun isAppUrl(uri: Uri): Boolean {
        val host = uri.host ?: return false
        return uri.scheme.equals("https", ignoreCase = true) &&
                listOf(clientUrl, panelUrl).any { Uri.parse(it).host.equals(host, ignoreCase = true) }
    }

    private fun loadFcmToken() {

        // Asynchronous: the listener runs once the token is ready. The token is cached under
        // "fcmToken" and then sent, which happens only when logged in.
        FirebaseMessaging.getInstance().token.addOnCompleteListener(OnCompleteListener { task ->
            if (!task.isSuccessful) {
                Log.w("MyApp", "Fetching FCM registration token failed", task.exception)
                return@OnCompleteListener
            }

            val fcmToken = task.result
            preferences.edit().putString("fcmToken", fcmToken).apply()
            sendFcmToken(fcmToken)
        })
    }


    private fun subscribeToFCMTopic(topic: String) {

        // The outcome is only logged; a failed subscription is not retried.
        FirebaseMessaging.getInstance().subscribeToTopic(topic)
            .addOnCompleteListener { task ->
                var msg = "Subscribed to topic $topic"
                if (!task.isSuccessful) {
                    msg = "Subscribe failed to topic $topic"
                    Log.w("MyApp", "FCM subscription failed", task.exception)
                }
                Log.d("MyApp", msg)
            }
    }

    private fun sendFcmToken(token: String) {

        // Skips the request when logged out, so a token fetched before login is not sent until
        // onLogin fetches it again.
        if(userToken.isNullOrEmpty()) {
            return
        }

        val reqUrl = URL("$panelUrl/api/fcm")
        // A single form field; on logout the body is "token_fcm=" with an empty value.
        val postData = "token_fcm=$token"
        // The user's bearer token, read now on the calling thread so a later logout cannot change
        // the request already queued.
        val bearerToken = userToken

        // The request runs on a new thread because Android rejects network calls on the main
        // thread.
        Thread {

            val conn = reqUrl.openConnection() as HttpURLConnection

            conn.requestMethod = "POST"
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
            // writeBytes writes one byte per char, so the character count equals the byte count
            // sent.
            conn.setRequestProperty("Content-Length", postData.length.toString())
            conn.setRequestProperty("Authorization", "Bearer $bearerToken")


            conn.useCaches = false

            try {

                DataOutputStream(conn.outputStream).use { stream ->
                    stream.writeBytes(postData)
                }

                // Reading responseCode completes the request. Codes of 400 and up have their error
                // body logged line by line; a successful body is not read.
                if (conn.responseCode >= 400) {
                    Log.d("MyApp", "Ocorreu um problema na conexao")
                    Log.d("MyApp", conn.responseMessage.toString())

                    val br = BufferedReader(InputStreamReader(conn.errorStream))

                    var line: String? = br.readLine()
                    // Logging stops at the end of the stream or at the first empty line.
                    while (!line.isNullOrEmpty()) {
                        Log.d("MyApp", line)
                        line = br.readLine()
                    }
                    br.close()

                }

            } catch (e: Exception) {
                // Any failure, from connecting to reading, is only logged, with no retry.
                Log.d("MyApp", e.message.toString())
            } finally {
                // Runs on every path so the connection is released.
                conn.disconnect()
            }
        }.start()


    }

    // aqui ele ta perguntando se pode acessar imagens e câmera
    private fun filePermission(): Boolean {
        val writable = "android.permission.WRITE_EXTERNAL_STORAGE"
        val camera = "android.permission.CAMERA"

        // Android 13 (TIRAMISU) never grants the storage write permission, so only the camera is
        // checked there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
            (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU && ContextCompat
                .checkSelfPermission(this, writable) != PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(this, camera) != PackageManager.PERMISSION_GRANTED)
        ) {
            // Both permissions are requested even when only one is missing, under REQUEST_IMAGE.
            ActivityCompat.requestPermissions(this, arrayOf(writable, camera), REQUEST_IMAGE)
            return false
        }

        return true
    }

    private fun readPreferences() {
        // Activity-private preferences, shared by every read and write in this class.
        preferences = getPreferences(Context.MODE_PRIVATE)
        // Falls back to 58mm when no width has been chosen yet.
        selectedPrinterType = preferences.getString(PRINTER_TYPE_REF, printerTypes[0])
        val ticket = preferences.getString(TICKET_RESPONSE_REF, null)
        // Restores an unprinted ticket so a later permission or scan result can still print it.
        if(!ticket.isNullOrEmpty()) {
            resposta = gson.fromJson(ticket, RespostaBilhete::class.java)
        }

        val message = preferences.getString(MESSAGE_RESPONSE_REF, null)
        if(!message.isNullOrEmpty()) {
            mensagem = gson.fromJson(message, MensagemComImagem::class.java)
        }

        // May be null or, after a logout, an empty string.
        userToken = preferences.getString("userToken", null)
    }

    // MARK: activity
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Any non-OK result, such as a cancelled chooser or scan, answers a pending upload with
        // null so the page can open the chooser again; with nothing pending the call does nothing.
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                // After a successful scan, the action that started the pairing runs again.
                SCANNING_FOR_PRINT -> printBluetooth()
                SCANNING_FOR_PRINTER -> selectPrinter()
                REQUEST_IMAGE -> requestImage(data)
            }
        } else {
            filePathCallback?.onReceiveValue(null)
            filePathCallback = null
        }
    }

    private fun requestImage(data: Intent?) {
        // Returns when no upload is waiting, for example after a printer scan.
        if (filePathCallback == null) return
        var output: Uri? = null
        var results: Array<Uri>? = null

        var clipData: ClipData? = null

        var dataString: String? = null
        try {
            clipData = data?.clipData
            dataString = data?.dataString
        } catch (_: Exception) {
        }

        // Camera case: a capture with EXTRA_OUTPUT returns no data, so the cache file's URI is
        // used. A gallery pick carries a dataString and takes the other branch.
        if (clipData == null && dataString == null && camFileData != null) {
            results = arrayOf(Uri.parse(camFileData))
        } else {
            // First tries a thumbnail Bitmap under the extra "data" and inserts it into MediaStore
            // to get a URI. When there is no Bitmap the cast throws, and the picked dataString is
            // used instead.
            output = try {
                val photo = data?.extras?.get("data") as Bitmap
                val bytes = ByteArrayOutputStream()
                photo.compress(Bitmap.CompressFormat.JPEG, 100, bytes)
                try {
                    dataString = MediaStore.Images.Media.insertImage(contentResolver, photo, null, null)
                } catch (_: Exception) {
                }
                Uri.parse(dataString)
            } catch (_: Exception) {
                dataString?.let { Uri.parse(dataString) }
            }
            // The page always gets a single URI from this branch.
            results = arrayOf(output!!)
        }
        // Answer once, then clear so a later cancel does not answer again.
        filePathCallback!!.onReceiveValue(results)
        filePathCallback = null
    }

    // MARK: impressora
    private fun selectPrinter() {

        // False means a permission prompt or a scan is pending; the result callbacks call
        // selectPrinter again.
        if(!pairPrinter(SCANNING_FOR_PRINTER)) {
            return
        }

        // Not null here, since pairPrinter returns true only when a printer is paired.
        val printer = Printooth.getPairedPrinter()
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.paired_printer, printer!!.name, printer.address))
            .setSingleChoiceItems(
                printerTypes, printerTypes.indexOf(selectedPrinterType)
            ) { _, i ->
                selectedPrinterType = printerTypes[i]
                // A tap saves the width at once; no confirm button is needed.
                preferences.edit().putString(PRINTER_TYPE_REF, selectedPrinterType).apply()
            }
            .setPositiveButton(R.string.pair) { dialog, _ ->
                Printooth.removeCurrentPrinter()
                // With the printer forgotten, pairPrinter launches a new scan, and
                // onActivityResult reopens this dialog afterwards.
                pairPrinter(SCANNING_FOR_PRINTER)
                dialog.dismiss()
            }
            .setNegativeButton(R.string.close) { dialog, _ -> dialog.dismiss() }
            .create()
            .show()
    }

    private fun pairPrinter(code: Int): Boolean {

        // API 31 (S) and later use the BLUETOOTH_SCAN permission; older versions use BLUETOOTH.
        val permission =
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S)
                "android.permission.BLUETOOTH"
            else
                "android.permission.BLUETOOTH_SCAN"

        // Only one permission is checked, though on S and later both SCAN and CONNECT are
        // requested together.
        if (ContextCompat.checkSelfPermission(this, permission)
            != PackageManager.PERMISSION_GRANTED
        ) {

            val permissionList =
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S)
                    arrayOf("android.permission.BLUETOOTH")
                else
                    arrayOf("android.permission.BLUETOOTH_SCAN", "android.permission.BLUETOOTH_CONNECT")

            // Setup asks under its own code, so the grant resumes the setup rather than printing.
            ActivityCompat.requestPermissions(
                this,
                permissionList,
                if (code == SCANNING_FOR_PRINTER) SCANNING_FOR_PRINTER else PERMISSION_BLUETOOTH
            )
            return false
        }

        // Printooth keeps the paired printer between calls, so a scan is needed only when none is
        // stored.
        if (!Printooth.hasPairedPrinter()) {
            val scanningIntent = Intent(this, ScanningActivity::class.java)
            startActivityForResult(scanningIntent, code)
            // the caller is run again from onActivityResult once a printer is paired
            return false
        }

        return true
    }

    // MARK: impressão
    private fun printBluetooth() {

        // Stops while a permission or a scan is pending; the result callbacks re-enter here.
        if(!pairPrinter(SCANNING_FOR_PRINT)) {
            return
        }

        // The ticket comes from printTicket or from the copy restored from preferences.
        if(resposta == null) {
            shortToast(R.string.ticket_not_found)
            return
        }

        // Any stored value other than the two widths falls back to DefaultPrinter.
        val printer = when (selectedPrinterType) {
            PRINTER_58_MM -> MiniPrinter()
            PRINTER_80_MM -> DefaultPrinter()
            else -> DefaultPrinter()
        }

        val printing = Printooth.printer(printer)
        printing.setPrintingCallback(object : PrintingCallback {
            override fun connectingWithPrinter() {
            }

            override fun printingOrderSentSuccessfully() {
                shortToast(R.string.print_success)
            }

            override fun connectionFailed(error: String) {
                shortToast(R.string.print_connection_failed)
                // A failed connection forgets the printer, so the next print starts a new scan.
                Printooth.removeCurrentPrinter()
            }

            override fun onError(error: String) {
                shortToast(R.string.print_error)
            }

            override fun onMessage(message: String) {
                shortToast(getString(R.string.print_message, message))
            }

            override fun disconnected() {
                shortToast(getString(R.string.disconnected_printer))
            }
        })

        // Line width in characters for the separators and for word wrapping.
        val charsPerLine = when (selectedPrinterType) {
            PRINTER_58_MM -> 32
            PRINTER_80_MM -> 48
            else -> 32
        }

        // The quoted 'as' is a literal word between date and time.
        val sdf = SimpleDateFormat("dd/MM/yyyy 'as' HH:mm:ss")
        val opts = BitmapFactory.Options()
        // Keeps the logo at its own pixel size instead of scaling it to the screen density.
        opts.inScaled = false
        val logo = BitmapFactory.decodeResource(resources, R.drawable.logo, opts)
        
        // full ticket print

        resposta!!.let {

            val cod = it.BILHETE.cod
            // The server marks breaks as "<br/> ", which become newlines; text fields go through
            // unaccent before printing.
            val status = unaccent(it.BILHETE.status.replace("<br/> ", "\n"))
            val nome = unaccent(it.BILHETE.nome)
            val cambista = unaccent(it.BILHETE.cambista)
            val data = it.BILHETE.data
            val hora = it.BILHETE.hora
            // The server's timestamp is used when present; otherwise the device time is formatted.
            val impresso = it.BILHETE.agora ?: sdf.format(Date())
            val qtde = it.ITENS.size
            val separator = "=".repeat(charsPerLine)
            val aposta = it.BILHETE.valor_aposta
            val cotacao = it.BILHETE.cotacao
            val retorno = it.BILHETE.retorno
            // A null or blank message falls back to the default footer string.
            val textoRodape = it.BILHETE.mensagem.let { x ->
                if(x == null || x.isBlank())
                    getString(R.string.default_ticket_message)
                else
                    x
            }

            val rodape = splitInLinesByLength(unaccent(textoRodape), charsPerLine)

            // List order is print order: logo, ticket code in large type, heading, then the client
            // block ending in a separator.
            val printables: ArrayList<Printable> = arrayListOf(
                ImagePrintable.Builder(logo)
                    .setAlignment(DefaultPrinter.ALIGNMENT_CENTER)
                    .setNewLinesAfter(2)
                    .build(),
                TextPrintable.Builder()
                    .setText(cod)
                    .setAlignment(DefaultPrinter.ALIGNMENT_CENTER)
                    .setFontSize(DefaultPrinter.FONT_SIZE_LARGE)
                    .setNewLinesAfter(1)
                    .build(),
                TextPrintable.Builder()
                    .setText("COMPROVANTE DE APOSTA")
                    .setAlignment(DefaultPrinter.ALIGNMENT_CENTER)
                    .setFontSize(DefaultPrinter.FONT_SIZE_NORMAL)
                    .setNewLinesAfter(1)
                    .build(),
                TextPrintable.Builder()
                    .setText("CLIENTE: " + nome +
                            "\nCOLABORADOR: " + cambista +
                            "\nDATA: " + data + " as " + hora +
                            "\nSTATUS: " + status + '\n' + separator + '\n')
                    .setFontSize(DefaultPrinter.FONT_SIZE_NORMAL)
                    .setEmphasizedMode(DefaultPrinter.EMPHASIZED_MODE_NORMAL)
                    .setNewLinesAfter(1)
                    .build()
            )

            // One block per bet item: country and league, date and time, the match, then the bet
            // with its odds wrapped to the line width.
            for (item in it.ITENS) {

                val paisCamp = unaccent(item.PAIS) + " - " + unaccent(item.CAMPEONATO)
                val datahora = item.DATA + " as " + item.HORA
                val partida = unaccent(item.MANDANTE) + " x " + unaccent(item.VISITANTE)
                val formattedText = splitInLinesByLength(
                    unaccent(item.APOSTA) + " " + "[${item.COTA}]" + "\n",
                    charsPerLine
                )

                printables += TextPrintable.Builder()
                    .setText(
                        paisCamp +
                                '\n' + datahora +
                                '\n' + partida +
                                '\n' + formattedText
                    )
                    .setNewLinesAfter(1)
                    .build()
            }

            // Totals between two separators; the number of games is the item count.
            printables += TextPrintable.Builder()
                .setText(
                    separator +
                            "\nNo. DE JOGOS: " + qtde +
                            "\nAPOSTA: R$ " + aposta +
                            "\nCOTACAO: " + cotacao +
                            "\nRETORNO: R$ " + retorno +
                            '\n' + separator + '\n'
                )
                .setNewLinesAfter(1)
                .build()

            printables += TextPrintable.Builder()
                .setText(rodape)
                .setAlignment(DefaultPrinter.ALIGNMENT_CENTER)
                .setNewLinesAfter(2)
                .build()

            printables += TextPrintable.Builder()
                .setText("Impresso: " + impresso + "\n\n" + separator + "\n")
                .setNewLinesAfter(2)
                .build()

            // The result is reported through the callbacks set above.
            printing.print(printables)
        }
        // The saved copy is dropped once printing is sent, while resposta stays in memory.
        if(preferences.contains(TICKET_RESPONSE_REF)) {
            preferences.edit().remove(TICKET_RESPONSE_REF).apply()
        }
    }

    private fun shareImage() {

        // The image goes to the app's cache. Android 13 (TIRAMISU) never grants this permission, so
        // it is asked for only before that.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") !=
            PackageManager.PERMISSION_GRANTED
        ) {

            ActivityCompat.requestPermissions(
                this,
                arrayOf("android.permission.WRITE_EXTERNAL_STORAGE"),
                PERMISSION_WRITE_STORAGE
            )
            return
        }



        mensagem!!.let {
            // below line is used to convert
            // base64 string to bitmap image
            val decodedBytes: ByteArray = Base64.decode(it.imagem, Base64.DEFAULT)

            // creating a bitmap from the
            // string we get from api
            val bitmap = BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.size)

            // below code is used to create a content provider
            // using which we will share our image to other apps.
            // creating a new file for the image.
            val imagesFolder = File(cacheDir, "images")
            // A fixed name, so each share overwrites the previous image.
            val fileName = "ticket.png"
            try {
                imagesFolder.mkdirs()

                // the below line is use to create a new file with the file path and file name.
                val file = FileOutputStream("$imagesFolder/$fileName")

                // below line is used to compress the image into png format.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, file)

                // below line is used to flush
                // and close the file.
                file.close()
            } catch (e: IOException) {
                e.printStackTrace()
                shortToast(R.string.share_img_error)
                return
            }

            // below line is used to get the
            // image file according to file we have created.
            val myImageFile = File(imagesFolder, fileName)

            // below line is the path of our image.
            val imageUri = FileProvider.getUriForFile(
                this,
                "bet.franquia.dentrodaaposta.app.fileprovider",
                myImageFile
            )
                // now imageUri has the location where the image is stored.
            if(imageUri  == null) {
                shortToast(R.string.share_img_error)
                return
            }

            // create a new intent
            val intent = Intent()

            // below line is used to set the action
            // fro our intent as send action.
            intent.action = Intent.ACTION_SEND

            intent.putExtra(Intent.EXTRA_TEXT, it.texto)

            // in below line we are passing our extra stream which
            // we are getting from bitmap path of our image.
            intent.putExtra(Intent.EXTRA_STREAM, imageUri)

            // Together with the read grant below, this lets the receiving app open the content
            // URI.
            intent.setDataAndType(imageUri, "image/*")
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)

            val shareIntent = Intent.createChooser(intent, getString(R.string.share_title))

            try {
                startActivity(shareIntent)
            } catch (e: ActivityNotFoundException) {
                shortToast(R.string.share_wa_error)
            }
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the first result is checked. A grant resumes printing or the printer setup, whichever
        // asked. The file chooser's REQUEST_IMAGE is not matched, so the page has to open it again.
        if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
           when (requestCode) {
                // PERMISSION_BLUETOOTH is the code pairPrinter uses for print requests, so a grant
                // resumes printing.
                PERMISSION_BLUETOOTH -> printBluetooth()
                SCANNING_FOR_PRINTER -> selectPrinter()
                PERMISSION_WRITE_STORAGE -> shareImage()
            }
        }
    }

    override fun onBackPressed() {
        // Back walks the WebView history first and leaves the activity only at its start.
        if (webview.canGoBack()) webview.goBack() else super.onBackPressed()
    }

    // MARK: helpers
    private fun unaccent(text: CharSequence): String {
        // NFD splits accented letters into a base letter plus combining marks, and the regex then
        // drops the marks; the ordinal signs are replaced by plain letters. For example, "São
        // Paulo 1º" becomes "Sao Paulo 1o".
        val temp = Normalizer.normalize(text, Normalizer.Form.NFD)
        val regex = Regex("\\p{InCombiningDiacriticalMarks}+")
        return regex.replace(temp, "")
            .replace("º", "o")
            .replace("ª", "a")
    }

    /**
     * Greedy wrap on spaces: each word is appended with a trailing space, and the buffer is
     * flushed when the word plus one space would pass the length. With "ab cd ef" and length 6,
     * "ab cd " fills exactly 6, and "ef" would make 9, so the lines are "ab cd " and "ef ". A word
     * longer than the length is not broken.
     */
    fun splitInLinesByLength(text: CharSequence, length: Int): String {
        val delimiter = ' '
        val list = mutableListOf<String>()
        val builder = StringBuilder()

        for (word in text.split(delimiter)) {
            if (builder.length + word.length + 1 > length) {
                list += builder.toString()
                builder.clear()
            }
            builder.append(word).append(delimiter)
        }

        if (builder.isNotEmpty()) {
            list += builder.toString()
        }

        // Joined with the platform line separator, which is "\n" on Android.
        return list.joinToString(System.lineSeparator())
    }

    /**
     * The overloads take either a ready string or a string resource id.
     */
    fun shortToast(text: String) {
        Toast
            .makeText(this, text, Toast.LENGTH_SHORT)
            .show()
    }

    fun shortToast(id: Int) {
        Toast
            .makeText(this, id, Toast.LENGTH_SHORT)
            .show()
    }

    private fun isAppInstalled(packageName: String): Boolean {
        return try {
            // getPackageInfo throws NameNotFoundException when the package is absent, and that
            // becomes false.
            packageManager.getPackageInfo(packageName, 0)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }

    fun getWhatsappPackage(): String {
        // The business variant is preferred when it is installed.
        if(isAppInstalled("com.whatsapp.w4b")) {
            return "com.whatsapp.w4b"
        }

        return "com.whatsapp"
    }
}
