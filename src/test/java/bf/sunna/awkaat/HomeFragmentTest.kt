/*
 * Drives HomeFragment under Robolectric. On first open it imports the bundled prayer table, then
 * shows the row for a selected day, makes today's current prayer bold with a countdown, stops its
 * timers when removed, and runs a donation dialog. Tests that depend on the time first move the
 * default zone so local time is near noon. They then write today's row with insertToday, using
 * times relative to now, open the fragment with openHome, and let its timer run with settle or by
 * idling the main looper. The zones changed in @Before are put back in @After.
 */
package bf.sunna.awkaat

import android.Manifest
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Typeface
import android.os.Looper
import android.view.View
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.TextView
import bf.sunna.awkaat.db.DataBaseHelper
import bf.sunna.awkaat.db.PrayerModel
import com.github.jhonnyx2012.horizontalpicker.HorizontalPicker
import com.google.android.material.textfield.TextInputLayout
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.TimeZone
import org.joda.time.DateTime
import org.joda.time.DateTimeZone
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class HomeFragmentTest {
    private val app = RuntimeEnvironment.getApplication()
    private val savedZone = TimeZone.getDefault()
    private val savedJodaZone = DateTimeZone.getDefault()
    private val ddMMyyyy = DateTimeFormatter.ofPattern("dd/MM/yyyy")
    /**
     * Azane and iqama view ids for each prayer, in the same order as labels; labels also serve as
     * the assertion messages.
     */
    private val pairs = listOf(
        R.id.fajr_azane_textView to R.id.fajr_iqama_textView,
        R.id.dhuhr_azane_textView to R.id.dhuhr_iqama_textView,
        R.id.asr_azane_textView to R.id.asr_iqama_textView,
        R.id.maghrib_azane_textView to R.id.maghrib_iqama_textView,
        R.id.isha_azane_textView to R.id.isha_iqama_textView
    )
    private val labels = listOf("Fajr", "Dhuhr", "Asr", "Maghrib", "Isha")

    /** The clock decides "today": the default zone is moved so that the local time is between
     * 12:00 and 13:00, far enough from midnight for rows with times around now. */
    @Before
    fun pinLocalTimeNearNoon() {
        val utcHour = Instant.now().atZone(ZoneOffset.UTC).hour
        // The offset is 12 minus the UTC hour. At 20:40 UTC it is GMT-08:00, so local time is
        // 12:40; at 00:10 UTC it is GMT+12:00. %+03d always writes a sign and two digits.
        val zone = TimeZone.getTimeZone(String.format("GMT%+03d:00", 12 - utcHour))
        TimeZone.setDefault(zone)
        // Joda's default is set as well, because DateTime() in these tests reads it, while
        // java.time's now() follows the TimeZone default set just above.
        DateTimeZone.setDefault(DateTimeZone.forTimeZone(zone))
    }

    @After
    fun restoreZone() {
        TimeZone.setDefault(savedZone)
        DateTimeZone.setDefault(savedJodaZone)
    }

    private fun HomeFragment.text(id: Int): TextView = requireView().findViewById(id)

    /**
     * With local time near noon, the offsets used here run from 75 minutes before now to 95
     * minutes after, so every time falls on today's date.
     */
    private fun at(minutesFromNow: Long) =
        LocalTime.now().plusMinutes(minutesFromNow).format(DateTimeFormatter.ofPattern("HH:mm"))

    private fun row(id: Int, date: LocalDate, times: List<String>) = PrayerModel(
        id, date.format(ddMMyyyy), "Ouagadougou", times[0], times[1], times[2], times[3], times[4],
        times[5], times[6], times[7], times[8], times[9], "الجمعة", "جمادى الأولى", "17", "1442"
    )

    /** Today's row, with the pair of prayer [current] at now+[from] and now+[from]+10 minutes, the
     * earlier pairs past and the later ones to come; tomorrow's row follows it. */
    private fun insertToday(current: Int, from: Long = 5) {
        // For current = 1 and from = 5, the azane offsets are -15, 5, 25, 45 and 65 minutes, each
        // with its iqama ten minutes later. Fajr is past, Dhuhr's azane is five minutes away and
        // its iqama fifteen.
        val times = (0..4).map { p -> (p - current) * 20L + from }.flatMap { listOf(at(it), at(it + 10)) }
        val db = DataBaseHelper(app)
        // Emptying the table and writing two rows keeps the fragment from importing the bundled
        // table, as tableWithRowsIsNotImportedAgain shows, so this row is the only one for today.
        db.writableDatabase.delete("prayers", null, null)
        db.insertPrayer(row(1, LocalDate.now(), times))
        // All ten times are 05:30, so tomorrow's Fajr is at 05:30; the countdown is later checked
        // against that time.
        db.insertPrayer(row(2, LocalDate.now().plusDays(1), List(10) { "05:30" }))
    }

    private fun assertCurrent(home: HomeFragment, current: Int?) {
        // Only the pair at index current is expected bold; null expects every view in the regular
        // style.
        pairs.forEachIndexed { p, (azane, iqama) ->
            val style = if (p == current) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
            assertEquals(labels[p], style, home.text(azane).typeface)
            assertEquals(labels[p], style, home.text(iqama).typeface)
        }
    }

    @Test
    fun firstOpenImportsEveryLineOfTheBundledTable() {
        openHome()

        // Each line of the raw resource is one row, split on semicolons with the date in the
        // second field. Row ids are expected to follow line order, starting from 1.
        val lines = app.resources.openRawResource(R.raw.base_2020_2021).bufferedReader().readLines()
        val db = DataBaseHelper(app)
        lines.forEachIndexed { i, line ->
            assertEquals(line.split(";")[1], db.findPrayerById(i + 1)!!.date)
        }
        // No row is expected beyond the file's line count.
        assertNull(db.findPrayerById(lines.size + 1))
        val last = db.findPrayerById(7)!!
        assertEquals(
            listOf("07/01/2021", "Ouagadougou", "05:06", "05:30", "12:28", "13:00", "15:49", "16:00",
                "18:06", "18:10", "19:18", "19:30", "الخميس", "جمادى الأولى", "23", "1442"),
            with(last) {
                // PrayerModel's fields in constructor order, compared against row 7 of the bundled
                // table.
                listOf(date, city, fajrAzane, fajrIqama, dhuhrAzane, dhuhrIqama, asrAzane, asrIqama,
                    maghribAzane, maghribIqama, ishaAzane, ishaIqama, arabicDay, arabicMonth,
                    arabicDayNumber, arabicYear)
            })
    }

    @Test
    fun tableWithRowsIsNotImportedAgain() {
        // A row with id 100 makes the table non-empty before the fragment opens. Finding no row 1
        // afterwards shows the import was skipped.
        DataBaseHelper(app).insertPrayer(row(100, LocalDate.of(2021, 2, 1), List(10) { "05:00" }))

        openHome()

        assertNull(DataBaseHelper(app).findPrayerById(1))
    }

    @Test
    fun selectedDayShowsItsRowOrToastsWhenItHasNone() {
        val home = openHome()

        // 3 January 2021 is in the bundled table; settle runs whatever the selection posted before
        // the views are read.
        home.onDateSelected(DateTime(2021, 1, 3, 0, 0))
        settle()
        // Expected order: the Arabic day, day number, month and year views, then each prayer's
        // azane and iqama from Fajr to Isha.
        assertEquals(
            listOf("الأحد", "19", "جمادى الأولى", "1442", "05:04", "05:30", "12:26", "13:00",
                "15:47", "16:00", "18:04", "18:10", "19:16", "19:30"),
            listOf(R.id.arabic_day_TextView, R.id.arabic_day_number_TextView,
                R.id.arabic_month_TextView, R.id.arabic_year_TextView)
                .plus(pairs.flatMap { listOf(it.first, it.second) })
                .map { home.text(it).text.toString() })

        // There is no row for 1 March 2022. The toast, with the date written as dd/MM/yyyy, is
        // read without settling, so it is shown within the call.
        home.onDateSelected(DateTime(2022, 3, 1, 0, 0))
        assertEquals("No prayer for this date = 01/03/2022", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun dayTappedInThePickerIsShown() {
        val home = openHome()
        // The picker lays out seven days, three on each side of the selected one, and reports a
        // selection through a posted call; this is why settle follows each selection.
        val picker = home.requireView().findViewById<HorizontalPicker>(R.id.datePicker)

        // The time of day is dropped. 4 January 2021 shows Arabic day number 20.
        picker.setDate(DateTime(2021, 1, 4, 15, 0))
        settle()
        assertEquals("20", home.text(R.id.arabic_day_number_TextView).text.toString())

        // The day after the selected one, in the middle of the row.
        picker.getChildAt(picker.childCount / 2 + 1).performClick()
        // Index childCount / 2 is the selected day, so the next child is 5 January.
        settle()
        assertEquals("21", home.text(R.id.arabic_day_number_TextView).text.toString())
        assertEquals("12:27", home.text(R.id.dhuhr_azane_textView).text.toString())
    }

    @Test
    fun todaysCurrentPrayerIsBoldAndItsCountdownChainsToTomorrowsFajr() {
        insertToday(current = 1)
        val home = openHome()

        assertCurrent(home, 1)
        assertEquals("Prochaine prière : Dhuhr", home.text(R.id.countdown_next_prayer_textView).text)
        // One second of looper time lets the countdown write its first value.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val left = LocalTime.parse(home.text(R.id.countdown_textView).text)
        // Dhuhr's iqama is 15 minutes away, so after that second the countdown lies between 0:13
        // and 0:15. It counts to the iqama, not to the azane five minutes away.
        assertTrue("$left", left > LocalTime.of(0, 13) && left <= LocalTime.of(0, 15))

        // Advances looper time one second past the end of the countdown, so its finishing step
        // runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(left.toSecondOfDay() + 1L))
        assertEquals("Prochaine prière : Fajr", home.text(R.id.countdown_next_prayer_textView).text)
        // Tomorrow's row puts Fajr at 05:30. The time shown may differ from this wall-clock figure
        // by up to five seconds.
        val toFajr = Duration.between(LocalDateTime.now(), LocalDate.now().plusDays(1).atTime(5, 30))
        val shown = LocalTime.parse(home.text(R.id.countdown_textView).text).toSecondOfDay()
        assertEquals(toFajr.seconds.toDouble(), shown.toDouble(), 5.0)

        // The next refresh finds Asr current: its countdown replaces the one to tomorrow's Fajr.
        insertToday(current = 2, from = 10)
        // Selecting today again refreshes the display from the rows just written, in which Asr is
        // current.
        home.onDateSelected(DateTime())
        settle()
        assertEquals("Prochaine prière : Asr", home.text(R.id.countdown_next_prayer_textView).text)
        // Asr's iqama is 20 minutes away, while tomorrow's Fajr is many hours away. Each of the
        // next four tasks must therefore show under 0:21, which means the Fajr countdown no longer
        // writes.
        repeat(4) {
            shadowOf(Looper.getMainLooper()).runOneTask()
            assertTrue(LocalTime.parse(home.text(R.id.countdown_textView).text) < LocalTime.of(0, 21))
        }

        home.onDateSelected(DateTime().plusDays(1))
        settle()
        // Nothing in tomorrow's row is current, so no view is expected bold.
        assertCurrent(home, null)
    }

    @Test
    fun eachPrayerIsCurrentUntilItsTimePasses() {
        // Dhuhr, index 1, is covered by the previous test. Each pass writes fresh rows and opens a
        // new fragment.
        for (current in listOf(0, 2, 3, 4)) {
            insertToday(current)
            val home = openHome()

            assertCurrent(home, current)
            assertEquals("Prochaine prière : ${labels[current]}",
                home.text(R.id.countdown_next_prayer_textView).text)
        }

        // Between Maghrib's azane and its iqama, the countdown runs to the iqama.
        insertToday(current = 3, from = -5)
        val home = openHome()
        assertCurrent(home, 3)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals("Prochaine prière : Maghrib", home.text(R.id.countdown_next_prayer_textView).text)
        // At most five minutes remain, which is the distance to Maghrib's iqama.
        assertTrue(LocalTime.parse(home.text(R.id.countdown_textView).text) <= LocalTime.of(0, 5))
    }

    @Test
    fun leavingTheScreenStopsItsTimers() {
        insertToday(current = 1)
        // Counts live threads named "default", which the test takes to be the fragment's timers.
        val timerThreads = { Thread.getAllStackTraces().keys.count { it.name == "default" && it.isAlive } }
        val before = timerThreads()
        val home = openHome()
        home.onDateSelected(DateTime().plusDays(1))
        settle()
        home.onDateSelected(DateTime())
        settle()
        // After opening and two more selections, exactly one such thread is expected beyond the
        // count taken before opening.
        assertEquals(before + 1, timerThreads())

        home.parentFragmentManager.beginTransaction().remove(home).commitNow()
        // Gives the cancelled timer thread time to end before the threads are counted.
        Thread.sleep(200)
        assertEquals(before, timerThreads())
        // Dhuhr's countdown, about 15 minutes, would end on the removed fragment.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(16))
    }

    @Test
    fun donationDialogChecksTheAmountAndDialsTheOperatorsCode() {
        val home = openHome()
        val activity = home.requireActivity()
        // Granted first, so the donation click can place the call directly.
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE)
        home.requireView().findViewById<View>(R.id.fab).performClick()
        // The dialog opened by the floating button, with one operator's radio button expected to
        // be preselected.
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(dialog.findViewById<RadioButton>(R.id.donation_orange_money_radio_button).isChecked)
        val amount = dialog.findViewById<TextView>(R.id.donation_amount_editText)
        val layout = dialog.findViewById<TextInputLayout>(R.id.donation_amount_layout)
        val button = dialog.findViewById<View>(R.id.donation_button)

        // The error text and the button state follow each edit. An empty amount and 99 are
        // rejected; 100 is the lowest amount accepted.
        amount.text = ""
        assertEquals("Le montant du Don est obligatoire.", layout.error)
        assertFalse(button.isEnabled)
        amount.text = "99"
        assertEquals("Le montant du Don n'est pas valide, au moins 100 F CFA.", layout.error)
        assertFalse(button.isEnabled)
        amount.text = "100"
        assertTrue(button.isEnabled)

        button.performClick()
        // nextStartedActivity takes the oldest intent not yet read, so the intent from each click
        // is checked in turn.
        val orange = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CALL, orange.action)
        // The entered amount, 100, is part of the dialed code.
        assertEquals("tel:*144*10*1234567*100%23", orange.data.toString())
        // Switching the operator changes the dialed code but keeps the same amount.
        dialog.findViewById<RadioButton>(R.id.donation_mobi_cash_radio_button).isChecked = true
        button.performClick()
        assertEquals("tel:*555*4*1*7654321*100%23", shadowOf(activity).nextStartedActivity.data.toString())

        // Without the permission, the click is expected to start no call and to request CALL_PHONE
        // instead.
        shadowOf(app).denyPermissions(Manifest.permission.CALL_PHONE)
        button.performClick()
        assertNotEquals(Intent.ACTION_CALL, shadowOf(activity).nextStartedActivity.action)
        assertEquals(listOf(Manifest.permission.CALL_PHONE),
            shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Dismissing with the positive button is expected to leave a thank-you toast once the main
        // looper has run.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Merci de soutenir l'Association par votre générosité.", ShadowToast.getTextOfLatestToast())
    }
}
