/*
 * Wraps Paper's default book so that reads and writes log failures instead of throwing.
 */
package gt.com.softlogic.columna_cotizador.global

import io.paperdb.Paper

fun paperWrite(key: String, value: Any){
    try {
        Paper.book().write(key,value)
    } catch (e: Exception) {
        e.printStackTrace()
    }
}

fun<T> paperRead(key: String, defaultValue: T) : T{
    try {
        // A missing key or a stored null both give defaultValue; on an exception, control falls
        // through to the return below.
        return Paper.book().read(key, defaultValue) ?: defaultValue
    } catch (e: Exception) {
        e.printStackTrace()
    }
    return defaultValue
}

fun getToken() : String {
    // Gives an empty string when no token has been stored.
    return paperRead(Constants.PAPER_TOKEN, "")
}
