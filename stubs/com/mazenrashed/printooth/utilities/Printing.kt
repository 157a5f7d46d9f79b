// Stand-in for Printooth's printing: sends printables to the paired printer over an RFCOMM socket
// on a worker thread and reports to a PrintingCallback on the main thread.
package com.mazenrashed.printooth.utilities

import android.bluetooth.BluetoothAdapter
import android.os.Handler
import android.os.Looper
import com.mazenrashed.printooth.data.printable.Printable
import com.mazenrashed.printooth.data.printer.DefaultPrinter
import java.io.IOException
import java.util.UUID

interface PrintingCallback {
    fun connectingWithPrinter()
    fun printingOrderSentSuccessfully()
    fun connectionFailed(error: String)
    fun onError(error: String)
    fun onMessage(message: String)
    fun disconnected()
}

class Printing(private val printer: DefaultPrinter, private val address: String) {
    private val serialPort = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
    private val main = Handler(Looper.getMainLooper())
    private var callback: PrintingCallback? = null

    fun setPrintingCallback(callback: PrintingCallback) {
        this.callback = callback
    }

    fun print(printables: List<Printable>) {
        Thread {
            main.post { callback?.connectingWithPrinter() }
            val socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)
                .createRfcommSocketToServiceRecord(serialPort)
            try {
                socket.connect()
            } catch (e: IOException) {
                main.post { callback?.connectionFailed(e.message ?: e.toString()) }
                return@Thread
            }
            try {
                socket.outputStream.apply {
                    write(DefaultPrinter.INIT)
                    printables.forEach { write(it.getPrintableByteArray(printer)) }
                    flush()
                }
                main.post { callback?.printingOrderSentSuccessfully() }
            } catch (e: IOException) {
                main.post { callback?.onError(e.message ?: e.toString()) }
            } finally {
                socket.close()
            }
        }.start()
    }
}
