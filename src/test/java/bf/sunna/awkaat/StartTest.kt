/*
 * Provides the helpers shared with HomeFragmentTest: one opens HomeFragment in a bare
 * FragmentActivity, and one lets the fragment's timer and posted work run. It also checks that the
 * launcher intent starts MainActivity, and that the home fragment keeps its arguments, sets the
 * activity title and inflates its main views. openHome calls settle itself, so callers get the
 * fragment after its timer's first run.
 */
package bf.sunna.awkaat

import android.os.Looper
import android.view.View
import androidx.fragment.app.FragmentActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Opens HomeFragment in an AndroidX FragmentActivity, its host's part, and runs what it posts. */
fun openHome(): HomeFragment {
    // setup() takes the activity through create, start and resume, so the fragment is added to a
    // resumed host.
    val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
    val fragment = HomeFragment.newInstance("p1", "p2")
    // commitNow attaches the fragment and creates its view synchronously, so requireView works as
    // soon as this returns.
    activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
    settle()
    return fragment
}

/** Lets the prayer timer's first run reach the main looper, then runs the looper. */
fun settle() {
    // The timer works off the main looper, so a real sleep is needed before its posted work exists
    // for idle() to run.
    Thread.sleep(200)
    shadowOf(Looper.getMainLooper()).idle()
}

/** Jobs 1 and 2: the README's start command runs this class alone. */
@RunWith(RobolectricTestRunner::class)
class StartTest {

    @Test
    fun launcherStartsMainActivity() {
        val app = RuntimeEnvironment.getApplication()
        // The manifest's launcher entry must resolve; the !! fails the test if none exists.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(MainActivity::class.java.name, launch.component!!.className)

        val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        // A finishing activity here would mean MainActivity closed itself during setup.
        assertFalse(activity.isFinishing)
    }

    @Test
    fun homeScreenOpensWithItsArgumentsTitleAndViews() {
        val fragment = openHome()

        // newInstance is expected to store its two parameters under the keys param1 and param2.
        assertEquals("p1", fragment.requireArguments().getString("param1"))
        assertEquals("p2", fragment.requireArguments().getString("param2"))
        assertEquals(fragment.getString(R.string.app_company_name), fragment.requireActivity().title)
        for (id in listOf(R.id.datePicker, R.id.fab, R.id.countdown_linearLayout, R.id.isha_iqama_textView)) {
            assertNotNull(fragment.requireView().findViewById<View>(id))
        }
    }
}
