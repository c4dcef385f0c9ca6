/*
 * Base for MainActivity's fragments. commonInit casts the host activity into mContext and then
 * runs the subclass's initView.
 */
package gt.com.softlogic.columna_cotizador.fragments

import android.view.View

import androidx.fragment.app.Fragment

import gt.com.softlogic.columna_cotizador.activities.MainActivity

open class BaseFragment : Fragment() {
    lateinit var mContext: MainActivity
    lateinit var mRootView: View

    open fun initView() {}

    fun commonInit() {
        mContext = activity as MainActivity
        initView()
    }

}
