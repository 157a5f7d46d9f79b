/*
 * Initializes Printooth once at process start, before any activity or service runs.
 */
package bet.franquia.dentrodaaposta.app

import android.app.Application
import com.mazenrashed.printooth.Printooth

class App : Application() {
    override fun onCreate() {
        super.onCreate()
        Printooth.init(this)
    }
}
