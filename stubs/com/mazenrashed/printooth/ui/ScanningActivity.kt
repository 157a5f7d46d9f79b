// Stand-in for Printooth's printer picker: lists the Bluetooth adapter's bonded devices; a tap
// keeps that printer and finishes with RESULT_OK.
package com.mazenrashed.printooth.ui

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.ListView
import com.mazenrashed.printooth.Printooth

class ScanningActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val devices = BluetoothAdapter.getDefaultAdapter()?.bondedDevices.orEmpty().toList()
        val list = ListView(this)
        list.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1,
            devices.map { "${it.name}\n${it.address}" })
        list.setOnItemClickListener { _, _, position, _ ->
            Printooth.setPrinter(devices[position].name, devices[position].address)
            setResult(RESULT_OK)
            finish()
        }
        setContentView(list)
    }
}
