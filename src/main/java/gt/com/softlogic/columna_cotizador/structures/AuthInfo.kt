/*
 * Holds one token string, which stays empty until something assigns it.
 */
package gt.com.softlogic.columna_cotizador.structures

class AuthInfo {

    var token: String = ""

}
