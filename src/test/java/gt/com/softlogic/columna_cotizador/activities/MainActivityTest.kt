/*
 * Tests MainActivity's drawer menu and its back handling, with a signed-in session so the screen's
 * requests carry a token. Menu rows are read from the RecyclerView inside the navigation view. The
 * current row's name is blue and the others are black.
 */
package gt.com.softlogic.columna_cotizador.activities

import android.view.View
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import gt.com.softlogic.columna_cotizador.AppTest
import gt.com.softlogic.columna_cotizador.R
import gt.com.softlogic.columna_cotizador.fragments.AutoFragment
import gt.com.softlogic.columna_cotizador.fragments.ProfileFragment

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowToast

class MainActivityTest : AppTest() {

    @Test
    fun menuSwapsFragmentAndMovesHighlight() {
        signIn()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Runs posted work, such as laying out the menu rows, before they are read.
        idle()
        val menu = activity.findViewById<View>(R.id.navigationView).findViewById<RecyclerView>(R.id.recyclerView)
        // getChildAt indexes the rows as laid out: row 0 is Autos and row 1 is Mi cuenta.
        fun color(row: Int) = menu.getChildAt(row).findViewById<TextView>(R.id.txtName).currentTextColor
        val blue = ContextCompat.getColor(activity, R.color.blue_color)
        val black = ContextCompat.getColor(activity, R.color.black_color)

        assertEquals("Autos", activity.supportActionBar?.title)
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.fragmentContainer) is AutoFragment)
        assertEquals(listOf(blue, black), listOf(color(0), color(1)))

        // Tapping row 1 swaps the fragment and the title; idle lets the pending fragment
        // transaction run.
        menu.getChildAt(1).performClick()
        idle()
        assertEquals("Mi cuenta", activity.supportActionBar?.title)
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.fragmentContainer) is ProfileFragment)
        assertEquals(listOf(black, blue), listOf(color(0), color(1)))
    }

    @Test
    fun backTwiceWithinThreeSecondsCloses() {
        signIn()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.onBackPressed()
        assertEquals(activity.getString(R.string.press_again_to_exit), ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }
}
