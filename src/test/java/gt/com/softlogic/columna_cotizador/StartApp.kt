package gt.com.softlogic.columna_cotizador

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Starts the app in its host, Robolectric, as Android does: the install-time permissions granted,
 * the manifest's launcher intent started, then each activity that the app starts opened in turn,
 * each screen printed. Not a test: run it with the README's start command.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        // Granted first, so the launcher activity goes on without stopping at a permission
        // request.
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE)
        var intent: Intent? = app.packageManager.getLaunchIntentForPackage(app.packageName)
        // The walk ends at the first activity that starts nothing else.
        while (intent != null) {
            @Suppress("UNCHECKED_CAST")
            val cls = Class.forName(intent.component!!.className) as Class<Activity>
            val activity = Robolectric.buildActivity(cls, intent).setup().get()
            // Twenty rounds of 100 ms give network answers about 2 s to arrive before the screen
            // is printed.
            repeat(20) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(100) }
            println("== ${cls.simpleName}")
            printTexts(activity.window.decorView)
            intent = shadowOf(activity).nextStartedActivity
        }
    }

    private fun printTexts(view: View) {
        // Hidden views are skipped together with all their children.
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && (view.text.isNotEmpty() || view.hint != null))
            // An empty field prints its hint instead.
            println("  ${view.text.ifEmpty { view.hint }}")
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}
