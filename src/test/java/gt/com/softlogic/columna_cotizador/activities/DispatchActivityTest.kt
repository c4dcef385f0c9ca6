/*
 * Tests how DispatchActivity routes at start. With both permissions granted, it goes to login when
 * no token is stored and to the main screen when one is. When it must ask first, it waits for the
 * answer and then goes on even if a permission is refused.
 */
package gt.com.softlogic.columna_cotizador.activities

import android.Manifest
import android.content.pm.PackageManager

import gt.com.softlogic.columna_cotizador.AppTest
import gt.com.softlogic.columna_cotizador.R
import gt.com.softlogic.columna_cotizador.global.Constants
import gt.com.softlogic.columna_cotizador.global.paperWrite

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class DispatchActivityTest : AppTest() {

    private fun dispatch() = Robolectric.buildActivity(DispatchActivity::class.java).setup().get()

    @Test
    fun routesToLoginWithoutTokenAndToMainWithOne() {
        // With both permissions granted up front no request is made, so the first activity started
        // is the route itself.
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE)
        assertEquals(LoginActivity::class.java.name, dispatch().nextStarted()?.component?.className)
        // A made-up token is enough here: this test only checks that the routing changes once a
        // token is stored.
        paperWrite(Constants.PAPER_TOKEN, "token")
        assertEquals(MainActivity::class.java.name, dispatch().nextStarted()?.component?.className)
    }

    @Test
    fun refusedPermissionsShowToastAndGoOn() {
        val activity = dispatch()
        // It waits for the answer: the only activity started is the system's permission request.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", activity.nextStarted()?.action)
        // A second poll finds nothing, which shows that routing has not started yet.
        assertNull(activity.nextStarted())
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(Constants.REQUEST_INTERNET_PERMISSION, request.requestCode)
        // One denial out of two results is enough to show the toast. Routing still follows, and it
        // lands on login because AppTest's @Before left no stored token.
        activity.onRequestPermissionsResult(
            request.requestCode, request.requestedPermissions,
            intArrayOf(PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED)
        )
        assertEquals(activity.getString(R.string.not_allowed_all_permissions), ShadowToast.getTextOfLatestToast())
        assertEquals(LoginActivity::class.java.name, activity.nextStarted()?.component?.className)
    }
}
