/*
 * Turns JSON, either a string or an Intent's EXTRA_JSON extra, into objects with Gson, sets
 * display names on BaseInfo subtypes, and reads the message from error bodies. On failure these
 * give null, an empty BaseInfo or an empty string instead of throwing.
 */
package gt.com.softlogic.columna_cotizador.global

import android.content.Intent
import android.text.TextUtils

import com.google.gson.Gson
import com.google.gson.JsonParser

import gt.com.softlogic.columna_cotizador.structures.BaseInfo
import gt.com.softlogic.columna_cotizador.structures.CrystalInfo
import gt.com.softlogic.columna_cotizador.structures.ValueInfo

fun<T> parseJsonObject(strJson: String?, tClass: Class<T>): T? {
    // Null or empty input gives null without calling Gson; malformed JSON is logged and also gives
    // null.
    return if (!TextUtils.isEmpty(strJson))
        try {
            Gson().fromJson<T>(strJson, tClass)
        } catch (e: Exception){
            e.printStackTrace()
            null
        } else null
}

fun<T> parseJsonObject(data: Intent?, tClass: Class<T>): T? {
    data?.let {
        return parseJsonObject(it.getStringExtra(Constants.EXTRA_JSON), tClass)
    }
    return null
}

fun parseBaseInfoFromAny(any: Any): BaseInfo {
    if(any is BaseInfo) {
        // Sets name on the passed object itself: 0 becomes "Ninguno", and 1500000 becomes "Q
        // 1,500,000" with grouping and no decimals, formatted with the default locale.
        when(any) {
            is ValueInfo -> any.name = if(any.value == 0f) "Ninguno" else String.format("Q %,.0f", any.value)
            is CrystalInfo -> any.name = if(any.sum_assured == 0f) "Ninguno" else String.format("Q %,.0f", any.sum_assured)
        }
        return any
    } else return BaseInfo()
}

/**
 * The "message" of the server's JSON error body; empty when the body has none.
 */
fun parseErrorMessageFromErrorBody(body: String): String {
    return try {
        // Malformed or non-object JSON is caught below and also gives an empty string.
        JsonParser.parseString(body).asJsonObject.get("message")?.asString ?: ""
    } catch (e: Exception) {
        e.printStackTrace()
        ""
    }
}
