/*
 * Edits a vehicle quote held in an AutoInfo, whose choices come from a CatalogInfo that is read
 * from a local cache and then refreshed from the server. Each selector opens a PopupMenu built
 * from the catalog or from the object chosen one level up: usage gives types and products, brand
 * gives lines, and product and type give the coverages. Picking a parent resets its dependents to
 * the entries marked main. refreshPage and refreshPopups copy mAutoInfo into the views after each
 * change, and the views write back only through listeners and on save. When saving, the required
 * fields are checked in screen order, and the chosen ids are sent as a flat map.
 */
package gt.com.softlogic.columna_cotizador.activities

import android.app.DatePickerDialog
import android.os.Bundle
import android.view.View
import android.widget.PopupMenu
import android.widget.TextView

import gt.com.softlogic.columna_cotizador.App
import gt.com.softlogic.columna_cotizador.R
import gt.com.softlogic.columna_cotizador.apis.RetrofitClientInstance
import gt.com.softlogic.columna_cotizador.global.Constants
import gt.com.softlogic.columna_cotizador.global.convertDateFormat
import gt.com.softlogic.columna_cotizador.global.getCalendarFromDate
import gt.com.softlogic.columna_cotizador.global.paperRead
import gt.com.softlogic.columna_cotizador.global.paperWrite
import gt.com.softlogic.columna_cotizador.global.parseBaseInfoFromAny
import gt.com.softlogic.columna_cotizador.global.parseJsonObject
import gt.com.softlogic.columna_cotizador.global.hideKeyboard
import gt.com.softlogic.columna_cotizador.global.hideProgressDialog
import gt.com.softlogic.columna_cotizador.global.isInternetConnected
import gt.com.softlogic.columna_cotizador.global.message
import gt.com.softlogic.columna_cotizador.global.shakeAnimation
import gt.com.softlogic.columna_cotizador.global.showProgressDialog
import gt.com.softlogic.columna_cotizador.global.showToast
import gt.com.softlogic.columna_cotizador.global.doRetrofitNotSuccessful
import gt.com.softlogic.columna_cotizador.structures.AutoInfo
import gt.com.softlogic.columna_cotizador.structures.BrandInfo
import gt.com.softlogic.columna_cotizador.structures.CatalogInfo
import gt.com.softlogic.columna_cotizador.structures.CrystalInfo
import gt.com.softlogic.columna_cotizador.structures.ItemInfo
import gt.com.softlogic.columna_cotizador.structures.ProductInfo
import gt.com.softlogic.columna_cotizador.structures.ValueInfo
import gt.com.softlogic.columna_cotizador.structures.VehicleTypeInfo
import gt.com.softlogic.columna_cotizador.structures.VehicleUsageInfo

import java.util.Calendar
import java.util.HashMap
import java.util.Locale

import kotlinx.android.synthetic.main.activity_edit_auto.*

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Overrides the initView and activityFinish hooks of BaseActivity.
 */
class EditAutoActivity : BaseActivity() {

    /**
     * Popup kinds: each one decides which list showCommonPopup offers and which mAutoInfo field
     * the clicked item is written to. The values only need to be distinct.
     */
    private val POPUP_CLIENT_TYPE = 1
    private val POPUP_VEHICLE_USAGE = 2
    private val POPUP_VEHICLE_TYPE = 3
    private val POPUP_BRAND = 4
    private val POPUP_LINE = 5
    private val POPUP_PRODUCT = 6
    private val POPUP_CRYSTAL = 7
    private val POPUP_CIVIL = 8
    private val POPUP_OCCUPANT_INJURY = 9
    private val POPUP_OCCUPANT_DEATH = 10
    private val POPUP_DRIVER_DEATH = 11

    /**
     * Working copy of the quote. Listeners and popup clicks change it in place, and it is sent
     * only when saved.
     */
    private var mAutoInfo = AutoInfo()
    /**
     * Read from the cache when the activity is constructed, so the popups can work before the
     * network reply arrives. It stays null until getCatalogTask succeeds if nothing was cached.
     */
    private var mCatalogInfo: CatalogInfo? = paperRead(Constants.PAPER_CATALOG, null)

    override fun onCreate(inState: Bundle?) {
        super.onCreate(inState)
        setContentView(R.layout.activity_edit_auto)

        initView()
    }

