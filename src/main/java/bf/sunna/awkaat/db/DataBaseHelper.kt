/*
 * Stores prayer rows in one SQLite table and reads them back through SQLiteOpenHelper.
 * insertPrayer copies each PrayerModel field into its contract column. findPrayerByDate and
 * findPrayerById turn the first matching cursor row back into a PrayerModel, passing the values to
 * its constructor in order. The lookup methods and prayerTableExists close the database before
 * they return; insertPrayer leaves it open. When a lookup query throws SQLiteException, the method
 * runs the create statement and returns null, so a later call can find the table.
 */
package bf.sunna.awkaat.db

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteConstraintException
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import android.database.sqlite.SQLiteOpenHelper

/**
 * Opens Awkaat.db at DATABASE_VERSION. The framework calls onCreate on the first open, and
 * onUpgrade or onDowngrade when the stored version differs from this one.
 */
class DataBaseHelper(context: Context) : SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(SQL_CREATE_ENTRIES)
    }

    /**
     * Any version change drops the table and builds it again empty, so every stored prayer row is
     * lost rather than carried over.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        db.execSQL(SQL_DELETE_ENTRIES)
        onCreate(db)
    }

    /**
     * SQLiteOpenHelper's default downgrade throws. Sending it to onUpgrade instead applies the
     * same drop-and-recreate when the version number goes down.
     */
    override fun onDowngrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        onUpgrade(db, oldVersion, newVersion)
    }

    /**
     * Writes every model field, id included, so the row's primary key is prayer.id rather than a
     * value SQLite picks. SQLiteDatabase.insert reports errors by returning -1, so a duplicate id
     * gives false. For example, if two models both keep the default id 0, the second insert
     * returns false.
     */
    @Throws(SQLiteConstraintException::class)
    fun insertPrayer(prayer: PrayerModel): Boolean {

        val db = this.writableDatabase

        val values = ContentValues()
        values.put(DataBaseContract.PrayerEntry.COLUMN_ID_KEY, prayer.id)
        values.put(DataBaseContract.PrayerEntry.COLUMN_PRAYER_DATE_KEY, prayer.date)
        values.put(DataBaseContract.PrayerEntry.COLUMN_PRAYER_CITY_KEY, prayer.city)
        values.put(DataBaseContract.PrayerEntry.COLUMN_PRAYER_FAJR_AZANE_KEY, prayer.fajrAzane)
        values.put(DataBaseContract.PrayerEntry.COLUMN_PRAYER_FAJR_IQAMA_KEY, prayer.fajrIqama)
        values.put(DataBaseContract.PrayerEntry.COLUMN_PRAYER_DHUHR_AZANE_KEY, prayer.dhuhrAzane)
        values.put(DataBaseContract.PrayerEntry.COLUMN_PRAYER_DHUHR_IQAMA_KEY, prayer.dhuhrIqama)
        values.put(DataBaseContract.PrayerEntry.COLUMN_PRAYER_ASR_AZANE_KEY, prayer.asrAzane)
        values.put(DataBaseContract.PrayerEntry.COLUMN_PRAYER_ASR_IQAMA_KEY, prayer.asrIqama)
        values.put(DataBaseContract.PrayerEntry.COLUMN_PRAYER_MAGHRIB_AZANE_KEY, prayer.maghribAzane)
        values.put(DataBaseContract.PrayerEntry.COLUMN_PRAYER_MAGHRIB_IQAMA_KEY, prayer.maghribIqama)
        values.put(DataBaseContract.PrayerEntry.COLUMN_PRAYER_ISHA_AZANE_KEY, prayer.ishaAzane)
        values.put(DataBaseContract.PrayerEntry.COLUMN_PRAYER_ISHA_IQAMA_KEY, prayer.ishaIqama)
        values.put(DataBaseContract.PrayerEntry.COLUMN_ARABIC_DAY_KEY, prayer.arabicDay)
        values.put(DataBaseContract.PrayerEntry.COLUMN_ARABIC_MONTH_KEY, prayer.arabicMonth)
        values.put(DataBaseContract.PrayerEntry.COLUMN_ARABIC_DAY_NUMBER_KEY, prayer.arabicDayNumber)
        values.put(DataBaseContract.PrayerEntry.COLUMN_ARABIC_YEAR, prayer.arabicYear)

        val rowId = db.insert(DataBaseContract.PrayerEntry.TABLE_NAME, null, values)

        return rowId != -1L
    }

    /**
     * Returns true only when the select finds at least one row. An existing but empty table gives
     * false, and so does a missing table, because rawQuery then throws SQLiteException and the
     * catch returns false.
     */
    fun prayerTableExists(): Boolean {
        val db = this.readableDatabase

        try {
            val cursor = db.rawQuery("select * from "
                    + DataBaseContract.PrayerEntry.TABLE_NAME, arrayOf())

            if (cursor.moveToFirst()) {
                cursor.moveToFirst()
                cursor.close()
                // Closing here releases the helper's connection. The next readableDatabase or
                // writableDatabase call opens it again.
                db.close()
                return true
            }
            cursor.close()
        } catch (e: SQLiteException) {
            db.close()
            return false
        }

        db.close()
        return false
    }

    /**
     * Matches every row whose date contains searchDate anywhere, because the pattern wraps it in %
     * on both sides; % or _ inside searchDate also act as wildcards. With several matches only the
     * first cursor row is used, so an empty searchDate returns the first row that has a non-null
     * date. Returns null when nothing matches or the query fails.
     */
    fun findPrayerByDate(searchDate: String): PrayerModel? {
        var prayer: PrayerModel? = null
        // Opened writable because the failure path below runs CREATE TABLE.
        val db = this.writableDatabase
        var cursor: Cursor? = null

         try {
            cursor = db.rawQuery(
                "select * from ${DataBaseContract.PrayerEntry.TABLE_NAME} WHERE date like ?",
                arrayOf("%$searchDate%")
            )
        } catch (e: SQLiteException) {
            // A failed query, such as one on a missing table, creates the table and leaves cursor
            // null, so the method returns null instead of throwing.
            db.execSQL(SQL_CREATE_ENTRIES)
        }

        // On vérifie le résultat
        if (cursor != null && cursor.moveToFirst()) {
            cursor.moveToFirst()

            // Each column is found by name, so these reads do not depend on the column order in
            // the create statement.
            val id =
                    cursor.getInt(cursor.getColumnIndex(DataBaseContract.PrayerEntry.COLUMN_ID_KEY))
            val dbDate =
                    cursor.getString(cursor.getColumnIndex(DataBaseContract.PrayerEntry.COLUMN_PRAYER_DATE_KEY))
            val city =
                    cursor.getString(cursor.getColumnIndex(DataBaseContract.PrayerEntry.COLUMN_PRAYER_CITY_KEY))

            val fajrAzane =
                    cursor.getString(cursor.getColumnIndex(DataBaseContract.PrayerEntry.COLUMN_PRAYER_FAJR_AZANE_KEY))
            val fajrIqama =
                    cursor.getString(cursor.getColumnIndex(DataBaseContract.PrayerEntry.COLUMN_PRAYER_FAJR_IQAMA_KEY))

            val dhuhrAzane =
                    cursor.getString(cursor.getColumnIndex(DataBaseContract.PrayerEntry.COLUMN_PRAYER_DHUHR_AZANE_KEY))
            val dhuhrIqama =
                    cursor.getString(cursor.getColumnIndex(DataBaseContract.PrayerEntry.COLUMN_PRAYER_DHUHR_IQAMA_KEY))

            val asrAzane =
                    cursor.getString(cursor.getColumnIndex(DataBaseContract.PrayerEntry.COLUMN_PRAYER_ASR_AZANE_KEY))
            val asrIqama =
                    cursor.getString(cursor.getColumnIndex(DataBaseContract.PrayerEntry.COLUMN_PRAYER_ASR_IQAMA_KEY))

            val maghribAzane =
                    cursor.getString(cursor.getColumnIndex(DataBaseContract.PrayerEntry.COLUMN_PRAYER_MAGHRIB_AZANE_KEY))
            val maghribIqama =
                    cursor.getString(cursor.getColumnIndex(DataBaseContract.PrayerEntry.COLUMN_PRAYER_MAGHRIB_IQAMA_KEY))

            val ishaAzane =
                    cursor.getString(cursor.getColumnIndex(DataBaseContract.PrayerEntry.COLUMN_PRAYER_ISHA_AZANE_KEY))
            val ishaIqama =
                    cursor.getString(cursor.getColumnIndex(DataBaseContract.PrayerEntry.COLUMN_PRAYER_ISHA_IQAMA_KEY))

            val arabic_day =
                    cursor.getString(cursor.getColumnIndex(DataBaseContract.PrayerEntry.COLUMN_ARABIC_DAY_KEY))
            val arabic_month =
                    cursor.getString(cursor.getColumnIndex(DataBaseContract.PrayerEntry.COLUMN_ARABIC_MONTH_KEY))
            val arabic_day_number =
                    cursor.getString(cursor.getColumnIndex(DataBaseContract.PrayerEntry.COLUMN_ARABIC_DAY_NUMBER_KEY))
            val arabic_year =
                    cursor.getString(cursor.getColumnIndex(DataBaseContract.PrayerEntry.COLUMN_ARABIC_YEAR))

            // The arguments are positional and must follow PrayerModel's parameter order. Swapping
            // two String values here would still compile and put times into the wrong fields.
            prayer = PrayerModel(
                    id,
                    dbDate,
                    city,
                    fajrAzane,
                    fajrIqama,
                    dhuhrAzane,
                    dhuhrIqama,
                    asrAzane,
                    asrIqama,
                    maghribAzane,
                    maghribIqama,
                    ishaAzane,
                    ishaIqama,
                    arabic_day,
                    arabic_month,
                    arabic_day_number,
                    arabic_year
            )
        }
        // cursor is still null on the failure path, hence the safe call.
        cursor?.close()

        db.close()
        return prayer
    }

    /**
     * Exact match on the primary key. The id is bound as text, but SQLite applies the integer
     * column's affinity in the comparison, so the text "7" matches the row whose id is 7. Failure
     * handling and row mapping follow the same steps as findPrayerByDate.
     */
    fun findPrayerById(id: Int): PrayerModel? {
        var prayer: PrayerModel? = null
        val db = this.writableDatabase
        var cursor: Cursor? = null

        try {
            cursor = db.rawQuery(
                "select * from ${DataBaseContract.PrayerEntry.TABLE_NAME} WHERE ${DataBaseContract.PrayerEntry.COLUMN_ID_KEY} = ?",
                arrayOf(id.toString())
            )
        } catch (e: SQLiteException) {
            db.execSQL(SQL_CREATE_ENTRIES)
        }

        // On vérifie le résultat
        if (cursor != null && cursor.moveToFirst()) {
            cursor.moveToFirst()

            // Named select_id so it does not shadow the id parameter; it holds the key read from
            // the matched row.
            val select_id =
                cursor.getInt(cursor.getColumnIndex(DataBaseContract.PrayerEntry.COLUMN_ID_KEY))
            val dbDate =
                cursor.getString(cursor.getColumnIndex(DataBaseContract.PrayerEntry.COLUMN_PRAYER_DATE_KEY))
            val city =
                cursor.getString(cursor.getColumnIndex(DataBaseContract.PrayerEntry.COLUMN_PRAYER_CITY_KEY))

            val fajrAzane =
                cursor.getString(cursor.getColumnIndex(DataBaseContract.PrayerEntry.COLUMN_PRAYER_FAJR_AZANE_KEY))
            val fajrIqama =
                cursor.getString(cursor.getColumnIndex(DataBaseContract.PrayerEntry.COLUMN_PRAYER_FAJR_IQAMA_KEY))

            val dhuhrAzane =
                cursor.getString(cursor.getColumnIndex(DataBaseContract.PrayerEntry.COLUMN_PRAYER_DHUHR_AZANE_KEY))
            val dhuhrIqama =
                cursor.getString(cursor.getColumnIndex(DataBaseContract.PrayerEntry.COLUMN_PRAYER_DHUHR_IQAMA_KEY))

            val asrAzane =
                cursor.getString(cursor.getColumnIndex(DataBaseContract.PrayerEntry.COLUMN_PRAYER_ASR_AZANE_KEY))
            val asrIqama =
                cursor.getString(cursor.getColumnIndex(DataBaseContract.PrayerEntry.COLUMN_PRAYER_ASR_IQAMA_KEY))

            val maghribAzane =
                cursor.getString(cursor.getColumnIndex(DataBaseContract.PrayerEntry.COLUMN_PRAYER_MAGHRIB_AZANE_KEY))
            val maghribIqama =
                cursor.getString(cursor.getColumnIndex(DataBaseContract.PrayerEntry.COLUMN_PRAYER_MAGHRIB_IQAMA_KEY))

            val ishaAzane =
                cursor.getString(cursor.getColumnIndex(DataBaseContract.PrayerEntry.COLUMN_PRAYER_ISHA_AZANE_KEY))
            val ishaIqama =
                cursor.getString(cursor.getColumnIndex(DataBaseContract.PrayerEntry.COLUMN_PRAYER_ISHA_IQAMA_KEY))

            val arabic_day =
                cursor.getString(cursor.getColumnIndex(DataBaseContract.PrayerEntry.COLUMN_ARABIC_DAY_KEY))
            val arabic_month =
                cursor.getString(cursor.getColumnIndex(DataBaseContract.PrayerEntry.COLUMN_ARABIC_MONTH_KEY))
            val arabic_day_number =
                cursor.getString(cursor.getColumnIndex(DataBaseContract.PrayerEntry.COLUMN_ARABIC_DAY_NUMBER_KEY))
            val arabic_year =
                cursor.getString(cursor.getColumnIndex(DataBaseContract.PrayerEntry.COLUMN_ARABIC_YEAR))

            prayer = PrayerModel(
                select_id,
                dbDate,
                city,
                fajrAzane,
                fajrIqama,
                dhuhrAzane,
                dhuhrIqama,
                asrAzane,
                asrIqama,
                maghribAzane,
                maghribIqama,
                ishaAzane,
                ishaIqama,
                arabic_day,
                arabic_month,
                arabic_day_number,
                arabic_year
            )
        }
        cursor?.close()

        db.close()
        return prayer
    }

    companion object {
        /**
         * Raising this value makes existing installs run onUpgrade, which drops every stored row.
         */
        const val DATABASE_VERSION = 1
        const val DATABASE_NAME = "Awkaat.db"

        //prayers table creation query
        private var SQL_CREATE_ENTRIES =
                "CREATE TABLE IF NOT EXISTS " + DataBaseContract.PrayerEntry.TABLE_NAME + " (" +
                        DataBaseContract.PrayerEntry.COLUMN_ID_KEY + " INTEGER PRIMARY KEY," +
                        DataBaseContract.PrayerEntry.COLUMN_PRAYER_DATE_KEY + " TEXT," +
                        DataBaseContract.PrayerEntry.COLUMN_PRAYER_CITY_KEY + " TEXT," +
                        DataBaseContract.PrayerEntry.COLUMN_PRAYER_FAJR_AZANE_KEY + " TEXT," +
                        DataBaseContract.PrayerEntry.COLUMN_PRAYER_FAJR_IQAMA_KEY + " TEXT," +
                        DataBaseContract.PrayerEntry.COLUMN_PRAYER_DHUHR_AZANE_KEY + " TEXT," +
                        DataBaseContract.PrayerEntry.COLUMN_PRAYER_DHUHR_IQAMA_KEY + " TEXT," +
                        DataBaseContract.PrayerEntry.COLUMN_PRAYER_ASR_AZANE_KEY + " TEXT," +
                        DataBaseContract.PrayerEntry.COLUMN_PRAYER_ASR_IQAMA_KEY + " TEXT," +
                        DataBaseContract.PrayerEntry.COLUMN_PRAYER_MAGHRIB_AZANE_KEY + " TEXT," +
                        DataBaseContract.PrayerEntry.COLUMN_PRAYER_MAGHRIB_IQAMA_KEY + " TEXT," +
                        DataBaseContract.PrayerEntry.COLUMN_PRAYER_ISHA_AZANE_KEY + " TEXT," +
                        DataBaseContract.PrayerEntry.COLUMN_PRAYER_ISHA_IQAMA_KEY + " TEXT," +
                        DataBaseContract.PrayerEntry.COLUMN_ARABIC_DAY_KEY + " TEXT," +
                        DataBaseContract.PrayerEntry.COLUMN_ARABIC_MONTH_KEY + " TEXT," +
                        DataBaseContract.PrayerEntry.COLUMN_ARABIC_DAY_NUMBER_KEY + " TEXT," +
                        DataBaseContract.PrayerEntry.COLUMN_ARABIC_YEAR + " TEXT)"

        /**
         * Used by onUpgrade just before it calls onCreate to build the table again.
         */
        private var SQL_DELETE_ENTRIES = "DROP TABLE IF EXISTS ${DataBaseContract.PrayerEntry.TABLE_NAME}"
    }
}
