/*
 * Extends BaseInfo with an optional list of lines, which stays null until assigned.
 */
package gt.com.softlogic.columna_cotizador.structures

class BrandInfo: BaseInfo() {

    var lines:List<ItemInfo>? = null

}
