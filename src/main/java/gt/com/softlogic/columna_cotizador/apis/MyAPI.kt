/*
 * Retrofit endpoints for the quote server. login posts form fields to sanctum/token and gets an
 * AuthInfo back. The auto list and its catalog are fetched with GET, and updateAutoInfo sends form
 * fields by PATCH to the record whose id fills the path.
 */
package gt.com.softlogic.columna_cotizador.apis

import gt.com.softlogic.columna_cotizador.structures.AuthInfo
import gt.com.softlogic.columna_cotizador.structures.AutoInfo
import gt.com.softlogic.columna_cotizador.structures.CatalogInfo

import retrofit2.Call
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.Path

interface MyAPI {
    @FormUrlEncoded
    @POST("sanctum/token")
    fun login(@FieldMap params: HashMap<String, Any>): Call<AuthInfo>

    @GET("api/quotes/autos")
    fun getAutoList(): Call<List<AutoInfo>>

    @GET("api/quotes/autos/0/detail")
    fun getCatalog(): Call<CatalogInfo>

    /**
     * The result is typed Any, so callers get the body without a declared structure.
     */
    @FormUrlEncoded
    @PATCH("api/quotes/autos/{id}")
    fun updateAutoInfo(
        @Path("id") id: String, @FieldMap params: HashMap<String, Any>
    ): Call<Any>
}
