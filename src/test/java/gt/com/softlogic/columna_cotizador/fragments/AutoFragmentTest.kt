/*
 * Tests AutoFragment, the quote list shown first in MainActivity. Rows show the server's quotes
 * with their date. The add card opens an empty editor; a row opens the editor, and its PDF button
 * opens the viewer, each with the quote as a JSON extra. A list already in App.autoList is shown
 * without being fetched again.
 */
package gt.com.softlogic.columna_cotizador.fragments

import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import gt.com.softlogic.columna_cotizador.App
import gt.com.softlogic.columna_cotizador.AppTest
import gt.com.softlogic.columna_cotizador.R
import gt.com.softlogic.columna_cotizador.activities.EditAutoActivity
import gt.com.softlogic.columna_cotizador.activities.MainActivity
import gt.com.softlogic.columna_cotizador.activities.PdfViewerActivity
import gt.com.softlogic.columna_cotizador.global.Constants
import gt.com.softlogic.columna_cotizador.global.parseJsonObject
import gt.com.softlogic.columna_cotizador.structures.AutoInfo

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Robolectric

import java.text.SimpleDateFormat
import java.util.Date

class AutoFragmentTest : AppTest() {

    /**
     * After start, the fragment in fragmentContainer is the list; its RecyclerView is returned
     * along with the activity.
     */
    private fun listScreen(): Pair<MainActivity, RecyclerView> {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        val fragment = activity.supportFragmentManager.findFragmentById(R.id.fragmentContainer)!!
        return activity to fragment.requireView().findViewById(R.id.recyclerView)
    }

    @Test
    fun listShowsQuotesAndOpensEditorAndPdf() {
        signIn()
        val quote = createQuote("Lista ${System.nanoTime()}")
        val (activity, list) = listScreen()
        // The test expects the quote just created at position 0 once the fetch has filled the
        // list.
        waitFor { list.findViewHolderForAdapterPosition(0) != null }
        val row = list.findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals(quote.name, row.findViewById<TextView>(R.id.txtName).text.toString())
        // Compared with today's date in the same format, because createQuote sets the quote's
        // dates to now.
        assertEquals(SimpleDateFormat("dd/MM/yyyy").format(Date()), row.findViewById<TextView>(R.id.txtDate).text.toString())

        activity.findViewById<View>(R.id.cardAdd).performClick()
        val add = activity.nextStarted()!!
        assertEquals(EditAutoActivity::class.java.name, add.component?.className)
        // No JSON extra means the editor opens for a new quote.
        assertNull(add.getStringExtra(Constants.EXTRA_JSON))

        row.findViewById<View>(R.id.layoutHolder).performClick()
        val edit = activity.nextStarted()!!
        assertEquals(EditAutoActivity::class.java.name, edit.component?.className)
        // parseJsonObject reads EXTRA_JSON back into an AutoInfo, whose id must match the tapped
        // quote.
        assertEquals(quote.id, parseJsonObject(edit, AutoInfo::class.java)?.id)

        row.findViewById<View>(R.id.btnPdf).performClick()
        val pdf = activity.nextStarted()!!
        assertEquals(PdfViewerActivity::class.java.name, pdf.component?.className)
        // The viewer gets the same quote, compared here by id_crypt.
        assertEquals(quote.id_crypt, parseJsonObject(pdf, AutoInfo::class.java)?.id_crypt)
    }

    @Test
    fun cachedListIsNotFetchedAgain() {
        signIn()
        createQuote("Servidor ${System.nanoTime()}")
        // The cache is filled after the quote was created, so a row from the server can only
        // appear if the list is fetched again.
        App.autoList = listOf(AutoInfo().apply { name = "En caché" })
        val (_, list) = listScreen()
        // The sleep and idle give a fetch time to arrive; the cache still holding only "En caché"
        // shows none ran.
        Thread.sleep(500)
        idle()
        assertEquals(listOf("En caché"), App.autoList.map { it.name })
        assertEquals("En caché", list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<TextView>(R.id.txtName).text)
    }
}
