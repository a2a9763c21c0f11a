/*
 * Pairs an azane and an iqama string with a label and a date.
 */
package bf.sunna.awkaat.db

class PrayerTimeModel(
    val azane: String,
    val iqama: String,
    val label: String,
    val date: String
)
