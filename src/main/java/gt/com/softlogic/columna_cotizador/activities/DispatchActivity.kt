/*
 * Startup router that checks network permissions on Android 6 and later and requests them if they
 * are missing. Once the check passes, it opens the main screen when a token is stored and the
 * login screen otherwise. When a request is made, navigation waits for onRequestPermissionsResult,
 * which moves on even if permissions were refused, after showing a toast.
 */
package gt.com.softlogic.columna_cotizador.activities

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.core.app.ActivityCompat
import gt.com.softlogic.columna_cotizador.R
import gt.com.softlogic.columna_cotizador.global.Constants
import gt.com.softlogic.columna_cotizador.global.gotoActivityClear
import gt.com.softlogic.columna_cotizador.global.showToast
import gt.com.softlogic.columna_cotizador.global.getToken

class DispatchActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initView()
    }

    override fun initView() {
        if(checkPermissions()) {
            gotoNextActivity()
        }
    }

    override fun activityFinish() { finish() }

    /**
     * An empty stored token means no session, so login is shown; either target clears the back
     * stack.
     */
    private fun gotoNextActivity() {
        if(getToken().isEmpty())
            gotoActivityClear(this, LoginActivity::class.java)
        else
            gotoActivityClear(this, MainActivity::class.java)
    }

    private fun checkPermissions(): Boolean {
        // Below Android 6 permissions are granted at install time, so this returns true straight
        // away.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.INTERNET)
                != PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(
                    this,
                    Manifest.permission.ACCESS_NETWORK_STATE
                )
                != PackageManager.PERMISSION_GRANTED

            ) {
                // The request code must match the branch in onRequestPermissionsResult, which
                // continues navigation.
                ActivityCompat.requestPermissions(
                    this, arrayOf(
                        Manifest.permission.INTERNET,
                        Manifest.permission.ACCESS_NETWORK_STATE
                    ), Constants.REQUEST_INTERNET_PERMISSION
                )
                // False tells initView not to navigate yet; the permission callback does it
                // instead.
                return false
            }
        }
        return true
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        when (requestCode) {
            Constants.REQUEST_INTERNET_PERMISSION -> {
                // PERMISSION_GRANTED is 0 and PERMISSION_DENIED is -1, so the sum stays 0 only if
                // every entry was granted; for example, [0, -1] sums to -1.
                var permissionCheck = 0
                for (grantResult in grantResults)
                    permissionCheck += grantResult

                // An empty result array, as when the request is interrupted, also triggers the
                // toast; navigation continues in every case.
                if (grantResults.isEmpty() || permissionCheck != PackageManager.PERMISSION_GRANTED)
                    showToast(this, getString(R.string.not_allowed_all_permissions))

                gotoNextActivity()
            }
            else -> super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }
}
