// The start: runs the app as its host runs it. Robolectric creates MainActivity from the manifest with
// the stub servers and the network stand-in up, the main looper turns while the app's workers run, and
// the screen is printed and saved to target/screen.png. What a user would do is given by properties:
//   -Dsource=1..5   choose that source in the options menu       -Dserver=IP  tap that server's row,
//   select it and open its first profile (the host then starts the service the app asked for)
//   -DnewIp=IP      the stubs' public IP after the tunnel comes up (the watch reports it within 15 s)
package stubs

import android.app.AlertDialog
import android.os.Looper
import android.widget.ListView
import jp.co.dorrolia.vpngateviewer.MainActivity
import jp.co.dorrolia.vpngateviewer.R
import jp.co.dorrolia.vpngateviewer.VgvCheckIp
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowAlertDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    private fun show(activity: MainActivity, step: String) {
        println("== $step")
        println("title : " + activity.binding.tVtitle.text)
        println("status: " + activity.binding.tVstatus.text)
        Host.rows(activity).forEach { println("  " + it) }
    }

    private fun latestDialog(): AlertDialog? = ShadowAlertDialog.getLatestAlertDialog()

    @Test
    fun start() {
        StubServers.start()
        Host.network()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Host.waitFor { activity.binding.tVstatus.text.contains(" - ") && !activity.binding.tVstatus.text.endsWith("…") }
        show(activity, "started")
        System.getProperty("source")?.toIntOrNull()?.let { source ->
            activity.onOptionsItemSelected(RoboMenuItem(R.id.menuSelectSource))
            shadowOf(latestDialog()).clickOnItem(source - 1)
            if (source == 5) {
                Host.waitFor { latestDialog()?.listView?.adapter?.count ?: 0 > 0 && latestDialog()?.isShowing == true }
                latestDialog()!!.listView.performItemClick(null, 0, 0)
            }
            Host.waitFor { Host.rows(activity).isNotEmpty() && activity.serverList!!.all { it.traced } }
            show(activity, "source $source loaded and traced")
        }
        System.getProperty("server")?.let { ip ->
            val list = activity.findViewById<ListView>(R.id.lVservers)
            val before = latestDialog()
            list.performItemClick(null, activity.filteredServerList!!.indexOfFirst { it.ipAddress == ip }, 0)
            Host.waitFor { latestDialog() !== before }
            println("server dialog: " + (0 until latestDialog()!!.listView.adapter.count).map { latestDialog()!!.listView.adapter.getItem(it) })
            val items = latestDialog()!!
            if (items.listView.adapter.count == 2 && items.listView.adapter.getItem(1) == activity.getString(R.string.SELECTSERVER)) {
                shadowOf(items).clickOnItem(1)
                Host.waitFor { latestDialog() !== items }
            }
            println("profiles: " + (0 until latestDialog()!!.listView.adapter.count).map { latestDialog()!!.listView.adapter.getItem(it) })
            shadowOf(latestDialog()).clickOnItem(if (latestDialog() === items) 1 else 0)
            val app = shadowOf(RuntimeEnvironment.getApplication())
            println("opened: " + app.nextStartedActivity?.data)
            val service = app.nextStartedService
            if (service != null) {
                // Robolectric only records startService, unlike Android, which would run it, so
                // the service is built and started here.
                Robolectric.buildService(VgvCheckIp::class.java, service).create().startCommand(0, 1)
                System.getProperty("newIp")?.let { StubServers.publicIp = it }
                println("watching the public IP from " + service.getStringExtra("nowGlobalIpString") + " …")
                Host.waitFor(40) { activity.globalIpAddress == StubServers.publicIp && activity.binding.tVstatus.text.startsWith(StubServers.publicIp) }
            }
            show(activity, "after opening a profile of $ip")
        }
        shadowOf(Looper.getMainLooper()).idle()
        Host.screenshot(activity, File("target/screen.png"))
        println("screenshot: target/screen.png")
    }
}
