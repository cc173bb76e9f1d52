/*
 * Runs the VgvCheckIp watch by hand against the stub servers and checks what MainActivity shows in
 * four cases: the public IP changes, the lookup fails for a tick, nothing changes, or the network
 * is lost and comes back. Each started watch is kept in a list so the After step can destroy it.
 */
package jp.co.dorrolia.vpngateviewer

import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import jp.co.dorrolia.vpngateviewer.AppUnderTest.launch
import jp.co.dorrolia.vpngateviewer.AppUnderTest.load
import jp.co.dorrolia.vpngateviewer.AppUnderTest.row
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.Host
import stubs.StubServers

@RunWith(RobolectricTestRunner::class)
class IpWatchTest {
    private val app get() = RuntimeEnvironment.getApplication()

    private val watches = ArrayList<org.robolectric.android.controller.ServiceController<VgvCheckIp>>()

    /**
     * The extra carries the IP the watch compares against, and the controller is kept for
     * teardown.
     */
    private fun watch(fromIp: String) = Robolectric.buildService(
        VgvCheckIp::class.java, Intent(app, VgvCheckIp::class.java).putExtra("nowGlobalIpString", fromIp)
    ).create().startCommand(0, 1).also { watches.add(it) }.get()

    // A watch's timer outlives its test unless the service is destroyed
    @After
    fun stopWatches() = watches.forEach { it.destroy() }

    @Test
    fun aNewPublicIpIsReportedWithItsAreaAndShown() {
        val activity = launch()
        load(activity, 1)
        val service = watch(activity.globalIpAddress)
        // Only the stubs' public IP moves, and the watch must notice this at a later tick; the
        // activity then shows the new IP with its area.
        StubServers.publicIp = "198.51.100.11"
        assertTrue(Host.waitFor(40) { activity.binding.tVstatus.text.toString() == "198.51.100.11 - Tokyo Japan" })
        assertEquals("198.51.100.11", activity.globalIpAddress)
        // After reporting a change the service stops itself, and the unchanged case checks that it
        // does not.
        assertTrue(shadowOf(service).isStoppedBySelf)
        // the connected server's row is the tinted one
        val list = activity.findViewById<android.widget.ListView>(R.id.lVservers)
        val connected = activity.filteredServerList!!.indexOfFirst { it.ipAddress == "198.51.100.11" }
        val tint = (list.adapter.getView(connected, null, list).background as android.graphics.drawable.ColorDrawable).color
        assertEquals(android.graphics.Color.argb(50, 68, 240, 128), tint)
        assertTrue(row(activity, "198.51.100.11").startsWith("Japan (Tokyo)"))
    }

    @Test
    fun aLookupThatFailsIsTriedAgainAtTheNextTick() {
        val activity = launch()
        watch(activity.globalIpAddress)
        // the lookup server can't be reached at the first tick
        System.setProperty("stubs.port", java.net.ServerSocket(0).use { it.localPort }.toString())
        // 17 s lets the first tick pass while nothing answers.
        Thread.sleep(17000)
        StubServers.start()
        StubServers.publicIp = "198.51.100.11"
        assertTrue(Host.waitFor(20) { activity.binding.tVstatus.text.toString() == "198.51.100.11 - Tokyo Japan" })
    }

    @Test
    fun anUnchangedIpIsNotReported() {
        val activity = launch()
        val service = watch(activity.globalIpAddress)
        Thread.sleep(17000)
        // The condition never holds, so this only lets queued work run for the whole wait before
        // the checks.
        Host.waitFor(2) { false }
        // No IpAreaBroadcastReceiverAction intent is sent, the service keeps running, and the
        // status keeps its launch value.
        assertTrue(shadowOf(app).broadcastIntents.none { it.action == "IpAreaBroadcastReceiverAction" })
        assertFalse(shadowOf(service).isStoppedBySelf)
        assertEquals("203.0.113.7 - Kanagawa Japan", activity.binding.tVstatus.text.toString())
    }

    @Test
    fun aNetworkChangeReloadsTheShownState() {
        val activity = launch()
        val cm = app.getSystemService(ConnectivityManager::class.java)
        val network = cm.activeNetwork
        // Clearing the capabilities before onLost leaves no network, which the title shows as
        // OffLine.
        shadowOf(cm).setNetworkCapabilities(network, null)
        shadowOf(cm).networkCallbacks.forEach { it.onLost(network!!) }
        Host.waitFor(2) { false }
        assertEquals("OffLine", activity.binding.tVtitle.text.toString())
        StubServers.publicIp = "198.51.100.21"
        // The network returns as a VPN transport with an IP outside Japan, so the status carries
        // only the country and the title the host with its IP.
        Host.network(NetworkCapabilities.TRANSPORT_VPN)
        shadowOf(cm).networkCallbacks.forEach { it.onAvailable(network!!) }
        assertTrue(Host.waitFor { activity.binding.tVstatus.text.toString() == "198.51.100.21 - KOREA REPUBLIC OF" })
        assertEquals("kr.isp.example (198.51.100.21)", activity.binding.tVtitle.text.toString())
    }
}
