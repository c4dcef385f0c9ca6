/*
 * Profile tab that shows the stored email and offers logout. The email is read through paperRead
 * with an empty string as the default. The logout button does not call App.logout itself but hands
 * it to a confirmation dialog.
 */
package gt.com.softlogic.columna_cotizador.fragments

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.rey.material.widget.Button

import gt.com.softlogic.columna_cotizador.App
import gt.com.softlogic.columna_cotizador.R
import gt.com.softlogic.columna_cotizador.global.Constants
import gt.com.softlogic.columna_cotizador.global.paperRead
import gt.com.softlogic.columna_cotizador.global.showConfirmDialog

class ProfileFragment : BaseFragment() {
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        mRootView = inflater.inflate(R.layout.fragment_profile, container, false)
        commonInit()
        return mRootView
    }

    override fun initView() {
        mRootView.findViewById<TextView>(R.id.txtUserName)
            .text = paperRead(Constants.PAPER_EMAIL, "")

        mRootView.findViewById<Button>(R.id.btnLogout).setOnClickListener {
            // App.logout is passed to showConfirmDialog as its callback rather than called
            // directly on the click.
            mContext.showConfirmDialog(getString(R.string.logout_confirm)) { _: DialogInterface, _: Int -> App.logout() }
        }
    }
}
