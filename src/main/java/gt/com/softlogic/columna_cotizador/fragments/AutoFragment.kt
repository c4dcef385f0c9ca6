/*
 * Lists the quote records held in App.autoList and lets the user open one as a PDF, edit it, or
 * start a new one. The list lives in App rather than in the adapter. getAutoListTask replaces it
 * from the server through Retrofit, and MyAdapter reads it on every bind, so the rows change only
 * after a notifyDataSetChanged that follows each replacement. onResume fetches only while the
 * shared list is empty and otherwise just redraws the rows already held.
 */
package gt.com.softlogic.columna_cotizador.fragments

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageButton
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.Gson

import gt.com.softlogic.columna_cotizador.App
import gt.com.softlogic.columna_cotizador.R
import gt.com.softlogic.columna_cotizador.activities.EditAutoActivity
import gt.com.softlogic.columna_cotizador.activities.PdfViewerActivity
import gt.com.softlogic.columna_cotizador.apis.RetrofitClientInstance
import gt.com.softlogic.columna_cotizador.global.Constants
import gt.com.softlogic.columna_cotizador.global.convertDateFormat
import gt.com.softlogic.columna_cotizador.global.gotoActivity
import gt.com.softlogic.columna_cotizador.global.hideProgressDialog
import gt.com.softlogic.columna_cotizador.global.isInternetConnected
import gt.com.softlogic.columna_cotizador.global.message
import gt.com.softlogic.columna_cotizador.global.showProgressDialog
import gt.com.softlogic.columna_cotizador.global.showToast
import gt.com.softlogic.columna_cotizador.structures.AutoInfo

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class AutoFragment : BaseFragment() {
    /**
     * Holds no data of its own; its count and rows come straight from App.autoList.
     */
    private var mAdapter: MyAdapter = MyAdapter()
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        mRootView = inflater.inflate(R.layout.fragment_auto, container, false)
        // commonInit must run after mRootView is inflated, because initView looks up views in it.
        commonInit()
        return mRootView
    }

    override fun onResume() {
        super.onResume()
        // Once the list is loaded it is not fetched again here; coming back from another screen
        // only redraws the rows from the shared list.
        if (App.autoList.isEmpty()) getAutoListTask()
        else mAdapter.notifyDataSetChanged()
    }

    override fun initView() {
        mRootView.findViewById<CardView>(R.id.cardAdd).setOnClickListener {
            mContext.gotoActivity(EditAutoActivity::class.java)
        }

        mRootView.findViewById<RecyclerView>(R.id.recyclerView)
            .layoutManager = LinearLayoutManager(mContext)
        mRootView.findViewById<RecyclerView>(R.id.recyclerView)
            .addItemDecoration(DividerItemDecoration(mContext, DividerItemDecoration.VERTICAL))
        mRootView.findViewById<RecyclerView>(R.id.recyclerView).adapter = mAdapter
    }

    @SuppressLint("NotifyDataSetChanged")
    private fun getAutoListTask() {
        // Without a connection only a toast is shown, and the list stays as it was.
        if (!mContext.isInternetConnected()) {
            mContext.showToast(getString(R.string.no_internet))
            return
        }
        // The dialog appears only on the first load, when there are no rows to look at yet.
        if (App.autoList.isEmpty()) mContext.showProgressDialog()
        RetrofitClientInstance.getInstance().getAutoList()
            .enqueue(object : Callback<List<AutoInfo>> {
                override fun onResponse(
                    call: Call<List<AutoInfo>>, response: Response<List<AutoInfo>>
                ) {
                    // This check runs before the list is replaced, so it matches the condition
                    // that showed the dialog, and a shown dialog is always hidden.
                    if (App.autoList.isEmpty()) mContext.hideProgressDialog()
                    // An error status or an empty body keeps the current list and tells the user
                    // nothing.
                    if (response.body() == null || !response.isSuccessful) return
                    App.autoList = response.body()!!
                    mAdapter.notifyDataSetChanged()
                }

                override fun onFailure(call: Call<List<AutoInfo>>, t: Throwable) {
                    if (App.autoList.isEmpty()) mContext.hideProgressDialog()
                    // Falls back to a generic string when the throwable carries no message.
                    mContext.message(t.localizedMessage ?: mContext.getString(R.string.unexpected_server_error))
                }
            })
    }

    inner class MyAdapter : RecyclerView.Adapter<MyAdapter.ViewHolder>() {
        override fun getItemCount(): Int {
            return App.autoList.size
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.row_auto, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            // position indexes App.autoList directly, so the list must not change without a
            // matching notify.
            val info = App.autoList[position]
            holder.txtName.text = info.name
            holder.txtDate.text = info.created_at.convertDateFormat()

            // Both screens get the row as JSON under EXTRA_JSON, which PdfViewerActivity parses
            // back into AutoInfo.
            holder.btnPdf.setOnClickListener {
                mContext.gotoActivity(
                    PdfViewerActivity::class.java, Constants.EXTRA_JSON to Gson().toJson(info)
                )
            }

            holder.layoutHolder.setOnClickListener {
                mContext.gotoActivity(
                    EditAutoActivity::class.java, Constants.EXTRA_JSON to Gson().toJson(info)
                )
            }
        }

        /**
         * Looks up the row's views once per inflated layout, so rebinding only sets text and
         * listeners.
         */
        inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val txtName: TextView = view.findViewById(R.id.txtName)
            val txtDate: TextView = view.findViewById(R.id.txtDate)
            val btnPdf: AppCompatImageButton = view.findViewById(R.id.btnPdf)
            val layoutHolder: LinearLayout = view.findViewById(R.id.layoutHolder)
        }
    }

}
