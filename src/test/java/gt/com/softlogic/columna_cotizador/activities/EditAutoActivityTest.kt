/*
 * Drives EditAutoActivity the way a user would. Each test opens it with or without a quote as a
 * JSON extra, waits until the title leaves its placeholder, then taps rows to open popup menus,
 * picks items by id, types values and presses save. Results are checked on screen, in
 * App.autoList, and on the server through the same API. Every test signs in first so the
 * activity's requests carry a token.
 */
package gt.com.softlogic.columna_cotizador.activities

import android.app.DatePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.PopupMenu

import com.google.gson.Gson

import gt.com.softlogic.columna_cotizador.App
import gt.com.softlogic.columna_cotizador.AppTest
import gt.com.softlogic.columna_cotizador.R
import gt.com.softlogic.columna_cotizador.global.Constants
import gt.com.softlogic.columna_cotizador.structures.AutoInfo

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast

import java.text.SimpleDateFormat

class EditAutoActivityTest : AppTest() {

    /**
     * Without a quote the screen opens for a new one. Otherwise the quote goes in as Gson JSON
     * under EXTRA_JSON, the same key the list rows use.
     */
    private fun open(quote: AutoInfo? = null): EditAutoActivity {
        val intent = Intent(app, EditAutoActivity::class.java)
        if (quote != null) intent.putExtra(Constants.EXTRA_JSON, Gson().toJson(quote))
        val activity = Robolectric.buildActivity(EditAutoActivity::class.java, intent).setup().get()
        // "Cotización" is the title until loading ends; the tests show it then becomes "Nueva
        // cotización" or "Actualizar cotización". Any other text therefore means the network
        // answers have been applied.
        waitFor { activity.text(R.id.txtTitle) != "Cotización" }
        return activity
    }

    /**
     * The row click opens a PopupMenu; Robolectric keeps the latest one, so its menu can be read
     * without drawing it.
     */
    private fun EditAutoActivity.popup(row: Int): PopupMenu {
        findViewById<View>(row).performClick()
        return ShadowPopupMenu.getLatestPopupMenu()
    }

