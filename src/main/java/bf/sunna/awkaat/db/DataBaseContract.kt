/*
 * Defines the name of the prayers table and its seventeen columns as constants. DataBaseHelper's
 * create statement, its insert and its cursor reads all use these same strings.
 */
package bf.sunna.awkaat.db

import android.provider.BaseColumns

object DataBaseContract {

    /**
     * Implementing BaseColumns does not shape this table: the key column is the custom id
     * constant, not the inherited _ID.
     */
    class PrayerEntry : BaseColumns {
        //Prayer table definition
        companion object {
            const val TABLE_NAME = "prayers"

            /**
             * Each value is a real SQL column name. Renaming one while DATABASE_VERSION stays the
             * same leaves an installed table with the old name, because the create statement only
             * runs when the table is missing, so reads by the new name no longer find it.
             */
            const val COLUMN_ID_KEY = "id"
            const val COLUMN_PRAYER_DATE_KEY = "date"
            const val COLUMN_PRAYER_CITY_KEY = "city"
            const val COLUMN_PRAYER_FAJR_AZANE_KEY = "fajr_azane"
            const val COLUMN_PRAYER_FAJR_IQAMA_KEY = "fajr_iqama"
            const val COLUMN_PRAYER_DHUHR_AZANE_KEY = "dhuhr_azane"
            const val COLUMN_PRAYER_DHUHR_IQAMA_KEY = "dhuhr_iqama"
            const val COLUMN_PRAYER_ASR_AZANE_KEY = "asr_azane"
            const val COLUMN_PRAYER_ASR_IQAMA_KEY = "asr_iqama"
            const val COLUMN_PRAYER_MAGHRIB_AZANE_KEY = "maghrib_azane"
            const val COLUMN_PRAYER_MAGHRIB_IQAMA_KEY = "maghrib_iqama"
            const val COLUMN_PRAYER_ISHA_AZANE_KEY = "isha_azane"
            const val COLUMN_PRAYER_ISHA_IQAMA_KEY = "isha_iqama"
            const val COLUMN_ARABIC_DAY_KEY="arabic_day"
            const val COLUMN_ARABIC_MONTH_KEY="arabic_month"
            const val COLUMN_ARABIC_DAY_NUMBER_KEY="arabic_day_number"
            const val COLUMN_ARABIC_YEAR="arabic_year"
        }
    }
}
