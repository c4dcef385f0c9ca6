/*
 * Holds a fragment id, a resource id and a name, all of them mutable.
 */
package gt.com.softlogic.columna_cotizador.structures

class NavMenuInfo (var fragId: Int, var resId: Int, var name: String)
