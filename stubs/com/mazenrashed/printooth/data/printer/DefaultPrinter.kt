// Stand-in for Printooth's 80 mm ESC/POS printer: its command bytes and its line width in dots.
package com.mazenrashed.printooth.data.printer

open class DefaultPrinter {
    /** Dots in one printed line: 576 on 80 mm paper. */
    open val printerWidth = 576

    companion object {
        const val ALIGNMENT_LEFT = 0
        const val ALIGNMENT_CENTER = 1
        const val FONT_SIZE_NORMAL = 0x00
        const val FONT_SIZE_LARGE = 0x11
        const val EMPHASIZED_MODE_NORMAL = 0
        const val LINE_FEED: Byte = 0x0A

        val INIT = byteArrayOf(0x1B, 0x40)
        fun alignment(alignment: Int) = byteArrayOf(0x1B, 0x61, alignment.toByte())
        fun fontSize(size: Int) = byteArrayOf(0x1D, 0x21, size.toByte())
        fun emphasizedMode(mode: Int) = byteArrayOf(0x1B, 0x45, mode.toByte())
        /** GS v 0: a raster image of widthBytes x height, one bit a dot, followed by its rows. */
        fun rasterImage(widthBytes: Int, height: Int) = byteArrayOf(
            0x1D, 0x76, 0x30, 0x00,
            widthBytes.toByte(), (widthBytes shr 8).toByte(), height.toByte(), (height shr 8).toByte()
        )
    }
}
