package gt.com.softlogic.columna_cotizador

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.widget.TextView

import gt.com.softlogic.columna_cotizador.apis.RetrofitClientInstance
import gt.com.softlogic.columna_cotizador.global.Constants
import gt.com.softlogic.columna_cotizador.global.paperWrite
import gt.com.softlogic.columna_cotizador.structures.AutoInfo

import io.paperdb.Paper

import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

import java.util.Date

/**
 * Base of the tests: the app as Robolectric starts it, against the stub server of stubs/run.sh.
 * Paper and the quote cache are static, so each test starts with both empty.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    val app: App get() = RuntimeEnvironment.getApplication() as App

    @Before
    fun emptyStorage() {
        // Removes the stored token and email, so each test starts signed out.
        Paper.book().destroy()
        // An empty cache makes screens fetch from the server instead of reusing an earlier test's
        // list.
        App.autoList = ArrayList()
    }

    /**
     * Runs whatever is posted to the main looper, including Retrofit callbacks.
     */
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Idles the main looper until the condition holds, while the network answers. */
    fun waitFor(condition: () -> Boolean) {
        // 200 tries with a 50 ms pause each give the network about 10 s.
        repeat(200) {
            idle()
            if (condition()) return
            Thread.sleep(50)
        }
        throw AssertionError("still waiting after 10 s")
    }

    fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    fun Activity.nextStarted(): Intent? = shadowOf(this).nextStartedActivity

    /** Stores a session as LoginActivity does, with a token that the server issued. */
    fun signIn() {
        val params = hashMapOf<String, Any>("email" to EMAIL, "password" to PASSWORD, "device_name" to "test")
        // Runs synchronously on the test thread. A refused login fails the test at body()!!.
        paperWrite(Constants.PAPER_TOKEN, RetrofitClientInstance.getInstance().login(params).execute().body()!!.token)
        paperWrite(Constants.PAPER_EMAIL, EMAIL)
    }

    /** Saves a quote through the app's API and returns it as the list serves it. */
    fun createQuote(name: String): AutoInfo {
        val params = hashMapOf<String, Any>(
            "name" to name, "client_type_id" to 1, "valid_from" to Date(), "end_date_validity" to Date(),
            "vehicle_usage_id" to 4, "vehicle_type_id" to 1, "brand_id" to 1, "line_id" to 2, "year" to 2021,
            "seats" to 4, "vehicle_value" to "100000", "product_id" to 1, "civil_liabilities_id" to 1,
            "occupant_injuries_id" to 1, "occupant_deaths_id" to 1, "driver_death_id" to 2, "crystal_id" to 1
        )
        // Sent with id "0", and the result is then found by name. Callers add nanoTime to keep
        // names unique on a shared server.
        RetrofitClientInstance.getInstance().updateAutoInfo("0", params).execute()
        // Throws if no quote with that name comes back.
        return serverQuotes().first { it.name == name }
    }

    fun serverQuotes(): List<AutoInfo> = RetrofitClientInstance.getInstance().getAutoList().execute().body()!!

    companion object {
        const val EMAIL = "agente@example.com"
        const val PASSWORD = "secreto123"
    }
}
