/*
 * Main screen hosting a toolbar, a navigation drawer whose menu is a RecyclerView, and a container
 * that shows either the auto or the profile fragment. replaceFragment is the single switch point:
 * the drawer rows call it, and it swaps the fragment and updates the toolbar title. It also
 * records the selection in mFragId and refreshes the adapter so the chosen row is highlighted.
 * Back presses go through a double-press-to-exit check.
 */
package gt.com.softlogic.columna_cotizador.activities

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.view.GravityCompat
import androidx.fragment.app.Fragment
import androidx.navigation.Navigation
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import gt.com.softlogic.columna_cotizador.R
import gt.com.softlogic.columna_cotizador.fragments.AutoFragment
import gt.com.softlogic.columna_cotizador.fragments.ProfileFragment
import gt.com.softlogic.columna_cotizador.global.Constants
import gt.com.softlogic.columna_cotizador.global.showToast
import gt.com.softlogic.columna_cotizador.structures.NavMenuInfo
import kotlinx.android.synthetic.main.activity_main.*

class MainActivity : BaseActivity() {

    // Window in milliseconds within which a second back press finishes the activity.
    private val BACK_PRESS_TIME_INTERVAL = 3000
    // Starts at 0, so the first press is always far outside the window and only shows the toast.
    private var mPrevBackPressed: Long = 0

    // Fragment id currently shown; onBindViewHolder compares each row against it to choose the
    // highlight color.
    private var mFragId = 0

    private lateinit var mAdapter: MyAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        initView()
    }

    override fun initView() {
        val toolBar: Toolbar = findViewById(R.id.toolBar)
        toolBar.setTitleTextColor(Color.WHITE)
        toolBar.title = getString(R.string.app_name)
        setSupportActionBar(toolBar)

        val navController = Navigation.findNavController(this, R.id.fragmentContainer)
        Navigation.setViewNavController(navigationView, navController)

        supportActionBar?.setHomeButtonEnabled(true)
        supportActionBar?.setDisplayHomeAsUpEnabled(false)

        val toggle = ActionBarDrawerToggle(
            this,
            drawerLayout,
            toolBar,
            R.string.drawer_open,
            R.string.drawer_close
        )
        // The default hamburger icon is turned off in favor of a custom indicator whose click
        // opens or closes the drawer by hand.
        toggle.isDrawerIndicatorEnabled = false
        toggle.setHomeAsUpIndicator(R.drawable.nav_drawer_indicator)
        toggle.setToolbarNavigationClickListener {
            if (drawerLayout.isDrawerOpen(GravityCompat.START))
                drawerLayout.closeDrawer(GravityCompat.START)
            else
                drawerLayout.openDrawer(GravityCompat.START)
        }

        // Each entry pairs a fragment id with an icon and a label; the ids must match the cases in
        // replaceFragment, or a tap does nothing but close the drawer.
        val list = ArrayList<NavMenuInfo>()
        list.add(NavMenuInfo(Constants.FRAG_AUTO, R.drawable.ic_car, "Autos"))
        list.add(NavMenuInfo(Constants.FRAG_PROFILE, R.drawable.ic_profile, "Mi cuenta"))

        mAdapter = MyAdapter(list)
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = mAdapter

        // Must come after mAdapter is assigned, because replaceFragment calls notifyDataSetChanged
        // on the lateinit adapter.
        replaceFragment(Constants.FRAG_AUTO)
    }

    override fun activityFinish() {
        when {
            // Example: presses at 10,000 ms and 12,000 ms differ by 2,000, under 3,000, so the
            // second one finishes; a gap of 4,000 would show the toast again and restart the
            // window.
            System.currentTimeMillis() - mPrevBackPressed < BACK_PRESS_TIME_INTERVAL -> {
                finish()
            }
            else -> {
                showToast(this, getString(R.string.press_again_to_exit))
                mPrevBackPressed = System.currentTimeMillis()
            }
        }
    }

    fun replaceFragment(fragId: Int) {
        val fragmentManager = supportFragmentManager
        val transaction = fragmentManager.beginTransaction()
        var fr : Fragment ?= null
        when (fragId) {
            Constants.FRAG_AUTO -> {
                supportActionBar?.title = "Autos"
                fr = AutoFragment()
            }
            Constants.FRAG_PROFILE -> {
                supportActionBar?.title = "Mi cuenta"
                fr = ProfileFragment()
            }
        }

        // An unknown id leaves fr null, so the fragment, title and selection stay as they were,
        // yet the drawer still closes.
        if(fr != null) {
            // Set before notifyDataSetChanged so the rebinding rows see the new selection.
            mFragId = fragId
            mAdapter.notifyDataSetChanged()
            transaction.replace(R.id.fragmentContainer, fr)
            transaction.commit()
        }
        drawerLayout.closeDrawer(GravityCompat.START)
    }

    // Inner class so rows can read mFragId and call replaceFragment on the activity.
    inner class MyAdapter(private val list: List<NavMenuInfo>) : RecyclerView.Adapter<MyAdapter.ViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.row_nav_menu, parent, false)
            return ViewHolder(v)
        }

        override fun getItemCount(): Int {
            return list.size
        }

        inner class ViewHolder (v: View) : RecyclerView.ViewHolder(v) {
            val layoutMenu: LinearLayout = v.findViewById(R.id.layoutMenu)
            val imgIcon: ImageView = v.findViewById(R.id.imgIcon)
            val txtName: TextView = v.findViewById(R.id.txtName)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val info = list[position]

            // Icon tint and text color are set in both branches, since recycled holders keep the
            // colors of their previous row.
            if(mFragId == info.fragId) {
                holder.imgIcon.imageTintList = ContextCompat.getColorStateList(this@MainActivity, R.color.blue_color)
                holder.txtName.setTextColor(ContextCompat.getColor(this@MainActivity, R.color.blue_color))
            } else {
                holder.imgIcon.imageTintList = ContextCompat.getColorStateList(this@MainActivity, R.color.black_color)
                holder.txtName.setTextColor(ContextCompat.getColor(this@MainActivity, R.color.black_color))
            }

            holder.txtName.text = info.name
            holder.imgIcon.setImageResource(info.resId)

            holder.layoutMenu.setOnClickListener {
                replaceFragment(info.fragId)
            }
        }
    }

}
