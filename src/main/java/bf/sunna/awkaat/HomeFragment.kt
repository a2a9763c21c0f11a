/*
 * Shows one day's prayer times from a local database, bolds the current prayer period when today
 * is shown, and counts down to that period's iqama. On first view the bundled CSV is loaded into
 * the prayer table if prayerTableExists() returns false, and then today's row is displayed.
 * Picking a date in the horizontal picker displays that date's row instead, and all dates are
 * passed around as dd/MM/yyyy strings. Displaying a row starts a 15-minute timer that re-runs the
 * highlight step on the UI thread; that step starts a new CountDownTimer only when the iqama
 * target moves later, and a finished countdown chains to tomorrow's fajr iqama. A floating button
 * opens a donation dialog that checks the amount and dials a payment code, asking for CALL_PHONE
 * when needed.
 */
package bf.sunna.awkaat

import android.Manifest
import android.app.AlertDialog
import android.app.Dialog
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.database.sqlite.SQLiteDatabase
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.os.CountDownTimer
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.AppCompatButton
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import bf.sunna.awkaat.db.DataBaseContract
import bf.sunna.awkaat.db.DataBaseHelper
import bf.sunna.awkaat.db.PrayerModel
import bf.sunna.awkaat.db.PrayerTimeModel
import com.github.jhonnyx2012.horizontalpicker.DatePickerListener
import com.github.jhonnyx2012.horizontalpicker.HorizontalPicker
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.text.DecimalFormat
import java.text.NumberFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.Timer
import kotlin.concurrent.fixedRateTimer
import org.joda.time.DateTime
import org.threeten.bp.LocalDateTime
import org.threeten.bp.LocalTime
import org.threeten.bp.ZoneOffset
import org.threeten.bp.format.DateTimeFormatter

/**
 * Bundle keys for the two arguments that newInstance stores and onCreate reads back into param1
 * and param2.
 */
private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"

