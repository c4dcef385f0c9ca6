/*
 * Mutable record of one quote's choices, holding each chosen catalog entry both as an object and
 * as a nullable id, plus dates, coverage flags and vehicle details. Nothing here keeps an object
 * and its id in step, so callers must set both.
 */
package gt.com.softlogic.columna_cotizador.structures

import gt.com.softlogic.columna_cotizador.global.addYear
import java.util.Date

class AutoInfo {

    var id: Int? = 0
    var name: String = ""
    var client_type_id: Int? = null
    var client_type: ItemInfo? = null

    var brand: BrandInfo? = null
    var brand_id: Int? = null

    var line: ItemInfo? = null
    var line_id: Int? = null

    var product: ProductInfo? = null
    var product_id: Int? = null

    var crystal: CrystalInfo? = null
    var crystal_id: Int? = null

    var driver_death: ValueInfo? = null
    var driver_death_id: Int? = null

    var occupant_death: ValueInfo? = null
    var occupant_deaths_id: Int? = null

    var occupant_injury: ValueInfo? = null
    var occupant_injuries_id: Int? = null

    var civil_liability: ValueInfo? = null
    var civil_liabilities_id: Int? = null

    var vehicle_usage: VehicleUsageInfo? = null
    var vehicle_usage_id: Int? = null

    var vehicle_type: VehicleTypeInfo? = null
    var vehicle_type_id: Int? = null

    /**
     * Each Date default is taken when the object is built, so created_at and valid_from hold the
     * construction time.
     */
    var created_at: Date = Date()
    var valid_from: Date = Date()
    /**
     * The value is addYear applied to its own fresh Date, not to valid_from.
     */
    var end_date_validity: Date = addYear(Date())

    var year: Int = 2021
    var seats: Int = 4

    /**
     * This field is kept as text, and the class does no parsing.
     */
    var vehicle_value: String = ""
    var special_equipment: String = ""

    var include_minors: Boolean = false
    var include_thefts: Boolean = false
    var exclude_servicolumna: Boolean = false
    var exclude_section: Boolean = false
    var observation: String? = null
    var id_crypt: String = ""

}
