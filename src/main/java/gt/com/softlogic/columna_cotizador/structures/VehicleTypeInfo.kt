/*
 * Extends BaseInfo with civil liability options and a passenger range that defaults to 1 through
 * 50.
 */
package gt.com.softlogic.columna_cotizador.structures

class VehicleTypeInfo: BaseInfo() {

    var civil_liability:List<ValueInfo>? = null
    var min_passengers:Int = 1
    var max_passengers:Int = 50

}
