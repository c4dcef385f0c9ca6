/*
 * Shared constants: Paper storage keys, the intent extra that carries JSON, permission request
 * codes and fragment identifiers.
 */
package gt.com.softlogic.columna_cotizador.global

class Constants {

    companion object {
        const val API_URL = "https://quotes-api.example"
        /**
         * These PAPER_ strings are storage keys for paperWrite and paperRead, and getToken reads
         * PAPER_TOKEN.
         */
        const val PAPER_TOKEN = "PAPER_TOKEN"
        const val PAPER_CATALOG = "PAPER_CATALOG"
        const val PAPER_EMAIL = "PAPER_EMAIL"

        const val EXTRA_JSON = "EXTRA_JSON"
        const val REQUEST_INTERNET_PERMISSION = 1001
        const val REQUEST_STORAGE_PERMISSION = 1002
        const val FRAG_AUTO = 1
        const val FRAG_PROFILE = 2
    }

}
