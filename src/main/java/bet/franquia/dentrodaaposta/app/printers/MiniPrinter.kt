package bet.franquia.dentrodaaposta.app.printers

import com.mazenrashed.printooth.data.printer.DefaultPrinter

/**
 * The 58 mm printer: the same commands as the 80 mm one, on a narrower line.
 */
class MiniPrinter : DefaultPrinter() {
    override val printerWidth = 384
}
