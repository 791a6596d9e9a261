/*
 * Formats and converts date strings, mostly in a fixed server time zone and the yyyy-MM-dd server
 * format. parseToCalendar produces the Calendar that formatYYYYMMDD re-formats. convertDate and
 * reformatDate return their input when parsing fails. A new SimpleDateFormat is built on each
 * call.
 */
@file:JvmName("DateHelper")

package com.velrotor.reader.utilities

import android.provider.Settings
import com.velrotor.reader.Application
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

private val logTag = "DateHelper"
private val defaultLocale: Locale = Locale.getDefault()
private val germanLocale = Locale.GERMAN
private val serverTimeZone: TimeZone = TimeZone.getTimeZone("Europe/Copenhagen")
private val serverDateFormat = "yyyy-MM-dd"

/**
 * Read once, on first access, from the system date-format setting; it may be null.
 */
private val userSelectedDateFormat: String? by lazy {
    android.provider.Settings.System.getString(
            Application.getAppContext().contentResolver,
            Settings.System.DATE_FORMAT)
}

/**
 * Uses the device time zone, not serverTimeZone, so near midnight this can be a different day from
 * the server's day.
 */
fun formatToday() = SimpleDateFormat(serverDateFormat, defaultLocale)
        .format(Calendar.getInstance().time)

fun formatYesterday() = SimpleDateFormat(serverDateFormat, defaultLocale).format(Calendar.getInstance().apply {
    add(Calendar.DATE, -1)
}.time)

@JvmOverloads
fun convertDate(date: String, inputFormat: String, outputFormat: String = inputFormat): String {
    // Input is parsed with the German locale, so German month and day names are accepted, while
    // output uses the device locale. On ParseException the original string is returned unchanged.
    val formatterIn = SimpleDateFormat(inputFormat, germanLocale)
    formatterIn.timeZone = serverTimeZone
    var formattedDate = date
    try {
        formattedDate = SimpleDateFormat(outputFormat, defaultLocale).apply { timeZone = serverTimeZone }
                .format(formatterIn.parse(date))
    } catch (e: ParseException) {
        e.logThrowable(logTag)
    }

    return formattedDate
}

fun formatTomorrow() = SimpleDateFormat(serverDateFormat, defaultLocale).format(Calendar.getInstance().apply {
    add(Calendar.DATE, 1)
}.time)

@JvmOverloads
fun formatYYYYMMDD(date: String, format: String, locale: Locale = defaultLocale) =
        SimpleDateFormat(format, locale).apply { timeZone = serverTimeZone }.format(parseToCalendar(date).time)

fun reformatDate(date: String, inputFormat: String, outputFormat: String): String {
    var reformattedDate = date
    // Empty input is returned as it is, without any attempt to parse it.
    if (date.isNotEmpty()) {
        try {
            val desiredFormatter = SimpleDateFormat(outputFormat, defaultLocale)
            desiredFormatter.timeZone = serverTimeZone
            val currentFormatter = SimpleDateFormat(inputFormat, defaultLocale)
            currentFormatter.timeZone = serverTimeZone
            reformattedDate = desiredFormatter.format(currentFormatter.parse(date))
        } catch (e: ParseException) {
            e.logThrowable(logTag)
        }
    }
    return reformattedDate
}

fun parseToCalendar(dateString: String): Calendar {
    val formatter = SimpleDateFormat(serverDateFormat, defaultLocale)
    formatter.timeZone = serverTimeZone
    val calendar = Calendar.getInstance()
    calendar.timeZone = serverTimeZone
    // Throws ParseException when dateString does not match yyyy-MM-dd.
    calendar.time = formatter.parse(dateString)
    return calendar
}

fun getServerCalendar() = Calendar.getInstance(serverTimeZone)