    private fun EditAutoActivity.pick(row: Int, id: Int) {
        val popup = popup(row)
        // Calls the popup's click listener directly with the menu item of that id, as a tap on the
        // item would.
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.findItem(id))
    }

    private fun EditAutoActivity.type(field: Int, text: String) = findViewById<EditText>(field).setText(text)

    private fun EditAutoActivity.save() = findViewById<View>(R.id.cardSave).performClick()

    /** A shake stays set on the view until the looper runs it to its end. */
    private fun EditAutoActivity.shaken(view: Int) = findViewById<View>(view).animation != null

    /**
     * Fills only the fields that save refuses to skip, in the order it checks them: name, client
     * type, brand, line, vehicle value and driver death. It then waits for the activity to finish,
     * which happens after a successful save.
     */
    private fun EditAutoActivity.fillAndSave(name: String) {
        type(R.id.editName, name)
        pick(R.id.layoutClientType, 1)
        pick(R.id.layoutBrand, 1)
        // The line is picked after the brand because a new brand empties the line, as
        // newChoicesResetWhatDependsOnThem shows.
        pick(R.id.layoutLine, 2)
        type(R.id.editVehicleValue, "100000")
        pick(R.id.layoutDriverDeath, 2)
        save()
        waitFor { isFinishing }
    }

    @Test
    fun newQuoteIsSavedWithDefaultsAndListReloads() {
        signIn()
        // The main screen is kept so that pausing and resuming it later reloads the list after the
        // save.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = open()
        assertEquals("Nueva cotización", activity.text(R.id.txtTitle))
        // The defaults come from the catalogs. Driver death starts empty, so it must be picked
        // before saving.
        assertEquals(
            listOf("Particular", "Automóvil", "Cobertura completa", "Q 1,500", "Q 50,000", "Q 10,000", "Q 25,000", ""),
            listOf(R.id.txtVehicleUsage, R.id.txtVehicleType, R.id.txtProduct, R.id.txtCrystal, R.id.txtCivil,
                R.id.txtOccupantInjury, R.id.txtOccupantDeath, R.id.txtDriverDeath).map { activity.text(it) }
        )
        val name = "Nueva ${System.nanoTime()}"
        // Turns parts theft on; the saved quote later shows include_thefts as true.
        activity.findViewById<View>(R.id.switchPartsTheft).performClick()
        activity.findViewById<View>(R.id.txtValidEnd).performClick()
        val picker = ShadowDialog.getLatestDialog() as DatePickerDialog
        // DatePicker months start at 0, so (2030, 0, 15) is 15 January 2030, shown as 15/01/2030.
        picker.updateDate(2030, 0, 15)
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Runs the posted callback that writes the chosen date into the field.
        idle()
        assertEquals("15/01/2030", activity.text(R.id.txtValidEnd))
        activity.fillAndSave(name)
        assertEquals(activity.getString(R.string.saved_successfully), ShadowToast.getTextOfLatestToast())

        // Pausing and resuming the main screen makes it fetch the list again into App.autoList.
        main.pause().resume()
        waitFor { App.autoList.any { it.name == name } }
        val saved = App.autoList.first { it.name == name }
        assertEquals(listOf(1, 4, 1, 1, 2, 1, 1, 1, 1, 2), listOf(saved.client_type_id, saved.vehicle_usage_id,
            saved.vehicle_type_id, saved.brand_id, saved.line_id, saved.product_id, saved.crystal_id,
            saved.civil_liabilities_id, saved.occupant_injuries_id, saved.driver_death_id))
        // Year 2021 and 4 seats are the untouched defaults.
        assertEquals(listOf(2021, 4, true), listOf(saved.year, saved.seats, saved.include_thefts))
        assertEquals("15/01/2030", SimpleDateFormat("dd/MM/yyyy").format(saved.end_date_validity))
    }

    @Test
    fun existingQuoteIsResolvedAndUpdated() {
        signIn()
        // The quote is stored first, so the editor opens an existing record with a real id.
        val quote = createQuote("Existente ${System.nanoTime()}")
        val activity = open(quote)
        assertEquals("Actualizar cotización", activity.text(R.id.txtTitle))
        assertEquals(
            listOf("Individual", "Toyota", "Hilux", "Automóvil", "Q 1,500", "Q 50,000", "Q 50,000"),
            listOf(R.id.txtClientType, R.id.txtBrand, R.id.txtLine, R.id.txtVehicleType, R.id.txtCrystal,
                R.id.txtCivil, R.id.txtDriverDeath).map { activity.text(it) }
        )
        activity.type(R.id.editName, quote.name + " editada")
        activity.save()
        waitFor { activity.isFinishing }
        // Reads the server's copy by id, not the cache, so the rename must have reached the
        // server.
        assertEquals(quote.name + " editada", serverQuotes().first { it.id == quote.id }.name)
    }

    @Test
    fun crystalsFollowVehicleAgeAndNoneIsLeftOut() {
        signIn()
        val activity = open()
        // Opens the crystal menu without picking, only to list its items.
        val crystals = activity.popup(R.id.layoutCrystal).menu
        // The 2021 vehicle is too old for the crystal limited to 3 years and without seniority.
        assertEquals(listOf(0, 1, 3), (0 until crystals.size()).map { crystals.getItem(it).itemId })
        // Item 0, "Ninguno", is one of the menu's items next to the catalog's crystals.
        assertEquals("Ninguno", crystals.findItem(0).title)
        activity.pick(R.id.layoutCrystal, 0)
        assertEquals("Ninguno", activity.text(R.id.txtCrystal))

        val name = "Sin cristal ${System.nanoTime()}"
        activity.fillAndSave(name)
        // Choosing Ninguno saves the quote with no crystal, so the server returns a null
        // crystal_id.
        assertNull(serverQuotes().first { it.name == name }.crystal_id)
    }

    @Test
    fun newChoicesResetWhatDependsOnThem() {
        signIn()
        val activity = open()
        activity.pick(R.id.layoutBrand, 1)
        activity.pick(R.id.layoutLine, 2)
        activity.pick(R.id.layoutBrand, 2)
        assertEquals("", activity.text(R.id.txtLine))
        activity.pick(R.id.layoutDriverDeath, 2)
        // A new product empties the driver death choice picked just before.
        activity.pick(R.id.layoutProduct, 2)
        assertEquals("", activity.text(R.id.txtDriverDeath))
        activity.pick(R.id.layoutDriverDeath, 3)
        // A new usage replaces type, product, crystal, civil and occupant injury with that usage's
        // defaults, and empties occupant death and driver death.
        activity.pick(R.id.layoutVehicleUsage, 5)
        assertEquals(
            listOf("Comercial", "Camión", "Flotilla", "Ninguno", "Q 200,000", "Q 15,000", "", ""),
            listOf(R.id.txtVehicleUsage, R.id.txtVehicleType, R.id.txtProduct, R.id.txtCrystal, R.id.txtCivil,
                R.id.txtOccupantInjury, R.id.txtOccupantDeath, R.id.txtDriverDeath).map { activity.text(it) }
        )
        // Usage 6 has no types and no products yet.
        activity.pick(R.id.layoutVehicleUsage, 6)
        assertEquals(listOf("Motocicleta", "", ""),
            listOf(R.id.txtVehicleUsage, R.id.txtVehicleType, R.id.txtProduct).map { activity.text(it) })
    }

    @Test
    fun yearAndSeatsStayInTheirRanges() {
        signIn()
        val activity = open()
        // From 2021, 80 presses would reach 1941, but the year stops at 1950.
        repeat(80) { activity.findViewById<View>(R.id.btnYearMinus).performClick() }
        assertEquals("Año: 1950", activity.text(R.id.txtYear))
        // From 1950, 110 presses would reach 2060, but the year stops at 2050.
        repeat(110) { activity.findViewById<View>(R.id.btnYearPlus).performClick() }
        assertEquals("Año: 2050", activity.text(R.id.txtYear))
        // The default type, Automóvil, takes 2 to 5 seats.
        repeat(5) { activity.findViewById<View>(R.id.btnSeatMinus).performClick() }
        // From the default 4, five presses would reach -1 but stop at 2; five more would reach 7
        // but stop at 5.
        assertEquals("Asientos: 2", activity.text(R.id.txtSeats))
        repeat(5) { activity.findViewById<View>(R.id.btnSeatPlus).performClick() }
        assertEquals("Asientos: 5", activity.text(R.id.txtSeats))
    }

    @Test
    fun saveChecksFieldsInScreenOrder() {
        signIn()
        val activity = open()
        activity.save()
        assertEquals(activity.getString(R.string.required), activity.findViewById<EditText>(R.id.editName).error)
        activity.type(R.id.editName, "Orden")
        activity.save()
        // Client type shakes but brand does not, which shows that checking stopped at the first
        // failure.
        assertEquals(listOf(true, false), listOf(activity.shaken(R.id.layoutClientType), activity.shaken(R.id.layoutBrand)))
        activity.pick(R.id.layoutClientType, 2)
        activity.save()
        assertEquals(listOf(true, false), listOf(activity.shaken(R.id.layoutBrand), activity.shaken(R.id.layoutLine)))
        activity.pick(R.id.layoutBrand, 2)
        activity.pick(R.id.layoutLine, 3)
        activity.save()
        // Only the presence of an error on the vehicle value is checked, not its text.
        assertNotNull(activity.findViewById<EditText>(R.id.editVehicleValue).error)
        activity.type(R.id.editVehicleValue, "50000")
        activity.save()
        // Driver death is the last check; while it fails, the activity does not finish.
        assertEquals(listOf(true, false), listOf(activity.shaken(R.id.layoutDriverDeath), activity.isFinishing))
    }
}
