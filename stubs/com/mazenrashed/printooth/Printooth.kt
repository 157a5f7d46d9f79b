// Stand-in for the Printooth library, which no registry here serves: keeps the paired Bluetooth
// printer in SharedPreferences and hands out the object that prints on it.
package com.mazenrashed.printooth

import android.content.Context
import android.content.SharedPreferences
import com.mazenrashed.printooth.data.printer.DefaultPrinter
import com.mazenrashed.printooth.utilities.Printing

object Printooth {
    private const val NAME = "name"
    private const val ADDRESS = "address"
    private lateinit var preferences: SharedPreferences

    class PairedPrinter(val name: String?, val address: String)

    fun init(context: Context) {
        preferences = context.getSharedPreferences("printooth", Context.MODE_PRIVATE)
    }

    fun setPrinter(name: String?, address: String) {
        preferences.edit().putString(NAME, name).putString(ADDRESS, address).apply()
    }

    fun hasPairedPrinter() = preferences.contains(ADDRESS)

    fun getPairedPrinter(): PairedPrinter? =
        preferences.getString(ADDRESS, null)?.let { PairedPrinter(preferences.getString(NAME, null), it) }

    fun removeCurrentPrinter() {
        preferences.edit().remove(NAME).remove(ADDRESS).apply()
    }

    fun printer(printer: DefaultPrinter) = Printing(printer, getPairedPrinter()!!.address)
}
