/*
 * Checks DataBaseHelper against the SQLite database of a Robolectric application. It covers
 * inserting rows and finding them by a date fragment or by id. It also checks that a schema
 * upgrade or downgrade leaves no prayer rows, and that lookups and inserts still work after the
 * prayers table has been dropped under the helper.
 */
package bf.sunna.awkaat

import bf.sunna.awkaat.db.DataBaseHelper
import bf.sunna.awkaat.db.PrayerModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DataBaseHelperTest {
    private val helper = DataBaseHelper(RuntimeEnvironment.getApplication())

    /**
     * Arguments follow PrayerModel's order: id, date, city, the ten azane and iqama times from
     * Fajr to Isha, then the Arabic day, month, day number and year. Only the id and the date vary
     * between rows.
     */
    private fun prayer(id: Int, date: String) = PrayerModel(
        id, date, "Bobo-Dioulasso", "05:01", "05:20", "12:30", "13:00", "15:50", "16:05",
        "18:10", "18:15", "19:20", "19:35", "السبت", "شعبان", "3", "1442"
    )

    @Test
    fun insertsAndFindsPrayersByDateAndById() {
        assertFalse(helper.prayerTableExists())

        assertTrue(helper.insertPrayer(prayer(5, "15/03/2021")))
        helper.insertPrayer(prayer(6, "16/03/2021"))

        assertTrue(helper.prayerTableExists())
        assertEquals(6, helper.findPrayerByDate("16/03")!!.id)
        // Both rows contain the fragment "03/2021", and the one inserted first, id 5, is the one
        // expected.
        assertEquals(5, helper.findPrayerByDate("03/2021")!!.id)
        assertNull(helper.findPrayerByDate("17/03/2021"))
        val found = helper.findPrayerById(6)!!
        assertEquals(listOf("16/03/2021", "Bobo-Dioulasso", "05:01", "19:35", "شعبان", "1442"),
            listOf(found.date, found.city, found.fajrAzane, found.ishaIqama, found.arabicMonth, found.arabicYear))
        assertNull(helper.findPrayerById(7))
    }

    @Test
    fun upgradeAndDowngradeDropTheRows() {
        helper.insertPrayer(prayer(1, "15/03/2021"))
        // Called directly, as on a version change from 1 to 2. Afterwards no prayer rows are
        // expected, and the final insert checks that the table can still be written.
        helper.onUpgrade(helper.writableDatabase, 1, 2)
        assertFalse(helper.prayerTableExists())

        helper.insertPrayer(prayer(1, "15/03/2021"))
        helper.onDowngrade(helper.writableDatabase, 2, 1)
        assertFalse(helper.prayerTableExists())
        assertTrue(helper.insertPrayer(prayer(1, "15/03/2021")))
    }

    @Test
    fun lookupsOnAMissingTableFindNothingAndRecreateIt() {
        helper.writableDatabase.execSQL("DROP TABLE prayers")
        assertNull(helper.findPrayerByDate("15/03/2021"))
        helper.writableDatabase.execSQL("DROP TABLE prayers")
        assertNull(helper.findPrayerById(1))
        assertTrue(helper.insertPrayer(prayer(1, "15/03/2021")))
    }
}
