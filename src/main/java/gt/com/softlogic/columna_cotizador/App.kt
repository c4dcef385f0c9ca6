/*
 * Application subclass that exposes a static instance, initializes Paper storage at startup, and
 * holds a shared auto list plus a logout that wipes stored credentials.
 */
package gt.com.softlogic.columna_cotizador

import android.app.Application
import gt.com.softlogic.columna_cotizador.activities.LoginActivity
import gt.com.softlogic.columna_cotizador.global.Constants
import gt.com.softlogic.columna_cotizador.global.gotoActivityClear
import gt.com.softlogic.columna_cotizador.structures.AutoInfo
import io.paperdb.Paper

class App : Application() {
    init {
        instance = this
    }

    override fun onCreate() {
        super.onCreate()
        Paper.init(this)
    }

    companion object {
        lateinit var instance : App
        var autoList: List<AutoInfo> = ArrayList()
        /**
         * Removes the stored token and email, then clears the back stack to the login screen.
         */
        fun logout() {
            Paper.book().delete(Constants.PAPER_TOKEN)
            Paper.book().delete(Constants.PAPER_EMAIL)
            gotoActivityClear(App.instance, LoginActivity::class.java)
        }
    }
}