    override fun initView() {

        // When the intent carries no AutoInfo, the default AutoInfo is kept and the screen works
        // as a new quote.
        val auto = parseJsonObject(intent, AutoInfo::class.java)
        if (auto != null) mAutoInfo = auto

        layoutTitle.setOnClickListener { activityFinish() }

        txtValidStart.setOnClickListener { showDatePicker(false) }
        txtValidEnd.setOnClickListener { showDatePicker(true) }

        btnYearMinus.setOnClickListener { plusYear(-1) }
        btnYearPlus.setOnClickListener { plusYear(1) }
        btnSeatMinus.setOnClickListener { plusSeats(-1) }
        btnSeatPlus.setOnClickListener { plusSeats(1) }

        layoutClientType.setOnClickListener { showCommonPopup(POPUP_CLIENT_TYPE, txtClientType) }
        layoutVehicleUsage.setOnClickListener { showCommonPopup(POPUP_VEHICLE_USAGE, txtVehicleUsage) }
        layoutVehicleType.setOnClickListener { showCommonPopup(POPUP_VEHICLE_TYPE, txtVehicleType) }
        layoutBrand.setOnClickListener { showCommonPopup(POPUP_BRAND, txtBrand) }
        layoutLine.setOnClickListener { showCommonPopup(POPUP_LINE, txtLine) }
        layoutProduct.setOnClickListener { showCommonPopup(POPUP_PRODUCT, txtProduct) }
        layoutCrystal.setOnClickListener { showCommonPopup(POPUP_CRYSTAL, txtCrystal) }
        layoutCivil.setOnClickListener { showCommonPopup(POPUP_CIVIL, txtCivil) }
        layoutOccupantInjury.setOnClickListener { showCommonPopup(POPUP_OCCUPANT_INJURY, txtOccupantInjury) }
        layoutOccupantDeath.setOnClickListener { showCommonPopup(POPUP_OCCUPANT_DEATH, txtOccupantDeath) }
        layoutDriverDeath.setOnClickListener { showCommonPopup(POPUP_DRIVER_DEATH, txtDriverDeath) }

        cardSave.setOnClickListener { updateAutoInfoTask() }

        // The switches write straight into mAutoInfo. Setting isChecked in refreshPage fires them
        // too, which writes back the same value.
        switchPartsTheft.setOnCheckedChangeListener { _, isChecked -> mAutoInfo.include_thefts = isChecked }
        switchIncludeMinors.setOnCheckedChangeListener { _, isChecked -> mAutoInfo.include_minors = isChecked }
        switchExcludeServicolumna.setOnCheckedChangeListener { _, isChecked -> mAutoInfo.exclude_servicolumna = isChecked }
        switchExcludeSection.setOnCheckedChangeListener { _, isChecked -> mAutoInfo.exclude_section = isChecked }

        // Shows the intent's values at once. The catalog reply later calls refreshPage again with
        // resolved objects or defaults.
        refreshPage()

        getCatalogTask()
    }

    /**
     * Pushes every plain field of mAutoInfo into the views and then refreshes the selector rows.
     */
    private fun refreshPage() {
        editName.setText(mAutoInfo.name)
        editVehicleValue.setText(mAutoInfo.vehicle_value)
        editSpecialEquipment.setText(mAutoInfo.special_equipment)

        txtValidStart.text = convertDateFormat(mAutoInfo.valid_from)
        txtValidEnd.text = convertDateFormat(mAutoInfo.end_date_validity)
        // The year and seats are formatted with the default locale, for example year 2015 gives
        // "Año: 2015".
        txtYear.text = String.format(Locale.getDefault(), "Año: %d", mAutoInfo.year)
        txtSeats.text = String.format(Locale.getDefault(), "Asientos: %d", mAutoInfo.seats)
        switchPartsTheft.isChecked = mAutoInfo.include_thefts
        switchIncludeMinors.isChecked = mAutoInfo.include_minors
        switchExcludeServicolumna.isChecked = mAutoInfo.exclude_servicolumna
        switchExcludeSection.isChecked = mAutoInfo.exclude_section

        refreshPopups()
    }

