/*
 * Drives the dialog that a server row opens: copying the IP, downloading profiles from the list
 * page or the cache CSV, opening them in an OpenVPN app through FileProvider and starting the IP
 * watch, and emptying the cache. Unit checks cover the link parser, a download for an unknown IP
 * and FolderInfo. tap and choose spot a new dialog by comparing the latest dialog with the one
 * present before the click.
 */
package jp.co.dorrolia.vpngateviewer

import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.widget.ListView
import jp.co.dorrolia.vpngateviewer.AppUnderTest.dialog
import jp.co.dorrolia.vpngateviewer.AppUnderTest.items
import jp.co.dorrolia.vpngateviewer.AppUnderTest.launch
import jp.co.dorrolia.vpngateviewer.AppUnderTest.load
import jp.co.dorrolia.vpngateviewer.AppUnderTest.screenText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import stubs.Host
import stubs.StubServers
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ServerDialogTest {
    private val app get() = RuntimeEnvironment.getApplication()

    /** Taps the server's row and returns the dialog that comes up. */
    private fun tap(activity: MainActivity, ip: String): android.app.AlertDialog? {
        val before = dialog()
        activity.findViewById<ListView>(R.id.lVservers).performItemClick(null, activity.filteredServerList!!.indexOfFirst { it.ipAddress == ip }, 0)
        Host.waitFor(5) { dialog() !== before }
        // No new dialog means the row opened its profile at once, so null is returned.
        return dialog().takeIf { it !== before }
    }

    /** Chooses an item and waits for the dialog that it brings. */
    private fun choose(item: Int): android.app.AlertDialog {
        val shown = dialog()
        shadowOf(shown).clickOnItem(item)
        assertTrue(Host.waitFor { dialog() !== shown })
        return dialog()
    }

    @Test
    fun theDialogOffersSelectionUntilProfilesAreCached() {
        val activity = launch()
        load(activity, 1)
        // Before any profile is cached, the second item offers to select a server; after the CSV
        // source caches inline profiles, it names the cached file instead.
        assertEquals(listOf("Copy IP", "Select server"), items(tap(activity, "198.51.100.12")!!))
        load(activity, 3)
        assertEquals(listOf("Copy IP", "198_51_100_12_csv.ovpn"), items(tap(activity, "198.51.100.12")!!))
    }

    @Test
    fun copyIpPutsItOnTheClipboardAndShowsTheAd() {
        val activity = launch()
        load(activity, 1)
        tap(activity, "198.51.100.31")
        val ad = choose(0)
        assertEquals("198.51.100.31", (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text)
        // Copying the IP is followed by the interstitial ad dialog.
        assertEquals("Advertisement", shadowOf(ad).title)
    }

    @Test
    fun aProfileFromTheListPageIsDownloadedAndOpenedInTheOpenVpnApp() {
        val activity = launch()
        load(activity, 1)
        tap(activity, "198.51.100.12")
        val files = choose(1)
        // The list page yields one profile per protocol, each cached under the IP with underscores
        // and the protocol.
        assertEquals(listOf("198.51.100.12 (tcp)", "198.51.100.12 (udp)"), items(files))
        assertTrue(File(app.cacheDir, "198_51_100_12_tcp.ovpn").readText().contains("proto tcp\nremote 198.51.100.12 443\n"))
        val shadowApp = shadowOf(app)
        // no app takes the profile: the user is told, and nothing is watched
        shadowApp.checkActivities(true)
        // checkActivities(true) makes the start fail as if no app handled the intent, so the
        // message is shown and no watch is started.
        shadowOf(files).clickOnItem(0)
        assertTrue(Host.waitFor(5) { screenText(activity).contains(activity.getString(R.string.NOOPENVPNAPP)) })
        assertNull(shadowApp.nextStartedService)
        shadowApp.checkActivities(false)
        shadowOf(files).clickOnItem(0)
        val view = shadowApp.nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        // The profile is shared as a content URI under the ovpn path of the app's FileProvider,
        // with read permission granted.
        assertEquals("content://jp.co.dorrolia.vpngateviewer.fileprovider/ovpn/198_51_100_12_tcp.ovpn", view.data.toString())
        assertEquals("application/x-openvpn-profile", view.type)
        assertTrue(view.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        val watch = shadowApp.nextStartedService
        assertEquals(VgvCheckIp::class.java.name, watch.component!!.className)
        // The watch is started with the IP shown before connecting, which is what it compares
        // later IPs against.
        assertEquals("203.0.113.7", watch.getStringExtra("nowGlobalIpString"))
        // the row now opens its profile at once
        assertNull(tap(activity, "198.51.100.12"))
        assertEquals(view.data, shadowApp.nextStartedActivity.data)
        // once the file is gone, the row forgets it and offers its dialog again
        File(app.cacheDir, "198_51_100_12_tcp.ovpn").delete()
        assertEquals("Copy IP", items(tap(activity, "198.51.100.12")!!)[0])
        // The row's remembered file name is cleared as well.
        assertEquals("", activity.serverList!!.first { it.ipAddress == "198.51.100.12" }.openVpnFileName)
    }

    @Test
    fun aProfileOfTheCacheCsvIsFetchedByIp() {
        val activity = launch()
        // The cache CSV leaves the profile link as the IP, so the profile is fetched by IP and
        // cached as a csv file.
        load(activity, 4)
        tap(activity, "198.51.100.21")
        val files = choose(1)
        assertEquals(listOf("198.51.100.21 (csv)"), items(files))
        assertTrue(File(app.cacheDir, "198_51_100_21_csv.ovpn").readText().contains("remote 198.51.100.21 1194"))
        shadowOf(files).clickOnItem(0)
        assertEquals("content://jp.co.dorrolia.vpngateviewer.fileprovider/ovpn/198_51_100_21_csv.ovpn", shadowOf(app).nextStartedActivity.data.toString())
    }

    @Test
    fun dialogItemsAfterCopyIpOpenTheCachedFilesInOrder() {
        val activity = launch()
        load(activity, 1)
        tap(activity, "198.51.100.11")
        choose(1)
        val items = tap(activity, "198.51.100.11")!!
        // After a download the dialog lists Copy IP and then the cached files, tcp before udp, and
        // each item opens its own file.
        assertEquals(listOf("Copy IP", "198_51_100_11_tcp.ovpn", "198_51_100_11_udp.ovpn"), items(items))
        shadowOf(items).clickOnItem(2)
        assertTrue(shadowOf(app).nextStartedActivity.data.toString().endsWith("/198_51_100_11_udp.ovpn"))
        shadowOf(items).clickOnItem(1)
        assertTrue(shadowOf(app).nextStartedActivity.data.toString().endsWith("/198_51_100_11_tcp.ovpn"))
        // A position past the last item opens nothing.
        shadowOf(items).clickOnItem(3)
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun deletingTheCacheConfirmsCountAndSizeThenEmptiesIt() {
        val activity = launch()
        load(activity, 3)
        val size = app.cacheDir.listFiles()!!.sumOf { it.length() }
        activity.onOptionsItemSelected(RoboMenuItem(R.id.menuDeleteCache))
        // The message gives the cache folder's file count, here 7, and its total bytes.
        assertEquals("7 / $size bytes", shadowOf(dialog()).message.toString())
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertTrue(Host.waitFor { app.cacheDir.list()!!.isEmpty() && screenText(activity).contains(activity.getString(R.string.REMOVEDCACHEDOVPNFILES)) })
    }

    @Test
    fun parseConfigLinksKeepsOvpnLinksWithProtocolPortAndHost() {
        // The style link is not a profile link, the second lacks a port, and the third names a
        // gateway host rather than an IP, so only the first is kept.
        val page = """<a href="/common/style.css">x</a><a href="/dl.aspx?sid=1&amp;udp=1&amp;host=192.0.2.1&amp;port=1194&amp;/v.ovpn">u</a>""" +
            """<a href="/dl.aspx?tcp=1&amp;host=192.0.2.1&amp;/v.ovpn">no port</a><a href="/dl.aspx?tcp=1&amp;host=a.opengw.net&amp;port=1&amp;/v.ovpn">gw</a>"""
        val links = VpnGateParser().parseConfigLinks(page)
        assertEquals(listOf("192_0_2_1_udp.ovpn"), links.map { it.dlFileName })
        // &amp; is unescaped and the path is resolved against the site root.
        assertEquals("https://www.vpngate.net/dl.aspx?sid=1&udp=1&host=192.0.2.1&port=1194&/v.ovpn", links[0].dlUrl)
        assertTrue(VpnGateParser().parseConfigLinks("").isEmpty())
    }

    @Test
    fun downloadOvpnWritesNothingForAnUnknownIp() {
        StubServers.start()
        // The stubs have no profile for this IP, so no file is written.
        HttpClient().downloadOvpn(app, "192.0.2.99")
        assertFalse(File(app.cacheDir, "192_0_2_99_csv.ovpn").exists())
    }

    @Test
    fun getFolderInfoCountsADirectoryMeasuresAFileAndMarksWhatIsMissing() {
        val dir = File(app.cacheDir, "info").apply { mkdirs() }
        File(dir, "a").writeText("12345")
        File(dir, "b").writeText("678")
        val utils = VpnGateUtils()
        // A folder gives its file count and summed bytes, 5 + 3 = 8; a file gives count 0 and its
        // own length; a missing path gives -1 for both.
        assertEquals(VpnGateUtils.FolderInfo(2, 8), utils.getFolderInfo(dir))
        assertEquals(VpnGateUtils.FolderInfo(0, 5), utils.getFolderInfo(File(dir, "a")))
        assertEquals(VpnGateUtils.FolderInfo(-1, -1), utils.getFolderInfo(File(dir, "none")))
    }
}
