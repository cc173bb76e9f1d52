package jp.co.dorrolia.vpngateviewer

import android.app.AlertDialog
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowAlertDialog
import stubs.Host
import stubs.StubServers

/** Starts the app as the start command does, against the stubs, and acts as its user. */
object AppUnderTest {
    fun launch(): MainActivity {
        // FileProvider keeps the cache folder of the first test; each test has its own
        (androidx.core.content.FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        StubServers.start()
        // The public IP starts as the home IP, so the status must come to show home.
        StubServers.publicIp = StubServers.home.ip
        Host.network()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Done only when the status names the home IP and no longer ends in "…", a lookup still
        // running.
        assertTrue(Host.waitFor { activity.binding.tVstatus.text.startsWith(StubServers.home.ip + " - ") && !activity.binding.tVstatus.text.endsWith("…") })
        return activity
    }

    fun dialog(): AlertDialog = ShadowAlertDialog.getLatestAlertDialog()

    fun items(dialog: AlertDialog) = (0 until dialog.listView.adapter.count).map { dialog.listView.adapter.getItem(it).toString() }

    /** Chooses a source in the options menu and waits until the list is loaded and traced. */
    fun load(activity: MainActivity, source: Int) {
        // The list held before the click lets the wait tell the newly loaded list from the old
        // one.
        val before = activity.serverList
        activity.onOptionsItemSelected(RoboMenuItem(R.id.menuSelectSource))
        // Sources count from 1, dialog items from 0.
        shadowOf(dialog()).clickOnItem(source - 1)
        assertTrue(Host.waitFor {
            val list = activity.serverList
            val shown = activity.filteredServerList!!
            // Every shown row must be an object of the new list, so the filter ran on it and not
            // the old one.
            list != null && list !== before && list.all { it.traced } && shown.isNotEmpty() && shown.all { row -> list.any { it === row } }
        })
    }

    fun row(activity: MainActivity, ip: String) = Host.rows(activity).single { "IP: $ip " in it }

    fun screenText(activity: MainActivity) = Host.texts(activity.window.decorView).joinToString("\n")
}