    /**
     * Shows selector labels and hides rows whose parent choice is missing. The whole product area
     * needs a vehicle usage, the crystal row needs a product, and the civil row needs a vehicle
     * type.
     */
    private fun refreshPopups() {
        txtClientType.text = mAutoInfo.client_type?.name
        txtVehicleUsage.text = mAutoInfo.vehicle_usage?.name
        txtVehicleType.text = mAutoInfo.vehicle_type?.name
        txtBrand.text = mAutoInfo.brand?.name
        txtLine.text = mAutoInfo.line?.name

        if (mAutoInfo.vehicle_usage == null) {
            layoutProductArea.visibility = View.GONE
        } else {
            layoutProductArea.visibility = View.VISIBLE
            txtProduct.text = mAutoInfo.product?.name ?: ""
            if (mAutoInfo.product == null) {
                dividerCrystal.visibility = View.GONE
                layoutCrystal.visibility = View.GONE
            } else {
                dividerCrystal.visibility = View.VISIBLE
                layoutCrystal.visibility = View.VISIBLE
                if (mAutoInfo.crystal == null) {
                    txtCrystal.text = "Ninguno"
                } else {
                    // "%,.0f" uses the default locale's grouping with no decimals, so a
                    // sum_assured of 50000.0 shows as "Q 50,000" in an English locale.
                    txtCrystal.text = String.format("Q %,.0f", mAutoInfo.crystal!!.sum_assured)
                }
            }
            if (mAutoInfo.vehicle_type == null) {
                dividerCivil.visibility = View.GONE
                layoutCivil.visibility = View.GONE
            } else {
                dividerCivil.visibility = View.VISIBLE
                layoutCivil.visibility = View.VISIBLE
                if (mAutoInfo.civil_liability == null) {
                    txtCivil.text = "Ninguno"
                } else {
                    txtCivil.text = String.format("Q %,.0f", mAutoInfo.civil_liability?.value)
                }
            }
            // The occupant and driver rows have no "Ninguno" text, so a missing value shows as
            // blank.
            if (mAutoInfo.occupant_injury == null) {
                txtOccupantInjury.text = ""
            } else {
                txtOccupantInjury.text = String.format("Q %,.0f", mAutoInfo.occupant_injury?.value)
            }
            if (mAutoInfo.occupant_death == null) {
                txtOccupantDeath.text = ""
            } else {
                txtOccupantDeath.text = String.format("Q %,.0f", mAutoInfo.occupant_death?.value)
            }
            if (mAutoInfo.driver_death == null) {
                txtDriverDeath.text = ""
            } else {
                txtDriverDeath.text = String.format("Q %,.0f", mAutoInfo.driver_death?.value)
            }
        }
    }

