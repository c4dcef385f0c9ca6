/*
 * Small Android helpers for navigation, toasts, the soft keyboard, connectivity checks and a shake
 * that marks a bad field. Most helpers come in two forms: a plain function that takes the Context
 * or View, and an extension that forwards to it. Each extension carries its own @JvmName because
 * on the JVM it would have the same signature as the plain function in this file class, for
 * example showToast(Context, String) twice.
 */
package gt.com.softlogic.columna_cotizador.global

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.view.View
import android.view.animation.CycleInterpolator
import android.view.animation.TranslateAnimation
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import android.widget.Toast

/**
 * Starts cls as the only activity of a new task, so back does not return to the caller.
 */
fun gotoActivityClear(context: Context, cls: Class<*>) {
    val intent = Intent(context, cls)
    // CLEAR_TASK only takes effect together with NEW_TASK; the pair removes every activity of the
    // existing task before cls starts.
    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
    context.startActivity(intent)
}

fun Context.gotoActivity(cls: Class<*>, vararg extras: Pair<String, String>) {
    val intent = Intent(this, cls)
    // Each pair becomes a string extra; if a key repeats, the later pair overwrites the earlier
    // one.
    extras.forEach { intent.putExtra(it.first, it.second) }
    startActivity(intent)
}

fun showToast(context: Context, text: String) {
    Toast.makeText(context, text, Toast.LENGTH_SHORT).show()
}

@JvmName("showToastIn")
fun Context.showToast(text: String) = showToast(this, text)

fun View.hideKeyboard() {
    val manager = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    manager.hideSoftInputFromWindow(windowToken, 0)
}

fun Activity.hideKeyboard(view: View) = view.hideKeyboard()

fun isInternetConnected(context: Context): Boolean {
    val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    // activeNetworkInfo is null when no network is active; the == true comparison turns that null
    // into false.
    @Suppress("DEPRECATION")
    return manager.activeNetworkInfo?.isConnected == true
}

@JvmName("isInternetConnectedIn")
fun Context.isInternetConnected() = isInternetConnected(this)

/**
 * Shakes the view sideways; a given text is shown as the field's error.
 */
fun shakeAnimation(view: View, text: String? = null) {
    // With CycleInterpolator(4f) the offset follows a sine wave, so the view swings up to 12
    // pixels to either side, four full cycles in 400 ms, which is 100 ms per cycle.
    val shake = TranslateAnimation(0f, 12f, 0f, 0f)
    shake.duration = 400
    shake.interpolator = CycleInterpolator(4f)
    view.startAnimation(shake)
    // Only a TextView, or a subclass such as EditText, can show an error, so for other views the
    // text is ignored and only the shake runs; requestFocus brings the field with the error into
    // focus.
    if (text != null && view is TextView) {
        view.error = text
        view.requestFocus()
    }
}

@JvmName("shakeAnimationOf")
fun View.shakeAnimation(text: String) = shakeAnimation(this, text)
