/*
 * Holds one prayers-table row as strings plus an integer id. DataBaseHelper builds it from cursor
 * columns in constructor order and reads it field by field when inserting.
 */
package bf.sunna.awkaat.db

class PrayerModel(
        val id: Int = 0,
        val date: String,
        val city: String,
        val fajrAzane: String,
        val fajrIqama: String,
        val dhuhrAzane: String,
        val dhuhrIqama: String,
        val asrAzane: String,
        val asrIqama: String,
        val maghribAzane: String,
        val maghribIqama: String,
        val ishaAzane: String,
        val ishaIqama: String,
        val arabicDay: String,
        val arabicMonth: String,
        val arabicDayNumber: String,
        val arabicYear: String
)
