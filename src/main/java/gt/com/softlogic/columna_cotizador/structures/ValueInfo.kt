/*
 * Extends BaseInfo with a single Float value that defaults to zero.
 */
package gt.com.softlogic.columna_cotizador.structures

class ValueInfo: BaseInfo() {

    var value:Float = 0F

}
