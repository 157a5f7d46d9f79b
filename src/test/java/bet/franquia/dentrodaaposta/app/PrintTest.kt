/*
 * Follows a ticket from the page to the printer. It goes through printTicket and setupPrinter on
 * the bridge, the Bluetooth permission request, the Printooth scan activity and the paper-width
 * dialog, and ends with the bytes written to a Bluetooth socket whose output lands in printed. The
 * bonded device is set up before each launch. grantBluetooth answers the permission request and
 * also installs the capturing stream. Printing ends on another thread, so each check first waits
 * for the outcome toast.
 */
package bet.franquia.dentrodaaposta.app

import android.app.Activity
import android.app.AlertDialog
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.os.Looper
import android.view.ViewGroup
import android.widget.ListView
import com.mazenrashed.printooth.Printooth
import com.mazenrashed.printooth.ui.ScanningActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.PipedOutputStream
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class PrintTest {
    private val device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55")
    private val printed = ByteArrayOutputStream()
    /**
     * ISO-8859-1 maps each byte to one char of the same value. So text[i].code reads byte i as 0
     * to 255, and ESC/POS commands can be matched as strings.
     */
    private val text get() = String(printed.toByteArray(), Charsets.ISO_8859_1)
    private lateinit var activity: MainActivity

    /**
     * agora gives a quoted string or, when null, the JSON literal null: ticket(null, x) gives
     * "agora": null. The status holds a <br/>, and the names and teams carry accents, so the
     * output shows how both are handled.
     */
    private fun ticket(agora: String?, mensagem: String) = """{"resposta": true,
        "BILHETE": {"cod": "AB12", "data": "18/12/2026", "hora": "10:00", "status": "Aberto<br/> Pago",
          "valor_aposta": "10,00", "cotacao": "4,50", "retorno": "45,00", "nome": "João Araújo",
          "cambista": "Zé", "agora": ${agora?.let { "\"$it\"" }}, "mensagem": "$mensagem"},
        "ITENS": [${item("Grêmio", "São Paulo", "1,50")}, ${item("Bahia", "Ceará", "3,00")}]}"""

    private fun item(home: String, away: String, odds: String) = """{"PAIS": "Brasil",
        "CAMPEONATO": "Série A", "MANDANTE": "$home", "VISITANTE": "$away", "DATA": "20/12",
        "HORA": "16:00", "COTA": "$odds", "RESULTADO": {"casa": "0", "fora": "0"},
        "APOSTA": "Vencedor do encontro: $home vence no tempo regulamentar"}"""

    @Before
    fun printer() {
        // Set before launch, so the device is bonded and named when the app or the scan activity
        // looks for printers.
        shadowOf(device).setName("MPT-II")
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(setOf(device))
        activity = launch()
    }

    /**
     * Asserts that the pending permission request has this code and grants it as the user would.
     * It then gives the socket its capturing stream.
     */
    private fun grantBluetooth(requestCode: Int = MainActivity.PERMISSION_BLUETOOTH) {
        activity.grantRequested(requestCode)
        // The socket is the printer: what the app writes to it is kept here.
        shadowOf(device.createRfcommSocketToServiceRecord(UUID.randomUUID()))
            .setOutputStream(object : PipedOutputStream() {
                // write is overridden so the bytes land in printed; no reader is connected to the
                // pipe.
                override fun write(b: Int) = printed.write(b)
                override fun write(b: ByteArray, off: Int, len: Int) = printed.write(b, off, len)
            })
    }

    /**
     * Runs the main looper until the latest toast shows the given string. It fails after the five
     * seconds of waitFor.
     */
    private fun waitForToast(id: Int) = waitFor { ShadowToast.getTextOfLatestToast() == activity.getString(id) }

    private fun printTicket(json: String, outcome: Int) {
        activity.bridge("printTicket", json)
        waitForToast(outcome)
    }

    @Test
    fun printsTheWholeTicketOnThePrinterPickedWhenScanning() {
        // The ticket is sent before any permission is granted. The app asks for Bluetooth first
        // and, once that is granted, starts a scan for SCANNING_FOR_PRINT before it prints.
        activity.bridge("printTicket", ticket("18/12/2026 as 10:05:00",
            "Aposte com responsabilidade e boa sorte na próxima rodada"))
        grantBluetooth()
        val scan = shadowOf(activity).nextStartedActivityForResult
        assertEquals(MainActivity.SCANNING_FOR_PRINT, scan.requestCode)
        // The picker is built from the intent the app started, and its list shows the bonded
        // printer as name and address. Clicking that item sets RESULT_OK, which is then fed back
        // to the app.
        val picker = Robolectric.buildActivity(ScanningActivity::class.java, scan.intent).setup().get()
        val list = picker.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ListView
        assertEquals("MPT-II\n00:11:22:33:44:55", list.adapter.getItem(0))
        shadowOf(list).performItemClick(0)
        assertEquals(Activity.RESULT_OK, shadowOf(picker).resultCode)
        shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK, null)
        waitForToast(R.string.print_success)

        // No paper type was chosen and the rule is 32 characters. After 80mm is picked, it is 48.
        val rule = "=".repeat(32)
        // These are, from DefaultPrinter, INIT (1B 40), alignment(ALIGNMENT_CENTER) and the
        // four-byte GS v 0 header, so the centered logo comes first.
        assertTrue(text.startsWith("\u001B@\u001Ba\u0001\u001Dv0\u0000"))
        // The logo: width in bytes of 8 dots and height, each in two bytes, then its dark dots.
        val logoBytes = text[9].code + 256 * text[10].code
        assertTrue(logoBytes in 1..384 / 8)
        // The dots start at byte 13 and span width times height bytes. A 0xFF byte, eight dark
        // dots in a row, shows the logo was not printed blank.
        assertTrue(text.substring(13, 13 + logoBytes * (text[11].code + 256 * text[12].code)).any { it.code == 0xFF })
        // The code prints centered, in FONT_SIZE_LARGE, with emphasis off. Accents are dropped, so
        // João Araújo prints as Joao Araujo, and <br/> becomes a line break. Long bets and
        // messages wrap between words, each word followed by a space, so no line passes 32
        // characters: adding boa to "Aposte com responsabilidade e" would make 33.
        for (part in listOf("\u001Ba\u0001\u001D!\u0011\u001BE\u0000AB12\n", "COMPROVANTE DE APOSTA\n",
            "CLIENTE: Joao Araujo\nCOLABORADOR: Ze\nDATA: 18/12/2026 as 10:00\nSTATUS: Aberto\nPago\n$rule\n",
            "Brasil - Serie A\n20/12 as 16:00\nGremio x Sao Paulo\n" +
                    "Vencedor do encontro: Gremio \nvence no tempo regulamentar \n[1,50]\n",
            "Bahia x Ceara\nVencedor do encontro: Bahia \nvence no tempo regulamentar \n[3,00]\n",
            "$rule\nNo. DE JOGOS: 2\nAPOSTA: R$ 10,00\nCOTACAO: 4,50\nRETORNO: R$ 45,00\n$rule\n",
            "\u001Ba\u0001\u001D!\u0000\u001BE\u0000Aposte com responsabilidade e \nboa sorte na proxima rodada \n\n",
            "Impresso: 18/12/2026 as 10:05:00\n\n$rule\n")) {
            assertTrue(part, text.contains(part))
        }
        // No run of = is longer than the rule, so the rule matches the line width.
        assertFalse(text.contains("$rule="))
        // Once printed, the ticket is no longer held under TICKET_RESPONSE_REF in the activity's
        // preferences.
        assertFalse(activity.getPreferences(Context.MODE_PRIVATE).contains(MainActivity.TICKET_RESPONSE_REF))
    }

    @Test
    fun setupPrinterKeepsThePaperTypeAndPairsAnew() {
        // A printer is already paired, so once permission is granted setupPrinter shows the paper
        // dialog for it rather than a scan.
        Printooth.setPrinter("MPT-II", "00:11:22:33:44:55")
        activity.bridge("setupPrinter", "loja 1")
        // The grant resumes the setup.
        grantBluetooth(MainActivity.SCANNING_FOR_PRINTER)
        var dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Impressora: MPT-II (00:11:22:33:44:55)", shadowOf(dialog).title)
        assertEquals(listOf("58mm", "80mm"), shadowOf(dialog).items.map { it.toString() })
        // 58mm is checked when no paper type has been kept.
        assertEquals(0, dialog.listView.checkedItemPosition)
        shadowOf(dialog).clickOnItem(1)
        // Picking 80mm and pressing the negative button keeps that choice and the paired printer.
        // The idle() call lets the dismissal run.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(dialog.isShowing)

        // A blank message prints default_ticket_message, and a null agora prints the current time
        // in the same format.
        printTicket(ticket(null, " "), R.string.print_success)
        // On 80mm paper, the rule and the line width are 48 characters.
        val rule = "=".repeat(48)
        assertTrue(text.contains("RETORNO: R$ 45,00\n$rule\n"))
        assertFalse(text.contains("$rule="))
        assertTrue(text.contains(activity.getString(R.string.default_ticket_message)))
        assertTrue(Regex("Impresso: \\d\\d/\\d\\d/\\d{4} as \\d\\d:\\d\\d:\\d\\d\n").containsMatchIn(text))

        // The dialog reopens with 80mm checked, so the choice was kept. The positive button
        // forgets the printer and starts a new scan.
        activity.bridge("setupPrinter")
        dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(1, dialog.listView.checkedItemPosition)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(Printooth.hasPairedPrinter())
        assertEquals(MainActivity.SCANNING_FOR_PRINTER, shadowOf(activity).nextStartedActivityForResult.requestCode)
    }

    @Test
    fun aFailedConnectionForgetsThePrinter() {
        Printooth.setPrinter("MPT-II", "00:11:22:33:44:55")
        activity.bridge("setupPrinter")
        grantBluetooth(MainActivity.SCANNING_FOR_PRINTER)
        // The printer is off: the connection is closed and fails.
        val socket = device.createRfcommSocketToServiceRecord(UUID.randomUUID())
        socket.close()
        shadowOf(socket).setConnectException(IOException("off"))

        // The failed connection toasts print_connection_failed and removes the paired printer, so
        // the next printTicket starts a scan again.
        printTicket(ticket(null, ""), R.string.print_connection_failed)
        assertFalse(Printooth.hasPairedPrinter())
        activity.bridge("printTicket", ticket(null, ""))
        assertEquals(MainActivity.SCANNING_FOR_PRINT, shadowOf(activity).nextStartedActivityForResult.requestCode)
    }
}
