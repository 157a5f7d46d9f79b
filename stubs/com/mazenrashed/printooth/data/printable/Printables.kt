// Stand-in for Printooth's printables: text and images turned into ESC/POS bytes for a printer.
package com.mazenrashed.printooth.data.printable

import android.graphics.Bitmap
import android.graphics.Color
import com.mazenrashed.printooth.data.printer.DefaultPrinter

interface Printable {
    fun getPrintableByteArray(printer: DefaultPrinter): ByteArray
}

class TextPrintable private constructor(private val builder: Builder) : Printable {
    override fun getPrintableByteArray(printer: DefaultPrinter) = with(builder) {
        DefaultPrinter.alignment(alignment) + DefaultPrinter.fontSize(fontSize) +
                DefaultPrinter.emphasizedMode(emphasizedMode) + text.toByteArray(Charsets.ISO_8859_1) +
                ByteArray(newLinesAfter) { DefaultPrinter.LINE_FEED }
    }

    class Builder {
        internal var text = ""
        internal var alignment = DefaultPrinter.ALIGNMENT_LEFT
        internal var fontSize = DefaultPrinter.FONT_SIZE_NORMAL
        internal var emphasizedMode = DefaultPrinter.EMPHASIZED_MODE_NORMAL
        internal var newLinesAfter = 0

        fun setText(text: String) = apply { this.text = text }
        fun setAlignment(alignment: Int) = apply { this.alignment = alignment }
        fun setFontSize(fontSize: Int) = apply { this.fontSize = fontSize }
        fun setEmphasizedMode(emphasizedMode: Int) = apply { this.emphasizedMode = emphasizedMode }
        fun setNewLinesAfter(lines: Int) = apply { newLinesAfter = lines }
        fun build(): Printable = TextPrintable(this)
    }
}

class ImagePrintable private constructor(private val builder: Builder) : Printable {
    /** Scaled down to the printer's width when wider; a dot is printed where a pixel is dark. */
    override fun getPrintableByteArray(printer: DefaultPrinter): ByteArray {
        var image = builder.bitmap
        if (image.width > printer.printerWidth) {
            val height = image.height * printer.printerWidth / image.width
            image = Bitmap.createScaledBitmap(image, printer.printerWidth, maxOf(height, 1), true)
        }
        val widthBytes = (image.width + 7) / 8
        val dots = ByteArray(widthBytes * image.height)
        for (y in 0 until image.height) for (x in 0 until image.width) {
            val pixel = image.getPixel(x, y)
            val light = (Color.red(pixel) + Color.green(pixel) + Color.blue(pixel)) / 3
            if (Color.alpha(pixel) > 127 && light < 128) {
                val index = y * widthBytes + x / 8
                dots[index] = (dots[index].toInt() or (0x80 shr (x % 8))).toByte()
            }
        }
        return DefaultPrinter.alignment(builder.alignment) +
                DefaultPrinter.rasterImage(widthBytes, image.height) + dots +
                ByteArray(builder.newLinesAfter) { DefaultPrinter.LINE_FEED }
    }

    class Builder(internal val bitmap: Bitmap) {
        internal var alignment = DefaultPrinter.ALIGNMENT_LEFT
        internal var newLinesAfter = 0

        fun setAlignment(alignment: Int) = apply { this.alignment = alignment }
        fun setNewLinesAfter(lines: Int) = apply { newLinesAfter = lines }
        fun build(): Printable = ImagePrintable(this)
    }
}
