package gt.com.softlogic.columna_cotizador.fragments

import android.content.DialogInterface
import android.view.View
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import gt.com.softlogic.columna_cotizador.AppTest
import gt.com.softlogic.columna_cotizador.R
import gt.com.softlogic.columna_cotizador.activities.LoginActivity
import gt.com.softlogic.columna_cotizador.activities.MainActivity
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

class ProfileFragmentTest : AppTest() {

    @Test
    fun showsEmailAndLogsOutOnlyAfterYes() {
        signIn()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.replaceFragment(Constants.FRAG_PROFILE)
        idle()
        assertEquals(EMAIL, activity.text(R.id.txtUserName))

        activity.findViewById<View>(R.id.btnLogout).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        idle()
        assertTrue(getToken().isNotEmpty())
        assertNull(shadowOf(app).nextStartedActivity)

        activity.findViewById<View>(R.id.btnLogout).performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(activity.getString(R.string.logout_confirm), dialog.findViewById<TextView>(android.R.id.message)?.text)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals("", getToken())
        assertEquals("", paperRead(Constants.PAPER_EMAIL, ""))
        assertEquals(LoginActivity::class.java.name, shadowOf(app).nextStartedActivity?.component?.className)
    }
}
