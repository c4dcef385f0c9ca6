package gt.com.softlogic.columna_cotizador.global

import gt.com.softlogic.columna_cotizador.AppTest
import gt.com.softlogic.columna_cotizador.structures.AutoInfo
import gt.com.softlogic.columna_cotizador.structures.CrystalInfo
import gt.com.softlogic.columna_cotizador.structures.ValueInfo

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class ParseUtilsTest : AppTest() {

    @Test
    fun parseJsonObjectRejectsEmptyAndMalformedInput() {
        assertNull(parseJsonObject(null as String?, AutoInfo::class.java))
        assertNull(parseJsonObject("", AutoInfo::class.java))
        assertNull(parseJsonObject("{\"id\": ", AutoInfo::class.java))
        assertEquals(7, parseJsonObject("{\"id\": 7}", AutoInfo::class.java)?.id)
    }

    @Test
    fun amountsAreNamed() {
        assertEquals("Ninguno", parseBaseInfoFromAny(ValueInfo()).name)
        assertEquals("Q 1,500", parseBaseInfoFromAny(ValueInfo().apply { value = 1500f }).name)
        assertEquals("Q 25,000", parseBaseInfoFromAny(CrystalInfo().apply { sum_assured = 25000f }).name)
    }
}