    /**
     * Builds a menu for one selector. It returns without a message while no catalog is loaded, and
     * shows "No data" when the chosen source list is empty, for example the line popup before a
     * brand is picked.
     */
    private fun showCommonPopup(popupType: Int, bind: TextView) {
        hideKeyboard(bind)

        mCatalogInfo ?: return
        val popup = PopupMenu(this, bind)
        val items = ArrayList<Any>()
        when (popupType) {
            POPUP_CLIENT_TYPE -> {
                items.addAll(mCatalogInfo!!.clientType)
            }

            POPUP_VEHICLE_USAGE -> {
                items.addAll(mCatalogInfo!!.vehicleUsage)
            }

            POPUP_VEHICLE_TYPE -> {
                // The type, line, product and coverage lists come from the current parent choice,
                // not from the catalog root. Picking a child before its parent gives an empty
                // list.
                mAutoInfo.vehicle_usage?.types?.let { items.addAll(it) }
            }

            POPUP_BRAND -> {
                items.addAll(mCatalogInfo!!.brands)
            }

            POPUP_LINE -> {
                mAutoInfo.brand?.lines?.let { items.addAll(it) }
            }

            POPUP_PRODUCT -> {
                mAutoInfo.vehicle_usage?.products?.let { items.addAll(it) }
            }

            POPUP_CRYSTAL -> {
                val crystal = CrystalInfo()
                crystal.id = 0
                crystal.name = "Ninguno"
                val crystals: List<CrystalInfo> = mAutoInfo.product?.crystals ?: emptyList()
                // Vehicle age in whole calendar years, for example 5 when the current year is Y
                // and mAutoInfo.year is Y minus 5. Then a crystal with minor_seniority_year 5 is
                // dropped unless seniority is true, while one with 6 is kept.
                val yearDiff: Int = Calendar.getInstance().get(Calendar.YEAR) - mAutoInfo.year
                // Keep crystals that allow seniority or whose age limit is above the vehicle's age
                val result: List<CrystalInfo> =
                    crystals.filter { (it.seniority || it.minor_seniority_year > yearDiff) }
                // The "Ninguno" entry has id 0 and is added first. A click on id 0 is turned back
                // into a null crystal below.
                items.add(crystal)
                items.addAll(result)
            }

            POPUP_CIVIL -> {
                mAutoInfo.vehicle_type?.civil_liability?.let { items.addAll(it) }
            }

            POPUP_OCCUPANT_INJURY -> {
                mAutoInfo.product?.occupant_injuries?.let { items.addAll(it) }
            }

            POPUP_OCCUPANT_DEATH -> {
                mAutoInfo.product?.occupant_deaths?.let { items.addAll(it) }
            }

            POPUP_DRIVER_DEATH -> {
                mAutoInfo.product?.driver_deaths?.let { items.addAll(it) }
            }
        }
        if (items.isEmpty()) {
            message(this, "No data", "Info")
            return
        }

        // Menu item ids and order are both the base id, so the menu is sorted by id rather than by
        // list order. The click handler finds the object again through this map, and if two
        // entries share an id, the later one is what gets picked.
        val sources = HashMap<Int, Any>()
        items.forEach {
            val base = parseBaseInfoFromAny(it)
            sources[base.id] = base
            popup.menu.add(0, base.id, base.id, base.name)
        }
        // source is the object stored by id. The casts rely on popupType matching the list that
        // filled the menu above.
        popup.setOnMenuItemClickListener { menuItem ->
            val source = sources[menuItem.itemId]
            if (source != null) {
                when (popupType) {
                    POPUP_CLIENT_TYPE -> {
                        mAutoInfo.client_type = source as ItemInfo
                    }
                    POPUP_VEHICLE_USAGE -> {
                        mAutoInfo.vehicle_usage = source as VehicleUsageInfo
                        // Changing usage resets type, product and every coverage that depends on
                        // them.
                        setDefaults(mAutoInfo.vehicle_usage)
                        // Usage, type and product picks call refreshPage because the reset
                        // defaults change which rows are visible. The other picks only need
                        // refreshPopups.
                        refreshPage()
                    }
                    POPUP_VEHICLE_TYPE -> {
                        mAutoInfo.vehicle_type = source as VehicleTypeInfo
                        setDefaultsType(mAutoInfo.vehicle_type)
                        refreshPage()
                    }
                    POPUP_BRAND -> {
                        // A line belongs to one brand, so a different brand clears it.
                        if (mAutoInfo.brand?.id != (source as BrandInfo).id) mAutoInfo.line = null
                        // Only the line list is tied to the brand, so nothing else is reset and
                        // refreshPopups is enough.
                        mAutoInfo.brand = source
                    }
                    POPUP_LINE -> {
                        mAutoInfo.line = source as ItemInfo
                    }
                    POPUP_PRODUCT -> {
                        mAutoInfo.product = source as ProductInfo
                        setDefaultsProduct(mAutoInfo.product)
                        refreshPage()
                    }
                    POPUP_CRYSTAL -> {
                        val result = source as CrystalInfo
                        if (result.id == 0) {
                            mAutoInfo.crystal = null
                        } else {
                            mAutoInfo.crystal = result
                        }
                    }
                    POPUP_CIVIL -> {
                        mAutoInfo.civil_liability = source as ValueInfo
                    }
                    POPUP_OCCUPANT_INJURY -> {
                        mAutoInfo.occupant_injury = source as ValueInfo
                    }
                    POPUP_OCCUPANT_DEATH -> {
                        mAutoInfo.occupant_death = source as ValueInfo
                    }
                    POPUP_DRIVER_DEATH -> {
                        mAutoInfo.driver_death = source as ValueInfo
                    }
                }
                refreshPopups()
            }
            // false reports the click as not consumed. The state has already been updated at this
            // point.
            false
        }
        popup.show()
    }

