package gt.com.softlogic.columna_cotizador.structures

/**
 * Common fields of every catalog item; main == 1 marks the entry picked by default.
 */
open class BaseInfo {

    var id: Int = 0
    var name: String = ""
    /**
     * These defaults stay when the JSON lacks a field, so a missing main reads as not the default.
     */
    var main: Int = 0

}
