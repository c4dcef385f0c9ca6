/*
 * Extends BaseInfo with optional product and vehicle type lists, which stay null until assigned.
 */
package gt.com.softlogic.columna_cotizador.structures

class VehicleUsageInfo: BaseInfo() {

    var products:List<ProductInfo>? = null
    var types:List<VehicleTypeInfo>? = null

}
