/*
 * Shows a list of VPN servers fetched from one of five sources and hands a chosen server's OpenVPN
 * profile, kept in the app's cache folder, to an installed OpenVPN app. A connectivity change or
 * an area broadcast starts the status path: callUpdateConnectionState runs a worker that finds the
 * device's public IP, host and area. Picking a source starts the list path: loadServerList fetches
 * and parses the list, then one ServerListFetcher per chunk of IPs fills in host areas. A list
 * click checks the cache, then either opens the remembered profile or offers a dialog that
 * downloads profiles and lets the user pick one. Workers never touch views; each sends an empty
 * message to a small Handler bound to the main looper, which reads the activity fields the worker
 * set just before sending.
 */
package jp.co.dorrolia.vpngateviewer

import adservice.InterstitialAd
import android.app.AlertDialog
import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.Network
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ListView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.fragment.app.DialogFragment
import com.google.android.material.snackbar.Snackbar
import java.io.File
import java.io.IOException
import com.fasterxml.jackson.databind.ObjectMapper
import jp.co.dorrolia.vpngateviewer.VpnGateUtils.ServerValue

class MainActivity : AppCompatActivity() {
    /**
     * Created in onCreate; the handlers below reach the status text, title text and progress bar
     * through it.
     */
    lateinit var binding: ActivityMainBinding
    private lateinit var listView: ListView
    /**
     * Null until the first list loads; loadServerList replaces it, each ServerListFetcher swaps in
     * an updated copy, and callRefreshListView sorts it in place.
     */
    var serverList: ArrayList<ServerValue>? = null
    /**
     * Always the same list object the current adapter shows, so a click position from the ListView
     * indexes it directly.
     */
    var filteredServerList: ArrayList<ServerValue>? = ArrayList()
    // Areas already found, by host name; lookupAreaName reads it as its preset list
    var knownAreas: HashMap<String, String>? = HashMap()
    // Protocol bits (1 SSL-VPN, 2 L2TP/IPsec, 4 OpenVPN, 8 MS-SSTP); 0 lets every server through
    var protocolFilter = 0
    /**
     * 0 until the source dialog is used; 1 to 5 then pick the branch of loadServerList in the
     * dialog's order, and 5 means a mirror site.
     */
    var sourceType = 0
    /**
     * For source 5, the URL that loadServerList requests; empty means the mirror list must be
     * fetched and offered first.
     */
    var searchQuery: String? = ""
    var globalIpAddress = ""
    /**
     * Key under which SiteStatusHandler records the found area in knownAreas.
     */
    var hostName: String? = ""
    var hostAddress = ""
    // The area found for globalIpAddress
    var globalIpArea: String? = ""
    /**
     * One-shot permission for callShowInterstitial; cleared each time an ad is shown.
     */
    private var adAllowed = false

