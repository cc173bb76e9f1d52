// The host's part of a run under Robolectric, shared by the start and the tests: a network for the
// device, the main looper turned while the app's own workers run, and a reading of the screen.
package stubs

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.io.File

object Host {
    /** Gives the device an active network of this transport (Wi-Fi unless told otherwise). */
    fun network(transport: Int = NetworkCapabilities.TRANSPORT_WIFI) {
        val cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addTransportType(transport)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }

    /** Turns the main looper until done() holds or the time runs out; tells which. */
    fun waitFor(seconds: Int = 20, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return true
            Thread.sleep(20)
        }
        return false
    }

    /** The texts of a view and its children, one line each. */
    fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString().replace("\n", " | "))
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** The list's rows as the adapter draws them, one line a row. */
    fun rows(activity: Activity): List<String> {
        val list = activity.findViewById<ListView>(jp.co.dorrolia.vpngateviewer.R.id.lVservers)
        val adapter = list.adapter ?: return emptyList()
        return (0 until adapter.count).map { texts(adapter.getView(it, null, list)).joinToString("  ") }
    }

    fun screenshot(activity: Activity, file: File) {
        val root = activity.window.decorView
        // Bitmap.createBitmap throws on a zero width or height, which the window has before it is
        // laid out.
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        file.parentFile.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
