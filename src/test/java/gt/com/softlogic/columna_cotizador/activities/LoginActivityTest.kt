/*
 * Tests LoginActivity's form. A good pair stores the token and email and opens the main screen.
 * The connection, email and password checks run one at a time and stop at the first failure. A
 * refused pair shows the server's own message and stores no token.
 */
package gt.com.softlogic.columna_cotizador.activities

import android.content.Context
import android.net.ConnectivityManager
import android.widget.EditText
import android.widget.TextView

import gt.com.softlogic.columna_cotizador.AppTest
import gt.com.softlogic.columna_cotizador.R
import gt.com.softlogic.columna_cotizador.global.Constants
import gt.com.softlogic.columna_cotizador.global.getToken
import gt.com.softlogic.columna_cotizador.global.paperRead

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

class LoginActivityTest : AppTest() {

    private val activity by lazy { Robolectric.buildActivity(LoginActivity::class.java).setup().get() }

    private fun submit(email: String, password: String) {
        activity.findViewById<EditText>(R.id.editEmail).setText(email)
        activity.findViewById<EditText>(R.id.editPassword).setText(password)
        activity.findViewById<TextView>(R.id.btnLogin).performClick()
    }

    /**
     * Null when the field shows no error.
     */
    private fun error(id: Int) = activity.findViewById<EditText>(id).error?.toString()

    @Test
    fun signInStoresSessionAndOpensMain() {
        submit(EMAIL, PASSWORD)
        // The login answer is delivered through the main looper, so the test idles until an
        // activity has been started.
        waitFor { shadowOf(activity).peekNextStartedActivity() != null }
        assertEquals(MainActivity::class.java.name, activity.nextStarted()?.component?.className)
        assertTrue(getToken().isNotEmpty())
        assertEquals(EMAIL, paperRead(Constants.PAPER_EMAIL, ""))
    }

    @Test
    fun checksRunInOrderAndSendNothing() {
        // The current network info is saved so it can be restored; with it set to null,
        // isInternetConnected reports false.
        val connectivity = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = connectivity.activeNetworkInfo
        shadowOf(connectivity).setActiveNetworkInfo(null)
        submit("", "")
        assertEquals(activity.getString(R.string.no_internet), ShadowToast.getTextOfLatestToast())
        // The connection is checked first: with no network, not even an empty email gets an error.
        assertNull(error(R.id.editEmail))
        shadowOf(connectivity).setActiveNetworkInfo(network)

        submit("", "")
        assertEquals(activity.getString(R.string.email_required), error(R.id.editEmail))
        // "agente@" has nothing after the @, so it fails the format check rather than the required
        // check.
        submit("agente@", PASSWORD)
        assertEquals(activity.getString(R.string.email_is_incorrect), error(R.id.editEmail))
        submit(EMAIL, "")
        assertEquals(activity.getString(R.string.password_required), error(R.id.editPassword))
        // No dialog appeared, so none of the four submits got past the checks.
        assertNull(ShadowDialog.getLatestDialog())
    }

    @Test
    fun refusedPairShowsServerMessage() {
        submit(EMAIL, "otra")
        // Idles until the alert exists and has its message view.
        waitFor { ShadowDialog.getLatestDialog()?.findViewById<TextView>(android.R.id.message) != null }
        val message = ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message)
        // The text is the server's own message, not an app string.
        assertEquals("Las credenciales proporcionadas son incorrectas.", message.text.toString())
        // With no stored token, getToken returns an empty string.
        assertEquals("", getToken())
    }
}
