/*
 * Extends BaseInfo with optional nested lists. The products list holds more ProductInfo, so
 * products can nest into a tree, and each list stays null until assigned.
 */
package gt.com.softlogic.columna_cotizador.structures

class ProductInfo : BaseInfo() {

    var products: List<ProductInfo>? = null
    var crystals: List<CrystalInfo>? = null
    var occupant_injuries: List<ValueInfo>? = null
    var occupant_deaths: List<ValueInfo>? = null
    var driver_deaths: List<ValueInfo>? = null

}
