/*
 * Dialog helpers for a BaseActivity's progress HUD, alert and confirm dialogs, and Retrofit error
 * responses. The HUD lives in the activity's mKProgressHUD field, so show and hide act on the same
 * instance.
 */
package gt.com.softlogic.columna_cotizador.global

import android.content.Context
import android.content.DialogInterface

import androidx.appcompat.app.AlertDialog

import com.kaopiz.kprogresshud.KProgressHUD

import gt.com.softlogic.columna_cotizador.R
import gt.com.softlogic.columna_cotizador.activities.BaseActivity

import retrofit2.Response

fun showProgressDialog(activity: BaseActivity) {
    // The HUD is created on the first show and reused on later calls, so a later hide dismisses
    // the one that is showing.
    if (activity.mKProgressHUD == null) activity.mKProgressHUD = KProgressHUD.create(activity)
    activity.mKProgressHUD?.show()
}

/**
 * Safe to call from any thread: the dialog is dismissed on the activity's UI thread.
 */
fun hideProgressDialog(activity: BaseActivity) {
    activity.runOnUiThread { activity.mKProgressHUD?.dismiss() }
}

@JvmName("showProgressDialogIn")
fun BaseActivity.showProgressDialog() = showProgressDialog(this)

@JvmName("hideProgressDialogIn")
fun BaseActivity.hideProgressDialog() = hideProgressDialog(this)

/**
 * A null title leaves the dialog without a title; the OK button has no listener and only closes
 * the dialog.
 */
fun message(context: Context, text: String, title: String? = null) {
    AlertDialog.Builder(context)
        .setTitle(title)
        .setMessage(text)
        .setPositiveButton(R.string.ok, null)
        .show()
}

@JvmName("messageIn")
fun Context.message(text: String) = message(this, text)

/**
 * The listener runs only when the user answers yes.
 */
fun Context.showConfirmDialog(text: String, onYes: DialogInterface.OnClickListener) {
    AlertDialog.Builder(this)
        .setMessage(text)
        .setPositiveButton(R.string.yes, onYes)
        .setNegativeButton(R.string.no, null)
        .show()
}

fun doRetrofitNotSuccessful(context: Context, response: Response<*>) {
    // OkHttp's string() consumes the error body, so it can be read only once. When there is no
    // body, a generic server-error message is shown instead.
    val body = response.errorBody()?.string()
    message(
        context,
        if (body != null) parseErrorMessageFromErrorBody(body)
        else context.getString(R.string.unexpected_server_error)
    )
}
