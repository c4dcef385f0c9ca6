/*
 * Groups client types, brands and vehicle usages, and each list starts empty rather than null.
 */
package gt.com.softlogic.columna_cotizador.structures

class CatalogInfo {

    var clientType: List<ItemInfo> = ArrayList()
    var brands: List<BrandInfo> = ArrayList()
    var vehicleUsage: List<VehicleUsageInfo> = ArrayList()

}
