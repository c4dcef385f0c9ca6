/*
 * A BaseInfo subclass that adds no members of its own.
 */
package gt.com.softlogic.columna_cotizador.structures

class ItemInfo: BaseInfo()