    /**
     * isEnd selects whether the end or the start validity date is edited. The dialog opens on that
     * date's year, month and day, and the other date is left untouched.
     */
    private fun showDatePicker(isEnd: Boolean) {
        hideKeyboard(layoutRoot)

        var date = mAutoInfo.valid_from
        if (isEnd) {
            date = mAutoInfo.end_date_validity
        }
        val calendar: Calendar? = getCalendarFromDate(date)
        val datePickerDialog = DatePickerDialog(
            this,
            { _, year, month, dayOfMonth ->
                val pickedDate = Calendar.getInstance()
                // Calendar.set(year, month, day) with the zero-based month the picker supplies.
                // The time of day stays at the current time from getInstance.
                pickedDate[year, month] = dayOfMonth
                if (isEnd) {
                    mAutoInfo.end_date_validity = pickedDate.time
                    txtValidEnd.text = convertDateFormat(mAutoInfo.end_date_validity)
                } else {
                    mAutoInfo.valid_from = pickedDate.time
                    txtValidStart.text = convertDateFormat(mAutoInfo.valid_from)
                }
            }, calendar!!.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(
                Calendar.DAY_OF_MONTH
            )
        )
        datePickerDialog.show()
    }

    /**
     * Steps the year and clamps it to 1950..2050, so 2050 plus 1 becomes 2051 and is then set back
     * to 2050. Only txtYear is updated, and crystal filtering reads the new year the next time the
     * popup opens.
     */
    private fun plusYear(plus: Int) {
        mAutoInfo.year += plus
        if (mAutoInfo.year < 1950) {
            mAutoInfo.year = 1950
        }
        if (mAutoInfo.year > 2050) {
            mAutoInfo.year = 2050
        }
        txtYear.text = String.format(Locale.getDefault(), "Año: %d", mAutoInfo.year)
    }

    /**
     * The bounds come from the chosen vehicle type, or 1..50 when none is set. The max check runs
     * last, so it wins if min_passengers exceeds max_passengers. Changing the type does not
     * re-clamp seats until the next tap.
     */
    private fun plusSeats(plus: Int) {
        val minSeats = mAutoInfo.vehicle_type?.min_passengers ?: 1
        val maxSeats = mAutoInfo.vehicle_type?.max_passengers ?: 50
        mAutoInfo.seats += plus
        if (mAutoInfo.seats < minSeats) {
            mAutoInfo.seats = minSeats
        }
        if (mAutoInfo.seats > maxSeats) {
            mAutoInfo.seats = maxSeats
        }
        txtSeats.text = String.format(Locale.getDefault(), "Asientos: %d", mAutoInfo.seats)
    }

    override fun activityFinish() {
        finish()
    }

    /**
     * Resets a usage choice in dependency order. The type goes first, which also resets civil
     * liability, and then the product with its coverages.
     */
    private fun setDefaults(item: VehicleUsageInfo?) {
        // An empty or null types or products list yields a null default.
        val firstType = item?.types?.firstOrNull()
        val first = item?.products?.firstOrNull()
        mAutoInfo.vehicle_usage = item
        setDefaultsType(firstType)
        setDefaultsProduct(first)
    }

    /**
     * Civil liability becomes the type's entry with main == 1, or null when there is none or no
     * type. The user then has to pick one before save passes.
     */
    private fun setDefaultsType(item: VehicleTypeInfo?) {
        mAutoInfo.vehicle_type = item
        mAutoInfo.civil_liability = item?.civil_liability?.firstOrNull { it.main == 1}
    }

    private fun setDefaultsProduct(item: ProductInfo?) {
        mAutoInfo.product = item
        // Each default independently takes the entry marked main; driver_death gets no default
        // and is cleared.
        mAutoInfo.crystal = item?.crystals?.firstOrNull { it.main == 1 }
        mAutoInfo.occupant_injury = item?.occupant_injuries?.firstOrNull { it.main == 1 }
        mAutoInfo.occupant_death = item?.occupant_deaths?.firstOrNull { it.main == 1 }
        mAutoInfo.driver_death = null
    }

