/*
 * Stand-in for the KProgressHUD library, which no registry reached here serves: a plain
 * indeterminate progress dialog with only the members that the app's progress helpers call.
 */
package com.kaopiz.kprogresshud

import android.app.Dialog
import android.content.Context
import android.widget.ProgressBar

class KProgressHUD private constructor(context: Context) {

    private val dialog = Dialog(context)

    init {
        dialog.setContentView(ProgressBar(context))
        dialog.setCancelable(false)
    }

    fun show(): KProgressHUD {
        if (!dialog.isShowing) dialog.show()
        return this
    }

    fun dismiss() = dialog.dismiss()

    companion object {
        @JvmStatic
        fun create(context: Context) = KProgressHUD(context)
    }
}
