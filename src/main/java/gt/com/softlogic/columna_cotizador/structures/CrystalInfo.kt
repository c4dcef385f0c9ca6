/*
 * Extends BaseInfo with sum_assured, seniority and minor_seniority_year, which default to zero or
 * false.
 */
package gt.com.softlogic.columna_cotizador.structures

class CrystalInfo: BaseInfo() {

    var sum_assured: Float = 0F
    var seniority: Boolean = false
    var minor_seniority_year: Int = 0

}
