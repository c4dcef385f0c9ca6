/*
 * Makes sure a directory exists and can be used.
 */
package gt.com.softlogic.columna_cotizador.global

import java.io.File

fun createDirectory(path: String) : Boolean {
    return try {
        val file = File(path)
        // If the path exists, the result is whether it can be written to; if not, mkdirs creates
        // it along with any missing parents.
        if (file.exists()) file.canWrite() else file.mkdirs()
    } catch (e: Exception) {
        e.printStackTrace()
        false
    }
}
