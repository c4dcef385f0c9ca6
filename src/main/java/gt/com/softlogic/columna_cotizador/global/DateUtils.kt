/*
 * Date helpers: formatting as day/month/year in the default locale, wrapping a Date in a Calendar,
 * and adding one calendar year.
 */
package gt.com.softlogic.columna_cotizador.global

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

fun convertDateFormat(date: Date): String =
    SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(date)

@JvmName("convertDateFormatOf")
fun Date.convertDateFormat() = convertDateFormat(this)

fun getCalendarFromDate(date: Date?): Calendar? {
    // A null date gives a null Calendar instead of one set to the current time.
    date ?: return null
    val calendar = Calendar.getInstance()
    calendar.time = date
    return calendar
}

fun addYear(date: Date): Date {
    // The !! cannot fail here because date is non-null. Calendar.add keeps the day valid, so
    // 29/02/2024 becomes 28/02/2025.
    val calendar = getCalendarFromDate(date)!!
    calendar.add(Calendar.YEAR, 1)
    return calendar.time
}