    /**
     * Loads the catalog. Without internet it only shows a toast and keeps any cached catalog. The
     * progress dialog is shown only when there is no cached copy to work with meanwhile.
     */
    private fun getCatalogTask() {
        if (!isInternetConnected(this)) {
            showToast(this, getString(R.string.no_internet))
            return
        }
        if (mCatalogInfo == null) {
            showProgressDialog(this)
        }
        val call = RetrofitClientInstance.getInstance().getCatalog()
        call.enqueue(object : Callback<CatalogInfo?> {
            override fun onResponse(call: Call<CatalogInfo?>, response: Response<CatalogInfo?>) {
                hideProgressDialog(this@EditAutoActivity)
                // A reply without a body or with an error status only hides the dialog. The cached
                // catalog and current selections stay as they were.
                if (response.body() != null && response.isSuccessful) {
                    val catalog: CatalogInfo = response.body()!!
                    // The fresh catalog replaces the cache for the next screen and becomes the
                    // source for all popups.
                    paperWrite(Constants.PAPER_CATALOG, catalog)
                    mCatalogInfo = catalog

                    // The resolution is chained. Type and product are looked up only inside the
                    // found usage, civil liability inside the found type, and coverages inside the
                    // found product. A stored id that no longer matches leaves that field and all
                    // its dependents null, so save will ask for them again.
                    if (mAutoInfo.id != 0) {
                        // Existing quote: resolve the stored ids against the catalog
                        val brand = mCatalogInfo?.brands?.firstOrNull { it.id == mAutoInfo.brand_id }
                        val usage = mCatalogInfo?.vehicleUsage?.firstOrNull { it.id == mAutoInfo.vehicle_usage_id }
                        val type = usage?.types?.firstOrNull { it.id == mAutoInfo.vehicle_type_id}
                        val product = usage?.products?.firstOrNull { it.id == mAutoInfo.product_id }
                        val crystal = product?.crystals?.firstOrNull { it.id == mAutoInfo.crystal_id }

                        mAutoInfo.vehicle_usage = usage
                        mAutoInfo.vehicle_type = type
                        mAutoInfo.brand = brand
                        mAutoInfo.line = brand?.lines?.firstOrNull { it.id == mAutoInfo.line_id }
                        mAutoInfo.product = product
                        mAutoInfo.civil_liability = type?.civil_liability?.firstOrNull { it.id == mAutoInfo.civil_liabilities_id }
                        mAutoInfo.crystal = crystal
                        mAutoInfo.occupant_death = product?.occupant_deaths?.firstOrNull { it.id == mAutoInfo.occupant_deaths_id }
                        mAutoInfo.occupant_injury = product?.occupant_injuries?.firstOrNull { it.id == mAutoInfo.occupant_injuries_id }
                        mAutoInfo.driver_death = product?.driver_deaths?.firstOrNull { it.id == mAutoInfo.driver_death_id }
                        mAutoInfo.client_type = mCatalogInfo?.clientType?.firstOrNull { it.id == mAutoInfo.client_type_id }
                    } else {
                        // New quote: preselect the vehicle usage with id 4
                        val default = catalog.vehicleUsage.first { it.id == 4 }
                        setDefaults(default)
                        // A new quote starts with special equipment "0". The following refreshPage
                        // copies it into editSpecialEquipment.
                        mAutoInfo.special_equipment = "0"
                    }

                    // The title and button text are set only after a successful catalog load,
                    // whichever layout text was shown before.
                    if (mAutoInfo.id != 0) {
                        txtTitle.text = "Actualizar cotización"
                        txtSave.text = "Actualizar cotización"
                    } else {
                        txtTitle.text = "Nueva cotización"
                        txtSave.text = "Cotizar"
                    }

                    refreshPage()
                }
            }

            override fun onFailure(call: Call<CatalogInfo?>, t: Throwable?) {
                hideProgressDialog(this@EditAutoActivity)
                message(
                    this@EditAutoActivity,
                    t?.localizedMessage ?: getString(R.string.unexpected_server_error)
                )
            }
        })
    }