    /**
     * Takes an IP and area found elsewhere in the app, shows them and hands the area to the
     * matching server.
     */
    private val ipAreaReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // A broadcast without an "ip" extra returns here, before any field or view changes.
            globalIpAddress = intent.getStringExtra("ip") ?: return
            globalIpArea = intent.getStringExtra("ar")
            binding.tVstatus.text = "$globalIpAddress - $globalIpArea"
            callUpdateGlobalIpArea()
        }
    }

    /**
     * ConnectivityManager runs these callbacks off the main thread, so each one posts to the main
     * looper before calling code that touches views.
     */
    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            // Gaining or losing the default network both rerun the connection check.
            ReloadHandler(this@MainActivity, Looper.getMainLooper()).sendEmptyMessage(0)
        }

        override fun onLost(network: Network) {
            ReloadHandler(this@MainActivity, Looper.getMainLooper()).sendEmptyMessage(0)
        }
    }

    /**
     * Registers the receiver and network callback that onDestroy removes, then starts the first
     * connection check.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        binding = ActivityMainBinding(this)
        listView = findViewById(R.id.lVservers)
        // Positions come from the adapter built on filteredServerList, so they index that list,
        // not serverList.
        listView.setOnItemClickListener { _, _, position, _ -> callCheckCachedOvpn(filteredServerList!![position]) }
        val filter = IntentFilter("IpAreaBroadcastReceiverAction")
        // From API 33 the not-exported flag keeps broadcasts from other apps out of this receiver.
        if (Build.VERSION.SDK_INT >= 33) registerReceiver(ipAreaReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        else registerReceiver(ipAreaReceiver, filter)
        getSystemService(ConnectivityManager::class.java).registerDefaultNetworkCallback(networkCallback)
        callUpdateConnectionState()
    }

    override fun onDestroy() {
        // Undoes both registrations from onCreate so neither keeps a reference to a destroyed
        // activity.
        unregisterReceiver(ipAreaReceiver)
        getSystemService(ConnectivityManager::class.java).unregisterNetworkCallback(networkCallback)
        super.onDestroy()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.main, menu)
        return true
    }

    /**
     * Both handled items return true; any other item is passed to the superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.menuSelectSource -> callShowSourceDialog()
            R.id.menuDeleteCache -> callConfirmDeleteCache()
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    /**
     * When there is no connection only the label is set; otherwise the progress bar is shown and
     * the IP worker runs.
     */
    fun callUpdateConnectionState() {
        val type = HttpClient().getConnectionType(this)
        binding.tVtitle.text = type.label
        if (type == HttpClient.ConnectionType.OFF) return
        callShowProgress(0)
        Thread { loadOwnIpArea() }.start()
    }

    // Worker: own public IP, its host, then its area
    private fun loadOwnIpArea() {
        // Handlers made with this looper run their messages on the main thread, where views may be
        // changed.
        val looper = Looper.getMainLooper()
        try {
            val client = HttpClient()
            var ip = ""
            // Tries each URL in order; an IOException counts as an empty answer, so the next URL
            // is tried, and all failing leave ip empty.
            for (url in VpnGateUtils().ipCheckUrls) {
                ip = try { client.fetchPublicIp(url) } catch (e: IOException) { "" }
                if (ip.isNotEmpty()) break
            }
            val info = client.fetchGlobalIpInfo("https://lookup.example/_vpngate_hostarea/gethostname.php?rawip=$ip", 15)
            // When no check URL answered, the address reported by the lookup is used instead.
            globalIpAddress = ip.ifEmpty { info.ipAddress }
            hostName = info.hostName
            hostAddress = info.ipAddress
            // The title and a "detecting area" status are posted before the slow area lookup, so
            // the user sees the IP first.
            TitleUpdateHandler(this, looper).sendEmptyMessage(0)
            AreaStatusHandler(this, looper).sendEmptyMessage(0)
            // Uses serverList and knownAreas as the data already known for the lookup; with no
            // list loaded yet an empty one is passed.
            globalIpArea = client.lookupAreaName(this, 15, serverList ?: ArrayList(), knownAreas, globalIpAddress)
            SiteStatusHandler(this, looper).sendEmptyMessage(0)
        } catch (e: IOException) {
            e.printStackTrace()
        }
        // Runs after the catch as well, so the progress bar is hidden even when a lookup throws.
        ProgressVisibilityHandler(this, looper).sendEmptyMessage(0)
    }

    // Gives the area found for the own IP to the server that has that IP, and redraws the list
    fun callUpdateGlobalIpArea() {
        // Only the first server with the device's IP gets the area, and a null area is passed as
        // an empty string.
        serverList?.find { it.ipAddress == globalIpAddress }?.setRadikoArea(globalIpArea ?: "")
        // Redraws without scrolling, keeping the user's place in the list.
        callFilterServers(false, protocolFilter)
    }

    fun callShowProgress(mode: Int) {
        // Mode 2 hides the bar; 0 or any other value shows it.
        binding.pBprogress.visibility = if (mode == 2) View.GONE else View.VISIBLE
    }

    fun callShowSourceDialog() {
        // Order matters: index 0 here becomes sourceType 1, matching the branches of
        // loadServerList.
        val sources = intArrayOf(
            R.string.LOADINGHTMLSOURCEOFFICIALSITE, R.string.LOADINGHTMLSOURCECACHESITE,
            R.string.LOADINGCSVDATAOFFICIALSITE, R.string.LOADINGCSVDATACACHESITE, R.string.LOADINGMIRRIRSITE
        ).map { getString(it) }.toTypedArray()
        AlertDialog.Builder(this).setTitle(R.string.SELECTSOURCE).setItems(sources) { _, which ->
            sourceType = which + 1
            // Clearing the query makes a mirror choice fetch the mirror list before loading any
            // servers.
            searchQuery = ""
            callStartConnect()
        }.show()
    }

    fun callStartConnect() {
        // Mirror source with no URL yet: fetch and offer the mirror sites instead of loading a
        // list.
        if (sourceType == 5 && searchQuery.isNullOrEmpty()) {
            Thread(MirrorFetchTask(this)).start()
            return
        }
        callShowProgress(0)
        Thread { loadServerList() }.start()
    }

    // Worker: the list from the chosen source, then one host and area trace per chunk of IPs
    private fun loadServerList() {
        val looper = Looper.getMainLooper()
        // Shows which source is being loaded before the request starts.
        StatusMessageHandler(this, looper).sendEmptyMessage(0)
        val client = HttpClient()
        val parser = VpnGateParser()
        val browser = VpnGateUtils().randomUserAgent()
        val viewer = "Monazilla/1.00 (VPN_Gate_Viewer/10.00)"
        var list = ArrayList<ServerValue>()
        try {
            // Sources 1 and 5 are HTML pages, 2 is JSON, 3 and 4 are CSV; the third request
            // argument is the line separator each body uses.
            list = when (sourceType) {
                1 -> parser.parseHtml(client.request("https://www.vpngate.net/en/", browser, "\n", 15).value, "en")
                2 -> parser.parseJson(ObjectMapper().readTree(client.request("https://server.example/_vpngate_html/loadhtml.php", viewer, "", 15).value))
                3 -> parser.parseCsv(client.request("https://www.vpngate.net/api/iphone/", browser, "\r\n", 15).value, this, false)
                4 -> parser.parseCsv(client.request("https://server.example/_vpngate_csv/loadcsv.php", viewer, "\r\n", 15).value, this, false)
                5 -> parser.parseHtml(client.request(searchQuery!!, browser, "\n", 15).value, "en")
                else -> ArrayList<ServerValue>()
            }
        } catch (e: IOException) {
            e.printStackTrace()
        }
        if (list.isEmpty()) {
            NoValidDataHandler(this, looper).sendEmptyMessage(0)
            return
        }
        // The chunks are read before the list is handed to the main thread, which sorts it
        val chunks = VpnGateUtils().buildNameChunks(list, "jp")
        // Assigned before ResetViewHandler is posted, so the handler sorts and shows this list.
        serverList = list
        // Shows the progress bar again; the first ServerListFetcher to finish hides it through
        // ResetStateHandler.
        ResetViewHandler(this, looper).sendEmptyMessage(0)
        // One thread per chunk, so chunks finish in any order and each refreshes the list on its
        // own.
        for (ips in chunks) {
            Thread(ServerListFetcher(ips, this)).start()
        }
    }

    fun callRefreshListView() {
        // Sorts by country name in place, then redraws and scrolls back to the top.
        serverList?.sortWith(SortByNameComparator())
        callFilterServers(true, protocolFilter)
    }

    /**
     * A server is kept when any of its protocol bits is in filter. Example: filter 4, a server
     * with filter5 and filter7 gives 1 or 4 = 5, and 5 and 4 = 4, so it stays; a server with only
     * filter6 gives 2 and 4 = 0 and is dropped.
     */
    fun callFilterServers(toTop: Boolean, filter: Int) {
        val list = ArrayList<ServerValue>()
        serverList?.filterTo(list) {
            val protocols = (if (it.filter5) 1 else 0) or (if (it.filter6) 2 else 0) or
                    (if (it.filter7) 4 else 0) or (if (it.filter8) 8 else 0)
            // Kotlin binds the infix and tighter than !=, so this reads (protocols and filter) !=
            // 0.
            filter == 0 || protocols and filter != 0
        }
        filteredServerList = list
        // A new adapter is built every time, and filteredServerList is swapped in at the same
        // step, so clicks and rows stay in step.
        listView.adapter = ServerListAdapter(this, list, globalIpAddress)
        if (toTop) listView.setSelection(0)
    }

    // Worker: opens the profile chosen before when its file is still cached, else shows the dialog
    private fun callCheckCachedOvpn(server: ServerValue) {
        Thread {
            val fileName = server.openVpnFileName
            // The file check runs on this worker rather than the main thread.
            val cached = fileName.isNotEmpty() && File(cacheDir, fileName).exists()
            // A remembered profile whose file is gone, for example after the cache was emptied, is
            // forgotten before the dialog opens.
            if (fileName.isNotEmpty() && !cached) {
                ClearSelectionHandler(this, fileName, Looper.getMainLooper()).sendEmptyMessage(0)
            }
            // Both messages come from this one thread to one looper, so the clearing runs before
            // the dialog is shown.
            ShowServerHandler(this, cached, server, Looper.getMainLooper()).sendEmptyMessage(0)
        }.start()
    }

    fun callOpenCachedOvpn(server: ServerValue) {
        callOpenOvpnFile(server.openVpnFileName)
    }

    /**
     * The dialog receives its data as arguments rather than from fields.
     */
    fun callShowServerDialog(server: ServerValue) {
        val dialog = ServerDetailDialog()
        dialog.arguments = Bundle().apply {
            putString("ip", server.ipAddress)
            // At most four names, because the dialog's click handler maps no item past index 4.
            putStringArray("files", cachedOvpnFiles(server.ipAddress).take(4).map { it.fileName }.toTypedArray())
        }
        dialog.show(supportFragmentManager, "ServerDetailDialog")
    }

    fun callCopyIp(ip: String, copyFlag: Boolean) {
        (getSystemService(CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(ClipData.newPlainText("IP", ip))
        // The IP is copied in every case; only the notice depends on copyFlag.
        if (copyFlag) Snackbar.make(findViewById(android.R.id.content), ip, Snackbar.LENGTH_SHORT).show()
    }

    fun setCanShowAd(canShowAd: Boolean) {
        adAllowed = canShowAd
    }

    /**
     * Each setCanShowAd(true) allows at most one interstitial, since the flag is cleared before
     * showing.
     */
    fun callShowInterstitial() {
        if (adAllowed) {
            adAllowed = false
            InterstitialAd.show(this)
        }
    }

    fun callSelectServer(ip: String) {
        // An IP not in serverList does nothing.
        val server = serverList?.find { it.ipAddress == ip } ?: return
        ServerSelectHandler(this, server, Looper.getMainLooper()).sendEmptyMessage(0)
    }

    // Worker: downloads the server's profiles into the cache folder, then offers them
    fun callConnectServer(server: ServerValue, download: Boolean) {
        Thread {
            val looper = Looper.getMainLooper()
            if (download) {
                // Download failures are only printed; the file selection below still runs and
                // lists whatever the cache holds.
                DownloadNoticeHandler(this, looper).sendEmptyMessage(0)
                try {
                    downloadOvpnFiles(server)
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }
            // Runs after any download so the selection sees the new files.
            LoadFileHandler(this, server.ipAddress, looper).sendEmptyMessage(0)
        }.start()
    }

    private fun downloadOvpnFiles(server: ServerValue) {
        val client = HttpClient()
        val link = server.openVpnLink
        // An https link is a page listing profile links, and each one found is saved into the
        // cache under its own file name; any other non-empty link is downloaded directly, and an
        // empty link downloads nothing.
        if (link.startsWith("https://")) {
            val browser = VpnGateUtils().randomUserAgent()
            val page = client.request(link, browser, "\n", 15).value
            val parser = VpnGateParser()
            for (url in parser.parseConfigLinks(page)) {
                parser.writeCacheFile(this, url.dlFileName, client.request(url.dlUrl, browser, "\n", 15).value)
            }
        } else if (link.isNotEmpty()) {
            client.downloadOvpn(this, link)
        }
    }

    // Every profile of the server with this IP starts so: "1_2_3_4_tcp.ovpn", "1_2_3_4_csv.ovpn", …
    private fun ovpnPrefix(ip: String) = ip.replace(".", "_") + "_"

    private fun cachedOvpnFiles(ip: String): List<VpnGateUtils.SelectedOvpnFile> {
        val prefix = ovpnPrefix(ip)
        return (cacheDir.list() ?: arrayOf()).filter { it.startsWith(prefix) && it.endsWith(".ovpn") }.sorted()
            .map { VpnGateUtils.SelectedOvpnFile(it, ip + " (" + it.removePrefix(prefix).removeSuffix(".ovpn") + ")") }
    }

    fun callShowFileSelection(ip: String) {
        val files = cachedOvpnFiles(ip)
        // With no cached profile a notice is shown and no dialog opens.
        if (files.isEmpty()) {
            Snackbar.make(findViewById(android.R.id.content), getString(R.string.NOVALIDDATA), Snackbar.LENGTH_SHORT).show()
            return
        }
        AlertDialog.Builder(this).setItems(files.map { it.displayName }.toTypedArray()) { _, which ->
            callOpenOvpnFile(files[which].fileName)
        }.show()
    }

    // Hands the profile to the OpenVPN app, remembers it for its server and starts watching the IP
    fun callOpenOvpnFile(fileName: String) {
        // The authority must match the FileProvider the app declares, or getUriForFile throws.
        val uri = FileProvider.getUriForFile(this, "jp.co.dorrolia.vpngateviewer.fileprovider", File(cacheDir, fileName))
        // The read grant lets the receiving app open the content URI of a file in this app's
        // private cache.
        val intent = Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/x-openvpn-profile")
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // When the check is false, startActivity is never tried; a failed start is treated the
        // same as no app.
        val opened = VpnGateUtils().hasOpenVpnInstalled(this) &&
                try { startActivity(intent); true } catch (e: ActivityNotFoundException) { false }
        if (!opened) {
            Snackbar.make(findViewById(android.R.id.content), getString(R.string.NOOPENVPNAPP), Snackbar.LENGTH_SHORT).show()
            return
        }
        // Remembers the file on the first server whose IP prefix matches, so its next list click
        // opens this file directly.
        serverList?.find { fileName.startsWith(ovpnPrefix(it.ipAddress)) }?.openVpnFileName = fileName
        startService(Intent(this, VgvCheckIp::class.java).putExtra("nowGlobalIpString", globalIpAddress))
    }

    private fun callConfirmDeleteCache() {
        // The dialog reports the file count and total bytes before anything is deleted.
        val info = VpnGateUtils().getFolderInfo(cacheDir)
        AlertDialog.Builder(this).setTitle(R.string.DELETECACHE)
            .setMessage(info.fileNumber.toString() + " / " + info.fileSize + " bytes")
            .setPositiveButton(android.R.string.ok) { _, _ ->
                Thread(CacheDeleteTask(cacheDir.listFiles() ?: arrayOf(), this, info.fileNumber.toInt())).start()
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    internal class SortByNameComparator : Comparator<ServerValue> {
        /**
         * Plain String compareTo, so the order is case-sensitive and follows character codes.
         */
        override fun compare(v1: ServerValue, v2: ServerValue): Int {
            return v1.countryLocaleName.compareTo(v2.countryLocaleName)
        }
    }

    /**
     * Fetches the mirror sites and either offers them in a dialog or returns to the source dialog.
     */
    private class MirrorFetchTask(activity: MainActivity) : Runnable {
        /**
         * Filled on the worker and read by MirrorSiteHandler on the main thread after the message
         * is sent.
         */
        val mirrors = HashMap<String, String>()
        private val handler = MirrorSiteHandler(activity, Looper.getMainLooper())
        override fun run() {
            val response = HttpClient()
                .request(
                    "https://mirror.example/_vpngate_mirror/load.php?hash=",
                    "Monazilla/1.00 (VPN_Gate_Viewer/10.00)", "\r\n", 15
                )
            val statusCode = response.statusCode
            val body = response.value
            // Only a 2xx status with a non-empty body is parsed; anything else leaves the map
            // empty.
            if (statusCode / 100 == 2 && body.isNotEmpty()) {
                try {
                    // Jackson's parse errors are IOExceptions, so a malformed body is printed and
                    // whatever was read so far is kept.
                    for (node in ObjectMapper().readTree(body)) {
                        if (node.has("a") && node.has("b")) {
                            // Each element needs both fields; element "a" is the key and "b" the
                            // value, and a repeated key keeps the last value.
                            mirrors[node.get("a").asText()] = node.get("b").asText()
                        }
                    }
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }
            // Sent in every case, so the user always gets the dialog or the not-found notice.
            handler.sendEmptyMessage(0)
        }

        /**
         * Inner so it can read the task's mirrors map.
         */
        private inner class MirrorSiteHandler(
            private val activity: MainActivity,
            looper: Looper
        ) : Handler(looper) {
            override fun handleMessage(msg: Message) {
                if (!mirrors.isEmpty()) {
                    LoadServerDialog.factory.create(mirrors, activity.searchQuery)
                        .show(activity.supportFragmentManager, "MirrorSiteDialog")
                } else {
                    Snackbar.make(activity.findViewById(android.R.id.content), activity.getString(R.string.MIRRORSITENOTFOUND), Snackbar.LENGTH_SHORT)
                        .show()
                    // With no mirrors found the user is sent back to choose another source.
                    activity.callShowSourceDialog()
                }
            }
        }
    }

    private class CacheDeleteTask(
        private val files: Array<File>,
        activity: MainActivity,
        total: Int
    ) : Runnable {
        private val progressHandler = DeleteProgressHandler(activity, this, total, Looper.getMainLooper())
        private val doneHandler = DeleteDoneHandler(activity, Looper.getMainLooper())
        /**
         * Volatile because the worker writes it while DeleteProgressHandler reads it on the main
         * thread.
         */
        @Volatile private var deletedCount = 0
        override fun run() {
            for (file in files) {
                // A file that fails to delete is skipped and not counted, so the shown count can
                // end below the total.
                if (file.delete()) {
                    deletedCount++
                    progressHandler.sendEmptyMessage(0)
                }
            }
            // Sent after the loop finishes, whatever the number deleted.
            doneHandler.sendEmptyMessage(0)
        }

        private class DeleteProgressHandler(
            private val activity: MainActivity,
            private val task: CacheDeleteTask,
            private val total: Int,
            looper: Looper
        ) : Handler(looper) {
            /**
             * Reads the count when the message is handled, which can be later than when it was
             * sent, so one number may show more than once.
             */
            override fun handleMessage(msg: Message) {
                Snackbar.make(
                    activity.findViewById(android.R.id.content),
                    activity.getString(R.string.PROCESSING) + "\u2026" + task.deletedCount + " / " + total,
                    Snackbar.LENGTH_SHORT
                ).show()
            }
        }

        private class DeleteDoneHandler(private val activity: MainActivity, looper: Looper) :
            Handler(looper) {
            override fun handleMessage(msg: Message) {
                Snackbar.make(
                    activity.findViewById(android.R.id.content),
                    activity.getString(R.string.REMOVEDCACHEDOVPNFILES) + "\u2026",
                    Snackbar.LENGTH_SHORT
                ).show()
            }
        }
    }

    private class ProgressVisibilityHandler(private val activity: MainActivity, looper: Looper) :
        Handler(looper) {
        override fun handleMessage(msg: Message) {
            // Hides the bar only when it is visible; other states are left alone.
            if (activity.binding.pBprogress.visibility == View.VISIBLE) {
                activity.binding.pBprogress.visibility = View.GONE
            }
        }
    }

    private class ResetViewHandler(private val activity: MainActivity, looper: Looper) :
        Handler(looper) {
        override fun handleMessage(msg: Message) {
            // Shows progress while the chunk fetchers run, then sorts and redraws from the top.
            activity.callShowProgress(0)
            activity.callRefreshListView()
        }
    }

    private class SiteStatusHandler(private val activity: MainActivity, looper: Looper) :
        Handler(looper) {
        override fun handleMessage(msg: Message) {
            activity.binding.tVstatus.text =
                activity.globalIpAddress + " - " + activity.globalIpArea
            // The area is recorded against the host only when both values are non-empty.
            if (activity.hostName != "" && activity.globalIpArea != "") {
                activity.callUpdateGlobalIpArea()
                // Stored so a later lookup gets this area from the known list for the same host.
                activity.knownAreas!![activity.hostName!!] = activity.globalIpArea!!
            }
            // With the mirror source chosen but no URL yet, a finished IP check goes on to fetch
            // the mirror list.
            if (activity.sourceType == 5 && activity.searchQuery?.isEmpty() == true) {
                activity.callStartConnect()
            }
        }
    }

    private class AreaStatusHandler(private val activity: MainActivity, looper: Looper) :
        Handler(looper) {
        override fun handleMessage(msg: Message) {
            // Placeholder shown while the area lookup on the worker is still running.
            activity.binding.tVstatus.text =
                activity.globalIpAddress + " - " + activity.getString(R.string.DETECTINGAREA)
        }
    }

    private class StatusMessageHandler(private val activity: MainActivity, looper: Looper) :
        Handler(looper) {
        override fun handleMessage(msg: Message) {
            val snack: Snackbar
            // sourceType 0, before any source is chosen, shows no message.
            when (activity.sourceType) {
                1 -> {
                    snack = Snackbar.make(
                        activity.findViewById(android.R.id.content),
                        activity.getString(R.string.LOADINGHTMLSOURCEOFFICIALSITE),
                        Snackbar.LENGTH_SHORT
                    )
                }

                2 -> {
                    snack = Snackbar.make(
                        activity.findViewById(android.R.id.content),
                        activity.getString(R.string.LOADINGHTMLSOURCECACHESITE),
                        Snackbar.LENGTH_SHORT
                    )
                }

                3 -> {
                    snack = Snackbar.make(
                        activity.findViewById(android.R.id.content),
                        activity.getString(R.string.LOADINGCSVDATAOFFICIALSITE),
                        Snackbar.LENGTH_SHORT
                    )
                }

                4 -> {
                    snack = Snackbar.make(
                        activity.findViewById(android.R.id.content),
                        activity.getString(R.string.LOADINGCSVDATACACHESITE),
                        Snackbar.LENGTH_SHORT
                    )
                }

                5 -> {
                    snack = Snackbar.make(
                        activity.findViewById(android.R.id.content),
                        activity.getString(R.string.LOADINGMIRRIRSITE) + "\n(" + activity.searchQuery + ")",
                        Snackbar.LENGTH_SHORT
                    )
                }

                else -> {
                    return
                }
            }
            snack.show()
        }
    }

    private class TitleUpdateHandler(private val activity: MainActivity, looper: Looper) :
        Handler(looper) {
        override fun handleMessage(msg: Message) {
            // Replaces the connection-type label set by callUpdateConnectionState.
            val title = activity.hostName + " (" + activity.hostAddress + ")"
            activity.binding.tVtitle.text = title
        }
    }

    private class ServerSelectHandler(
        private val activity: MainActivity,
        private val server: ServerValue,
        looper: Looper
    ) : Handler(looper) {
        override fun handleMessage(msg: Message) {
            // Hides the progress bar, then downloads the profiles before offering them.
            activity.callShowProgress(2)
            activity.callConnectServer(server, true)
        }
    }

    private class ServerListFetcher(private val ips: String, private val activity: MainActivity) :
        Runnable {
        /**
         * The handlers are created on the worker thread but bound to the main looper, so their
         * messages run on the main thread.
         */
        private val successHandler = RefreshHandler(activity, Looper.getMainLooper())
        private val resetHandler = ResetStateHandler(activity, Looper.getMainLooper())
        override fun run() {
            // Sends this chunk of IPs as a form body to get their hosts and areas.
            val response = HttpClient().postHostArea("ips=$ips")
            val statusCode = response.statusCode
            val body = response.value
            if (statusCode / 100 == 2 && body.isNotEmpty()) {
                // The updated list replaces serverList; the refresh below redraws with the new
                // areas.
                activity.serverList = VpnGateUtils().updateServersFromJson(
                    activity, body, activity.serverList!!
                )
                successHandler.sendEmptyMessage(0)
            }
            // The progress state is reset whether or not the request succeeded.
            resetHandler.sendEmptyMessage(0)
        }
    }

    private class ResetStateHandler(private val activity: MainActivity, looper: Looper) :
        Handler(looper) {
        override fun handleMessage(msg: Message) {
            activity.callShowProgress(2)
        }
    }

    private class RefreshHandler(private val activity: MainActivity, looper: Looper) :
        Handler(looper) {
        override fun handleMessage(msg: Message) {
            // Keeps the scroll position, since the list order has not changed.
            activity.callFilterServers(false, activity.protocolFilter)
        }
    }

    private class ReloadHandler(private val activity: MainActivity, looper: Looper) :
        Handler(looper) {
        override fun handleMessage(msg: Message) {
            // Runs the check on the main thread because it writes to views.
            activity.callUpdateConnectionState()
        }
    }

    private class ShowServerHandler(
        private val activity: MainActivity,
        private val cached: Boolean,
        private val server: ServerValue,
        looper: Looper
    ) : Handler(looper) {
        override fun handleMessage(msg: Message) {
            activity.callShowProgress(2)
            // A cached profile opens directly; otherwise the detail dialog offers copy, download
            // or cached files.
            if (cached) activity.callOpenCachedOvpn(server)
            else activity.callShowServerDialog(server)
        }
    }

    private class ClearSelectionHandler(
        private val activity: MainActivity,
        private val fileName: String,
        looper: Looper
    ) : Handler(looper) {
        override fun handleMessage(msg: Message) {
            var i = 0
            // Only the first server holding this file name in each list is cleared; the index
            // write puts the same object back in place.
            for (s in activity.serverList!!) {
                if (s.openVpnFileName.isNotEmpty() && s.openVpnFileName == fileName) {
                    s.openVpnFileName = ""
                    activity.serverList!![i] = s
                    break
                }
                i++
            }
            i = 0
            for (s in activity.filteredServerList!!) {
                if (s.openVpnFileName.isNotEmpty() && s.openVpnFileName == fileName) {
                    s.openVpnFileName = ""
                    activity.filteredServerList!![i] = s
                    break
                }
                i++
            }
        }
    }

    private class NoValidDataHandler(private val activity: MainActivity, looper: Looper) :
        Handler(looper) {
        override fun handleMessage(msg: Message) {
            // Hides progress and reports that the chosen source gave no servers.
            activity.callShowProgress(2)
            Snackbar.make(
                activity.findViewById(android.R.id.content),
                activity.getString(R.string.NOVALIDDATA),
                Snackbar.LENGTH_SHORT
            ).show()
        }
    }

    private class LoadFileHandler(
        private val activity: MainActivity,
        private val ip: String,
        looper: Looper
    ) : Handler(looper) {
        override fun handleMessage(msg: Message) {
            activity.callShowProgress(2)
            // Lists the cached profiles for the IP, or shows a notice when there are none.
            activity.callShowFileSelection(ip)
        }
    }

    private class DownloadNoticeHandler(private val activity: MainActivity, looper: Looper) :
        Handler(looper) {
        override fun handleMessage(msg: Message) {
            Snackbar.make(
                activity.findViewById(android.R.id.content),
                activity.getString(R.string.DOWNLOADOVPNFILES),
                Snackbar.LENGTH_SHORT
            ).show()
        }
    }

    /**
     * hostActivity is null while the fragment is detached, and every click handler dereferences
     * it.
     */
    class ServerDetailDialog : DialogFragment() {
        val hostActivity: MainActivity?
            get() = activity as MainActivity?

        // Items: Copy IP, Select server while no profile is cached, then up to four cached profiles
        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            val ip = requireArguments().getString("ip")
            val files = requireArguments().getStringArray("files")!!
            // Toggle is true when no profile is cached; then a select item stands in for the file
            // items.
            val toggle = files.isEmpty()
            val items = arrayListOf(getString(R.string.COPYIP))
            if (toggle) items.add(getString(R.string.SELECTSERVER))
            items.addAll(files)
            return AlertDialog.Builder(activity).setTitle(ip)
                .setItems(items.toTypedArray(), DialogOptionListener(files, this, ip, true, toggle)).create()
        }

        private class DialogOptionListener(
            private val fileNames: Array<String>?,
            private val detailDialog: ServerDetailDialog,
            private val ip: String?,
            private val copyFlag: Boolean?,
            private val toggle: Boolean?
        ) : DialogInterface.OnClickListener {
            /**
             * Indexes past the end of the file names do nothing, so items without a file are
             * ignored.
             */
            fun selectFileAt(index: Int) {
                if (fileNames != null && fileNames.size > index) {
                    detailDialog.hostActivity!!.callOpenOvpnFile(fileNames[index])
                }
            }

            // With toggle set, item 1 selects the server and the file items start one position later.
            override fun onClick(dialog: DialogInterface, item: Int) {
                // Example with four files and no toggle: items are Copy, a, b, c, d, so item 3
                // opens file c. With toggle the items are Copy and Select, and items 2 to 4 find
                // no file.
                when (item) {
                    0 -> {
                        detailDialog.hostActivity!!.callCopyIp(ip!!, copyFlag!!)
                        detailDialog.hostActivity!!.setCanShowAd(true)
                        // Item 0 is the only click in this file that shows the ad at once; the
                        // others only set the flag.
                        detailDialog.hostActivity!!.callShowInterstitial()
                    }

                    1 -> {
                        detailDialog.hostActivity!!.setCanShowAd(true)
                        if (toggle!!) {
                            detailDialog.hostActivity!!.callSelectServer(ip!!)
                        } else selectFileAt(0)
                    }

                    2 -> {
                        detailDialog.hostActivity!!.setCanShowAd(true)
                        selectFileAt(if (toggle == true) 0 else 1)
                    }

                    3 -> {
                        detailDialog.hostActivity!!.setCanShowAd(true)
                        selectFileAt(if (toggle == true) 1 else 2)
                    }

                    4 -> {
                        detailDialog.hostActivity!!.setCanShowAd(true)
                        selectFileAt(if (toggle == true) 2 else 3)
                    }
                }
            }
        }
    }
}
