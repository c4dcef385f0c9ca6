/*
 * Base activity that sends back presses to activityFinish, which does nothing unless overridden,
 * and holds an optional progress HUD.
 */
package gt.com.softlogic.columna_cotizador.activities

import android.annotation.SuppressLint
import androidx.appcompat.app.AppCompatActivity
import com.kaopiz.kprogresshud.KProgressHUD

@SuppressLint("Registered")
abstract class BaseActivity : AppCompatActivity() {

    var mKProgressHUD: KProgressHUD ?= null

    override fun onBackPressed() {
        activityFinish()
    }

    open fun initView() {}

    open fun activityFinish() {}

}