    /**
     * Checks required fields in screen order. The first missing one is shaken and stops the save,
     * so the user fixes fields one at a time. The crystal is the only coverage that may stay
     * unset.
     */
    private fun updateAutoInfoTask() {
        if (!isInternetConnected(this)) {
            showToast(this, getString(R.string.no_internet))
            return
        }
        // Name and vehicle value are read from their edit fields before their checks. Special
        // equipment is read only after every check passes.
        mAutoInfo.name = editName.text.toString()
        if (mAutoInfo.name.isEmpty()) {
            shakeAnimation(editName, getString(R.string.required))
            return
        }
        if (mAutoInfo.client_type == null) {
            shakeAnimation(layoutClientType)
            return
        }
        if (mAutoInfo.vehicle_usage == null) {
            shakeAnimation(layoutVehicleUsage)
            return
        }
        if (mAutoInfo.vehicle_type == null) {
            shakeAnimation(layoutVehicleType)
            return
        }
        if (mAutoInfo.brand == null) {
            shakeAnimation(layoutBrand)
            return
        }
        if (mAutoInfo.line == null) {
            shakeAnimation(layoutLine)
            return
        }

        mAutoInfo.vehicle_value = editVehicleValue.text.toString()
        if (mAutoInfo.vehicle_value.isEmpty()) {
            shakeAnimation(editVehicleValue, getString(R.string.required))
            return
        }
        if (mAutoInfo.product == null) {
            shakeAnimation(layoutProduct)
            return
        }

        if (mAutoInfo.civil_liability == null) {
            shakeAnimation(layoutCivil)
            return
        }
        if (mAutoInfo.occupant_injury == null) {
            shakeAnimation(layoutOccupantInjury)
            return
        }
        if (mAutoInfo.occupant_death == null) {
            shakeAnimation(layoutOccupantDeath)
            return
        }
        if (mAutoInfo.driver_death == null) {
            shakeAnimation(layoutDriverDeath)
            return
        }
        mAutoInfo.special_equipment = editSpecialEquipment.text.toString()

        hideKeyboard(cardSave)
        showProgressDialog(this)

        // The server gets ids rather than objects. After the checks, each ?: 0 fallback applies
        // only to fields the checks did not require. The switches are sent as 1 or 0.
        val params = HashMap<String, Any>()
        params["id"] = mAutoInfo.id ?: 0
        params["name"] = mAutoInfo.name
        params["client_type_id"] = mAutoInfo.client_type?.id ?: 0
        params["valid_from"] = mAutoInfo.valid_from
        params["end_date_validity"] = mAutoInfo.end_date_validity
        params["vehicle_usage_id"] = mAutoInfo.vehicle_usage?.id ?: 0
        params["vehicle_type_id"] = mAutoInfo.vehicle_type?.id ?: 0
        params["brand_id"] = mAutoInfo.brand?.id ?: 0
        params["line_id"] = mAutoInfo.line?.id ?: 0
        params["year"] = mAutoInfo.year
        params["seats"] = mAutoInfo.seats
        params["vehicle_value"] = mAutoInfo.vehicle_value
        params["product_id"] = mAutoInfo.product?.id ?: 0
        params["civil_liabilities_id"] = mAutoInfo.civil_liability?.id ?: 0
        params["occupant_injuries_id"] = mAutoInfo.occupant_injury?.id ?: 0
        params["occupant_deaths_id"] = mAutoInfo.occupant_death?.id ?: 0
        params["special_equipment"] = mAutoInfo.special_equipment
        params["driver_death_id"] = mAutoInfo.driver_death?.id ?: 0
        params["include_thefts"] = if (mAutoInfo.include_thefts) 1 else 0
        params["include_minors"] = if (mAutoInfo.include_minors) 1 else 0
        params["exclude_servicolumna"] = if (mAutoInfo.exclude_servicolumna) 1 else 0
        params["exclude_section"] = if (mAutoInfo.exclude_section) 1 else 0
        // With no crystal, crystal_id is left out of the map entirely instead of being sent as 0.
        if (mAutoInfo.crystal != null) params["crystal_id"] = mAutoInfo.crystal?.id!!
        val call = RetrofitClientInstance.getInstance().updateAutoInfo(mAutoInfo.id.toString(), params)
        call.enqueue(object : Callback<Any?> {
            override fun onResponse(call: Call<Any?>, response: Response<Any?>) {
                hideProgressDialog(this@EditAutoActivity)
                if (response.body() != null && response.isSuccessful) {
                    // Replaces the shared App.autoList with an empty list before closing this
                    // screen.
                    App.autoList = ArrayList()
                    showToast(this@EditAutoActivity, getString(R.string.saved_successfully))
                    finish()
                } else {
                    // Non-success replies are handed to doRetrofitNotSuccessful, and the activity
                    // stays open with the user's edits kept.
                    doRetrofitNotSuccessful(this@EditAutoActivity, response)
                }
            }

            // A transport failure shows the throwable's message, or a generic string when it has
            // none. The form stays open so the save can be retried.
            override fun onFailure(call: Call<Any?>, t: Throwable?) {
                hideProgressDialog(this@EditAutoActivity)
                message(
                    this@EditAutoActivity,
                    t?.localizedMessage ?: getString(R.string.unexpected_server_error)
                )
            }
        })
    }

}