/**
 * A simple [Fragment] subclass.
 * Use the [HomeFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class HomeFragment : Fragment(), DatePickerListener {
    private var param1: String? = null
    private var param2: String? = null

    // this view onCreate
    private lateinit var arabicDay: TextView
    private lateinit var arabicDayNumber: TextView
    private lateinit var arabicMonth: TextView
    private lateinit var arabicYear: TextView
    private lateinit var fajrAzane: TextView
    private lateinit var fajrIqama: TextView
    private lateinit var dhuhrAzane: TextView
    private lateinit var dhuhrIqama: TextView
    private lateinit var asrAzane: TextView
    private lateinit var asrIqama: TextView
    private lateinit var maghribAzane: TextView
    private lateinit var maghribIqama: TextView
    private lateinit var ishaAzane: TextView
    private lateinit var ishaIqama: TextView
    /**
     * The date last passed to displayPrayer, in DATE_FORMAT. setCurrentPrayerRememberStyle
     * compares it with today's date to decide whether to highlight anything, so displayPrayer must
     * set it before the first timer run.
     */
    private lateinit var displayedPrayerDate : String

    private val CHANNEL_ID = "bf.sunna.awkaat"
    /**
     * Format of every date string handed to findPrayerByDate, for example "05/03/2021".
     * getCurrentDate, getTomorrowDate and onDateSelected all produce it, so changing it changes
     * the lookup keys.
     */
    private val DATE_FORMAT: String = "dd/MM/yyyy"

    // db fields
    private lateinit var currentPrayer: PrayerModel
    /**
     * Created in onViewCreated, before the table check, the import and displayPrayer use it. The
     * countdown's onFinish also reads it.
     */
    private lateinit var dataBaseHelper: DataBaseHelper

    private lateinit var countdownLayout: LinearLayout
    private lateinit var countdownNextPrayerTextView: TextView
    /**
     * Unlike the other views this one is nullable and is dereferenced with !! in the countdown
     * callbacks, so onViewCreated must set it before any countdown starts.
     */
    var countdownTextView: TextView? = null


    private lateinit var horizontalDatePicker: HorizontalPicker

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            param1 = it.getString(ARG_PARAM1)
            param2 = it.getString(ARG_PARAM2)
        }
    }

    /**
     * Only inflates the layout and looks up the picker and the day and prayer views. The database,
     * the countdown views and the first displayPrayer call come later, in onViewCreated.
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_home, container, false)

        // date picker
        horizontalDatePicker = view.findViewById(R.id.datePicker)
        // The fragment is the picker's listener, so each date the user picks arrives in
        // onDateSelected.
        horizontalDatePicker.setListener(this).init()

        // DateTime() is the current instant, so the picker opens on today.
        horizontalDatePicker.setDate(DateTime())

        arabicDay = view.findViewById(R.id.arabic_day_TextView)
        arabicDayNumber = view.findViewById(R.id.arabic_day_number_TextView)
        arabicMonth = view.findViewById(R.id.arabic_month_TextView)
        arabicYear = view.findViewById(R.id.arabic_year_TextView)
        fajrAzane = view.findViewById(R.id.fajr_azane_textView)
        fajrIqama = view.findViewById(R.id.fajr_iqama_textView)
        dhuhrAzane = view.findViewById(R.id.dhuhr_azane_textView)
        dhuhrIqama = view.findViewById(R.id.dhuhr_iqama_textView)
        asrAzane = view.findViewById(R.id.asr_azane_textView)
        asrIqama = view.findViewById(R.id.asr_iqama_textView)
        maghribAzane = view.findViewById(R.id.maghrib_azane_textView)
        maghribIqama = view.findViewById(R.id.maghrib_iqama_textView)
        ishaAzane = view.findViewById(R.id.isha_azane_textView)
        ishaIqama = view.findViewById(R.id.isha_iqama_textView)

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        activity?.setTitle(R.string.app_company_name)


        val donationFloatingActionButton: FloatingActionButton =
            requireView().findViewById(R.id.fab)
        donationFloatingActionButton.setOnClickListener{ view ->
            makeDonation(view)
        }

        //Database
        dataBaseHelper = DataBaseHelper(context!!)
        // add CSV data to dataBase
        if (!dataBaseHelper.prayerTableExists()) {
            // The bundled CSV is loaded only when prayerTableExists() returns false, so later
            // launches reuse the stored rows.
            importCsvFile()
        }

        // These lookups stay before displayPrayer because its timer callback writes the
        // next-prayer label and the countdown text.
        countdownLayout = requireView().findViewById(R.id.countdown_linearLayout)
        countdownNextPrayerTextView = requireView().findViewById(R.id.countdown_next_prayer_textView)
        countdownTextView = requireView().findViewById(R.id.countdown_textView)


        // Shows today's row, which also starts the highlight timer.
        displayPrayer(getCurrentDate())

    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops the 15-minute timer thread and the running countdown. Without these calls both
        // would keep firing and writing to this fragment's views after it is destroyed.
        prayerTimer?.cancel()
        countdownTimer?.cancel()
    }


    /**
     * Builds and shows a donation dialog that cannot be cancelled. The amount field enables or
     * disables the donate button, the radio group chooses the dial prefix, and the donate button
     * calls prefix + amount + '#'. CALL_PHONE is requested up front, so it may already be granted
     * by the time the user taps donate.
     */
    private fun makeDonation(view: View) {
        setupPermissions()
        val builder = AlertDialog.Builder(context)
        builder.setCancelable(false)
        builder.setTitle("Faire un don à l'Association Exemple")

        val layoutInflater = layoutInflater
        val view = layoutInflater.inflate(R.layout.dialog_donation_layout, null)

        builder.setView(view)

        val donation_radio_group: RadioGroup = view.findViewById(R.id.donation_radio_group)
        val orange_money_radio_button: RadioButton = view.findViewById(R.id.donation_orange_money_radio_button)
        // Checks one option in advance so the group starts with a selection, because the when
        // below keys off the checked id.
        orange_money_radio_button.isChecked = true

        val donation_amount_edittext: TextInputEditText = view.findViewById(R.id.donation_amount_editText)
        var donation_amount_layout: TextInputLayout = view.findViewById(R.id.donation_amount_layout)
        var donation_button: AppCompatButton = view.findViewById(R.id.donation_button)
        // The button stays disabled until the watcher sees a valid amount.
        donation_button.isEnabled = false

        donation_amount_edittext.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // This runs on every edit. An empty, non-numeric or too small amount disables the
                // button: "50" fails, "abc" fails because toLongOrNull gives null and that counts
                // as 0, and "250" enables the button.
                if (s.isNullOrBlank()) {
                    donation_amount_layout.error = "Le montant du Don est obligatoire."
                    donation_button.isEnabled = false
                } else if ((s.toString().toLongOrNull() ?: 0) < 100) {
                    donation_amount_layout.error  = "Le montant du Don n'est pas valide, au moins 100 F CFA."
                    donation_button.isEnabled = false
                } else {
                    donation_amount_layout.error = ""
                    donation_button.isEnabled = true
                }
            }
            override fun afterTextChanged(s: Editable?) {}
        })


        donation_button.setOnClickListener{
            // get code due to Donation mode & initiate phone call
            var ussd_code = "*144*10*1234567*"
            when (donation_radio_group.checkedRadioButtonId) {
                R.id.donation_mobi_cash_radio_button -> {
                    Toast.makeText(context,"Mobi Cash",Toast.LENGTH_SHORT).show()
                    ussd_code = "*555*4*1*7654321*"
                }
                R.id.donation_orange_money_radio_button ->{
                    Toast.makeText(context,"OM",Toast.LENGTH_SHORT).show()
                    ussd_code = "*144*10*1234567*"
                }
            }
            // '#' is sent as %23 because a raw '#' in a tel: URI would start a fragment and drop
            // out of the number. For example, amount "500" gives prefix + "500" + "%23".
            ussd_code = ussd_code + donation_amount_edittext.text.toString().trim() +  Uri.encode("#")
            val intent = Intent(Intent.ACTION_CALL)
            intent.data = Uri.parse("tel:"+ ussd_code)
            // ACTION_CALL places the call directly and needs CALL_PHONE. Without that permission
            // the request is raised again and nothing is dialed, so the user has to tap again
            // after granting it.
            if (activity != null &&
            ActivityCompat.checkSelfPermission(activity!!, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED  ) {
                startActivity(intent)
            } else {
                setupPermissions()
            }
        }

        // Because the dialog is not cancelable, this button is the only way to close it. The
        // button just shows a thank-you toast, and AlertDialog closes itself when one of its
        // buttons is pressed.
        builder.setPositiveButton("Quitter") { dialog, which ->
            Toast.makeText(context,"Merci de soutenir l'Association par votre générosité.",Toast.LENGTH_SHORT).show()
        }
        val dialog = builder.create()
        dialog.show()
    }

    /**
     * Asks for CALL_PHONE when it is not granted. With no context the permission value is null,
     * which also counts as not granted; with no activity nothing is requested. 101 is the request
     * code sent with the request.
     */
    private fun setupPermissions() {
        val permission = context?.let {
            ContextCompat.checkSelfPermission(it,
                Manifest.permission.CALL_PHONE)
        }

        if (permission != PackageManager.PERMISSION_GRANTED) {
            activity?.let {
                ActivityCompat.requestPermissions(it,
                    arrayOf(Manifest.permission.CALL_PHONE),
                    101)
            }
            Log.i(TAG, "Permission to record denied")
        }
    }

    /**
     * Returns today in DATE_FORMAT, for example "05/03/2021". It is the key for today's row and
     * for the today check in setCurrentPrayerRememberStyle.
     */
    private fun getCurrentDate(): String {
        val current = LocalDateTime.now()
        val formatter = DateTimeFormatter.ofPattern(DATE_FORMAT)
        return current.format(formatter)
    }

    /**
     * Adding to DAY_OF_YEAR rolls the month and year over, so 31/12/2020 gives "01/01/2021".
     */
    private fun getTomorrowDate(): String {
        val dateFormat = SimpleDateFormat(DATE_FORMAT)
        val cal = Calendar.getInstance()
        cal.add(Calendar.DAY_OF_YEAR, 1)
        return dateFormat.format(cal.time)
    }

    private var nextPrayerLabel : String =""
    /**
     * Holds the millis of the current countdown target, in the form that getLongFromDateTimeString
     * returns. It starts at 2000, so the first real target is larger;
     * setCurrentPrayerRememberStyle starts a countdown only for a target later than this value.
     */
    private var countdownPrayerTime : Long = 2000
    private var countdownTimer: CountDownTimer? = null
    /**
     * prayerTime and now are both local wall-clock times read as if they were UTC, so their
     * difference is the real wait: 04:30 now and a 05:30 target give 3,600,000 ms. A target that
     * has already passed gives a negative duration; CountDownTimer then calls onFinish at once,
     * which moves on to tomorrow's fajr iqama.
     */
    fun setCountdownToNextPrayer ( prayerTime : Long) {
        var countDownValue = prayerTime - LocalDateTime.now().atOffset(ZoneOffset.UTC).toInstant().toEpochMilli()
        // A new countdown replaces the running one, so only one writes the countdown text.
        countdownTimer?.cancel()
        countdownTimer = object: CountDownTimer(countDownValue, 1000){
            // Called about once a second with the remaining millis. For example, 3,725,000 ms
            // gives 1 h, 62 % 60 = 2 min and 3725 % 60 = 5 s, shown as "01:02:05".
            override fun onTick(p0: Long) {
                var f: NumberFormat = DecimalFormat("00")
                var hour = (p0 / 3600000) % 24
                var min = (p0 / 60000) % 60
                var sec = (p0 / 1000) % 60
                countdownTextView!!.setText("" + f.format(hour) + ":" + f.format(min) + ":" + f.format(sec))
            }
            override fun onFinish() {
                countdownTextView!!.setText("00:00:00")
                // Tomorrow is taken from today's date, whatever day is shown. When the last
                // imported day has no following row, the countdown stops at zero.
                val tomorrowPrayer = dataBaseHelper.findPrayerByDate(getTomorrowDate()) ?: return
                // This chains the next countdown without updating countdownPrayerTime, so that
                // field keeps the earlier target.
                setCountdownToNextPrayer(getLongFromDateTimeString(tomorrowPrayer.date + " " + tomorrowPrayer.fajrIqama))
                countdownNextPrayerTextView.text = getString(R.string.label_next_prayer_countdown) + " " + getString(R.string.label_prayer_fajr)
            }
        }.start()
    }

    /**
     * Millis of the current period's iqama. Each branch of setCurrentPrayerRememberStyle writes it
     * before comparing it with countdownPrayerTime, so the 20000 start value is overwritten before
     * it is ever read.
     */
    private var countdownIqamaLoopValue  = 20000L
    /**
     * Parses "dd/MM/yyyy HH:mm", for example "05/03/2021 05:30", and returns its millis as if the
     * wall time were UTC. Callers join a row's date and a time column with one space; any other
     * shape throws DateTimeParseException.
     */
    internal fun getLongFromDateTimeString(stringDateTime : String): Long {
        var formatter: DateTimeFormatter = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm", Locale.FRENCH)
        val localDate = LocalDateTime.parse(stringDateTime, formatter)
        return localDate.atOffset(ZoneOffset.UTC).toInstant().toEpochMilli();
    }

    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @param param1 Parameter 1.
         * @param param2 Parameter 2.
         * @return A new instance of fragment HomeFragment.
         */
        @JvmStatic
        fun newInstance(param1: String, param2: String) =
            HomeFragment().apply {
                // Arguments are kept in a Bundle so they survive the fragment being recreated;
                // onCreate reads them back.
                arguments = Bundle().apply {
                    putString(ARG_PARAM1, param1)
                    putString(ARG_PARAM2, param2)
                }
            }

        /**
         * Log tag used by setupPermissions and setCurrentPrayerRememberStyle.
         */
        private val TAG : String = HomeFragment::class.java.canonicalName
    }

    // What is the current prayer
    internal fun setCurrentPrayerRememberStyle() {
        // Bolds the current period's azane and iqama and counts down to that iqama, using the
        // device clock. It runs from the timer on the UI thread. The row's time strings must parse
        // as LocalTime, for example "05:30".
        val now = LocalTime.now()
        val currentPrayerTimeModel: PrayerTimeModel

        Log.d(TAG, "displayedPrayerDate = " + displayedPrayerDate)
        Log.d(TAG, "getCurrentDate = " + getCurrentDate())
        // When another day is shown, every time is set back to normal weight and the countdown is
        // left running as it is.
        if (getCurrentDate() != displayedPrayerDate ) {
            fajrAzane.typeface = Typeface.DEFAULT
            fajrIqama.typeface = Typeface.DEFAULT
            dhuhrAzane.typeface = Typeface.DEFAULT
            dhuhrIqama.typeface = Typeface.DEFAULT
            asrAzane.typeface = Typeface.DEFAULT
            asrIqama.typeface = Typeface.DEFAULT
            maghribAzane.typeface = Typeface.DEFAULT
            maghribIqama.typeface = Typeface.DEFAULT
            ishaAzane.typeface = Typeface.DEFAULT
            ishaIqama.typeface = Typeface.DEFAULT
            return
        } else {
            // Periods end at the fajr, dhuhr and asr azane, but at the maghrib iqama, and anything
            // later counts as isha. For example, with dhuhr azane 12:30 and asr azane 15:45, a
            // time of 13:10 fails the first two tests and highlights asr.
            when {
                // now <= fajrAzane
                now <= LocalTime.parse(currentPrayer.fajrAzane) -> {
                    currentPrayerTimeModel = PrayerTimeModel(currentPrayer.fajrAzane, currentPrayer.fajrIqama, getString(R.string.label_prayer_fajr), currentPrayer.date)
                    countdownIqamaLoopValue = getLongFromDateTimeString(currentPrayer.date + " " + currentPrayer.fajrIqama)

                    fajrAzane.typeface = Typeface.DEFAULT_BOLD
                    fajrIqama.typeface = Typeface.DEFAULT_BOLD
                    dhuhrAzane.typeface = Typeface.DEFAULT
                    dhuhrIqama.typeface = Typeface.DEFAULT
                    asrAzane.typeface = Typeface.DEFAULT
                    asrIqama.typeface = Typeface.DEFAULT
                    maghribAzane.typeface = Typeface.DEFAULT
                    maghribIqama.typeface = Typeface.DEFAULT
                    ishaAzane.typeface = Typeface.DEFAULT
                    ishaIqama.typeface = Typeface.DEFAULT
                }
                // fajrAzane < now <= dhuhrAzane
                now <= LocalTime.parse(currentPrayer.dhuhrAzane) -> {
                    currentPrayerTimeModel = PrayerTimeModel(currentPrayer.dhuhrAzane, currentPrayer.dhuhrIqama, getString(R.string.label_prayer_dhuhr), currentPrayer.date)
                    countdownIqamaLoopValue = getLongFromDateTimeString(currentPrayer.date + " " + currentPrayer.dhuhrIqama)

                    fajrAzane.typeface = Typeface.DEFAULT
                    fajrIqama.typeface = Typeface.DEFAULT
                    dhuhrAzane.typeface = Typeface.DEFAULT_BOLD
                    dhuhrIqama.typeface = Typeface.DEFAULT_BOLD
                    asrAzane.typeface = Typeface.DEFAULT
                    asrIqama.typeface = Typeface.DEFAULT
                    maghribAzane.typeface = Typeface.DEFAULT
                    maghribIqama.typeface = Typeface.DEFAULT
                    ishaAzane.typeface = Typeface.DEFAULT
                    ishaIqama.typeface = Typeface.DEFAULT
                }
                // dhuhrAzane < now <= asrAzane
                now <= LocalTime.parse(currentPrayer.asrAzane) -> {
                    currentPrayerTimeModel = PrayerTimeModel(currentPrayer.asrAzane, currentPrayer.asrIqama, getString(R.string.label_prayer_asr), currentPrayer.date)
                    countdownIqamaLoopValue = getLongFromDateTimeString(currentPrayer.date + " " + currentPrayer.asrIqama)

                    fajrAzane.typeface = Typeface.DEFAULT
                    fajrIqama.typeface = Typeface.DEFAULT
                    dhuhrAzane.typeface = Typeface.DEFAULT
                    dhuhrIqama.typeface = Typeface.DEFAULT
                    asrAzane.typeface = Typeface.DEFAULT_BOLD
                    asrIqama.typeface = Typeface.DEFAULT_BOLD
                    maghribAzane.typeface = Typeface.DEFAULT
                    maghribIqama.typeface = Typeface.DEFAULT
                    ishaAzane.typeface = Typeface.DEFAULT
                    ishaIqama.typeface = Typeface.DEFAULT
                }
                // asrAzane < now <= maghribIqama
                now <= LocalTime.parse(currentPrayer.maghribIqama) -> {
                    currentPrayerTimeModel = PrayerTimeModel(currentPrayer.maghribAzane, currentPrayer.maghribIqama, getString(R.string.label_prayer_maghrib), currentPrayer.date)
                    countdownIqamaLoopValue = getLongFromDateTimeString(currentPrayer.date + " " + currentPrayer.maghribIqama)

                    fajrAzane.typeface = Typeface.DEFAULT
                    fajrIqama.typeface = Typeface.DEFAULT
                    dhuhrAzane.typeface = Typeface.DEFAULT
                    dhuhrIqama.typeface = Typeface.DEFAULT
                    asrAzane.typeface = Typeface.DEFAULT
                    asrIqama.typeface = Typeface.DEFAULT
                    maghribAzane.typeface = Typeface.DEFAULT_BOLD
                    maghribIqama.typeface = Typeface.DEFAULT_BOLD
                    ishaAzane.typeface = Typeface.DEFAULT
                    ishaIqama.typeface = Typeface.DEFAULT
                }
                else -> {
                    // maghribIqama < now
                currentPrayerTimeModel = PrayerTimeModel(currentPrayer.ishaAzane, currentPrayer.ishaIqama, getString(R.string.label_prayer_isha), currentPrayer.date)
                countdownIqamaLoopValue = getLongFromDateTimeString(currentPrayer.date + " " + currentPrayer.ishaIqama)

                fajrAzane.typeface = Typeface.DEFAULT
                fajrIqama.typeface = Typeface.DEFAULT
                dhuhrAzane.typeface = Typeface.DEFAULT
                dhuhrIqama.typeface = Typeface.DEFAULT
                asrAzane.typeface = Typeface.DEFAULT
                asrIqama.typeface = Typeface.DEFAULT
                maghribAzane.typeface = Typeface.DEFAULT
                maghribIqama.typeface = Typeface.DEFAULT
                ishaAzane.typeface = Typeface.DEFAULT_BOLD
                ishaIqama.typeface = Typeface.DEFAULT_BOLD
                }

            }
        }

        // The label is updated on every run, even when the countdown below is not restarted.
        countdownNextPrayerTextView.text = getString(R.string.label_next_prayer_countdown) + " " + currentPrayerTimeModel.label

        // The countdown restarts only when the target has moved later, so the 15-minute re-runs
        // within one period leave the running countdown alone. For example, runs at 10:00 and
        // 10:15 share the same dhuhr iqama target, so the second run skips this block.
        if (countdownIqamaLoopValue > countdownPrayerTime) {
            nextPrayerLabel = getString(R.string.label_prayer_notification_message) + " " + currentPrayerTimeModel.label
            countdownPrayerTime = countdownIqamaLoopValue
            setCountdownToNextPrayer(countdownPrayerTime)
        }
    }



    private var prayerTimer: Timer? = null

    // display prayer for @date
    private fun displayPrayer(date: String) {
        // This is set before the lookup, so the running timer compares against this date even when
        // no row is found.
        displayedPrayerDate = date
        var prayer = dataBaseHelper.findPrayerByDate(date)
        // A missing row only shows a toast; the views, currentPrayer and the timer stay on the
        // previous day.
        if (prayer != null) {
            currentPrayer = prayer

            arabicDay.text = currentPrayer.arabicDay
            arabicDayNumber.text = currentPrayer.arabicDayNumber
            arabicMonth.text = currentPrayer.arabicMonth
            arabicYear.text = currentPrayer.arabicYear

            fajrAzane.text = currentPrayer.fajrAzane
            fajrIqama.text = currentPrayer.fajrIqama

            dhuhrAzane.text = currentPrayer.dhuhrAzane
            dhuhrIqama.text = currentPrayer.dhuhrIqama

            asrAzane.text = currentPrayer.asrAzane
            asrIqama.text = currentPrayer.asrIqama

            maghribAzane.text = currentPrayer.maghribAzane
            maghribIqama.text = currentPrayer.maghribIqama

            ishaAzane.text = currentPrayer.ishaAzane
            ishaIqama.text = currentPrayer.ishaIqama

            // Runs at once, then every 900,000 ms (15 minutes), to move the highlight as prayer
            // times pass. The timer thread is not the UI thread, so view work is posted with
            // runOnUiThread. Nothing runs when the fragment has no activity. Each new timer replaces
            // the last, and onDestroy cancels it.
            prayerTimer?.cancel()
            prayerTimer = fixedRateTimer("default", false, 0L, 900000L) {
                activity?.runOnUiThread {
                    setCurrentPrayerRememberStyle()
                }
            }

        } else Toast.makeText(context,"No prayer for this date = " + date,Toast.LENGTH_SHORT).show()
    }

    // add CSV data to dataBase
    private fun importCsvFile(){
        // Replaces the prayer table's rows with the bundled CSV resource, inserting one row per
        // line.
        val inputStream = activity?.resources?.openRawResource(R.raw.base_2020_2021)
        println(inputStream)
        val db: SQLiteDatabase  = dataBaseHelper.writableDatabase
        // This delete runs before beginTransaction, so an import that rolls back leaves the table
        // empty rather than restoring the old rows.
        db.execSQL("delete from " + DataBaseContract.PrayerEntry.TABLE_NAME)
        try {
            val inputStreamReader = InputStreamReader(inputStream)
            val bufferedReader = BufferedReader(inputStreamReader)
            var line: String?
            val contentValues = ContentValues()
            db.beginTransaction()
            while (bufferedReader.readLine().also { line = it } != null) {
                // A limit of 18 yields at most 18 fields, and any further ';' stays inside
                // str[17]. Columns 0 and 5 are not stored. A line with fewer than 18 fields throws
                // ArrayIndexOutOfBoundsException, which the IOException handler does not catch; the
                // finally block still rolls the import back.
                val str = line.toString().split(";".toRegex(), 18).toTypedArray()
                // set to database
                contentValues.put("date", str[1])
                contentValues.put("city", str[2])
                contentValues.put("fajr_azane", str[3])
                contentValues.put("fajr_iqama", str[4])
                contentValues.put("dhuhr_azane", str[6])
                contentValues.put("dhuhr_iqama", str[7])
                contentValues.put("asr_azane", str[8])
                contentValues.put("asr_iqama", str[9])
                contentValues.put("maghrib_azane", str[10])
                contentValues.put("maghrib_iqama", str[11])
                contentValues.put("isha_azane", str[12])
                contentValues.put("isha_iqama", str[13])
                contentValues.put("arabic_day", str[14])
                contentValues.put("arabic_month", str[15])
                contentValues.put("arabic_day_number", str[16])
                contentValues.put("arabic_year", str[17])
                db.insert(DataBaseContract.PrayerEntry.TABLE_NAME, null, contentValues)
                Toast.makeText(context, "Database update loading ...", Toast.LENGTH_SHORT).show()
            }
            // Marking the transaction successful before endTransaction commits all the inserts
            // together; ending it without that mark rolls them back.
            db.setTransactionSuccessful()
            db.endTransaction()
        } catch (e: IOException) {
            if (db.inTransaction()) db.endTransaction()
            Dialog(context!!).apply {
                setTitle(e.message + "first")
                show()
            }
        } finally {
            // Both handlers check inTransaction, so the transaction is ended at most once on any
            // path.
            if (db.inTransaction()) db.endTransaction()
            inputStream?.close()
        }
    }

    override fun onDateSelected(dateSelected: DateTime?) {
        // Joda's toString gives ISO text such as "2021-03-05T00:00:00.000+01:00". parse reads the
        // leading date-time and ignores the rest, so the output is "05/03/2021".
        val inputFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss")
        val outputFormat = SimpleDateFormat(DATE_FORMAT, Locale.FRENCH)
        val date = inputFormat.parse(dateSelected.toString())
        val outputText = outputFormat.format(date)
        displayPrayer(outputText)
    }

}
