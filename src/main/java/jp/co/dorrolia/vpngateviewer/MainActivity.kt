package jp.co.dorrolia.vpngateviewer

import android.content.DialogInterface
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.View
import com.google.android.material.snackbar.Snackbar
import java.io.File
import java.io.IOException
import n1.m_2
import n1.s_2

class MainActivity {
    internal class SortByNameComparator : Comparator<ServerValue> {
        override fun compare(v1: ServerValue, v2: ServerValue): Int {
            // Servers are ordered by the localized country name using String.compareTo. This is
            // case-sensitive code-point order, not a locale collation.
            return v1.countryLocaleNameCopy.compareTo(v2.countryLocaleNameCopy)
        }
    }

    /**
     * Loads the list of mirror sites on a worker thread and hands the result to the main looper
     * for display.
     */
    private class MirrorFetchTask(activity: MainActivity) : Runnable {
        val mirrors = HashMap<String, String>()
        private val handler = MirrorSiteHandler(activity, Looper.getMainLooper())
        override fun run() {
            val response = HttpClient()
                .get(
                    "https://mirror.example/_vpngate_mirror/load.php?hash=",
                    "Monazilla/1.00 (VPN_Gate_Viewer/10.00)", "\r\n", 15
                )
            val statusCode = response.statusCode()
            val body = response.body()
            // Only 2xx responses with a non-empty body are parsed. A 204 or an empty 200 leaves
            // the map empty and takes the not-found path.
            if (statusCode / 100 == 2 && body.isNotEmpty()) {
                try {
                    for (node in (s_2().q(body) as Iterable<m_2>)) {
                        // Only nodes that have both "a" and "b" are kept. A repeated "a" value
                        // overwrites the earlier entry, so the last one wins.
                        if (node.r("a") && node.r("b")) {
                            mirrors[node.q("a").n()] = node.q("b").n()
                        }
                    }
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }
            // This message is sent whether the fetch succeeded, failed or threw, so the UI always
            // gets either the mirror dialog or the fallback.
            handler.sendEmptyMessage(0)
        }

        private inner class MirrorSiteHandler(
            private val activity: MainActivity,
            looper: Looper
        ) : Handler(looper) {
            override fun handleMessage(msg: Message) {
                // The worker fills mirrors before it sends the message, so the map is complete by
                // the time it is read here on the main thread.
                if (!mirrors.isEmpty()) {
                    LoadServerDialog.factory.create(mirrors, activity.searchQuery)
                        .show(activity.supportFragmentManager, "MirrorSiteDialog")
                } else {
                    Snackbar.make(activity.findViewById(android.R.id.content), activity.getString(R.string.MIRRORSITENOTFOUND), -1)
                        .V()
                    activity.callShowSourceDialog()
                }
            }
        }
    }

    /**
     * Deletes the given files on a worker thread and posts progress and completion notices to the
     * main looper. total is only used for display.
     */
    private class CacheDeleteTask(
        private val files: Array<File>,
        activity: MainActivity,
        total: Int
    ) : Runnable {
        private val progressHandler = DeleteProgressHandler(activity, this, total, Looper.getMainLooper())
        private val doneHandler = DeleteDoneHandler(activity, Looper.getMainLooper())
        private var deletedCount = 0
        override fun run() {
            for (file in files) {
                // Only successful deletes are counted and reported. If 2 of 10 files fail,
                // progress ends at "8 / 10" and the done message still follows.
                if (file.delete()) {
                    deletedCount++
                    progressHandler.sendEmptyMessage(0)
                }
            }
            // The done message is posted after all progress messages, so on the main looper it is
            // handled last.
            doneHandler.sendEmptyMessage(0)
        }

        private class DeleteProgressHandler(
            private val activity: MainActivity,
            private val task: CacheDeleteTask,
            private val total: Int,
            looper: Looper
        ) : Handler(looper) {
            override fun handleMessage(msg: Message) {
                Snackbar.make(
                    activity.findViewById(android.R.id.content),
                    activity.getString(R.string.PROCESSING) + "\u2026" + task.deletedCount + " / " + total,
                    -1
                ).V()
            }
        }

        private class DeleteDoneHandler(private val activity: MainActivity, looper: Looper) :
            Handler(looper) {
            override fun handleMessage(msg: Message) {
                Snackbar.make(
                    activity.findViewById(android.R.id.content),
                    activity.getString(R.string.REMOVEDCACHEDOVPNFILES) + "\u2026",
                    -1
                ).V()
            }
        }
    }

    private class ProgressVisibilityHandler(private val activity: MainActivity, looper: Looper) :
        Handler(looper) {
        override fun handleMessage(msg: Message) {
            // The progress view is hidden only if it is currently visible. A view that is already
            // hidden is left alone.
            if (activity.binding.d.visibility == View.VISIBLE) {
                activity.binding.d.visibility = View.GONE
            }
        }
    }

    private class ResetViewHandler(private val activity: MainActivity, looper: Looper) :
        Handler(looper) {
        override fun handleMessage(msg: Message) {
            activity.callShowProgress(0)
            activity.callRefreshListView()
        }
    }

    private class SiteStatusHandler(private val activity: MainActivity, looper: Looper) :
        Handler(looper) {
        override fun handleMessage(msg: Message) {
            activity.binding.g.text =
                activity.globalIpAddress + " - " + activity.selectedFileName
            // The file name is recorded against the host only when both values are non-empty.
            if (activity.hostName != "" && activity.selectedFileName != "") {
                activity.callUpdateSelectedFileName()
                activity.requestParams!![activity.hostName!!] = activity.selectedFileName!!
            }
            // Auto-connect happens only for source type 5 with a query that is known to be empty.
            // A null query does not trigger it.
            if (activity.sourceType == 5 && activity.searchQuery?.isEmpty() == true) {
                activity.callStartConnect()
            }
        }
    }

    private class AreaStatusHandler(private val activity: MainActivity, looper: Looper) :
        Handler(looper) {
        override fun handleMessage(msg: Message) {
            activity.binding.g.text =
                activity.globalIpAddress + " - " + activity.getString(R.string.DETECTINGAREA)
        }
    }

    private class StatusMessageHandler(private val activity: MainActivity, looper: Looper) :
        Handler(looper) {
        override fun handleMessage(msg: Message) {
            val snack: Snackbar
            // A Snackbar duration of -1 is Snackbar.LENGTH_SHORT.
            when (activity.sourceType) {
                1 -> {
                    snack = Snackbar.make(
                        activity.findViewById(android.R.id.content),
                        activity.getString(R.string.LOADINGHTMLSOURCEOFFICIALSITE),
                        -1
                    )
                }

                2 -> {
                    snack = Snackbar.make(
                        activity.findViewById(android.R.id.content),
                        activity.getString(R.string.LOADINGHTMLSOURCECACHESITE),
                        -1
                    )
                }

                3 -> {
                    snack = Snackbar.make(
                        activity.findViewById(android.R.id.content),
                        activity.getString(R.string.LOADINGCSVDATAOFFICIALSITE),
                        -1
                    )
                }

                4 -> {
                    snack = Snackbar.make(
                        activity.findViewById(android.R.id.content),
                        activity.getString(R.string.LOADINGCSVDATACACHESITE),
                        -1
                    )
                }

                5 -> {
                    snack = Snackbar.make(
                        activity.findViewById(android.R.id.content),
                        activity.getString(R.string.LOADINGMIRRIRSITE) + "\n(" + activity.searchQuery + ")",
                        -1
                    )
                }

                else -> {
                    return
                }
            }
            snack.V()
        }
    }

    private class TitleUpdateHandler(private val activity: MainActivity, looper: Looper) :
        Handler(looper) {
        override fun handleMessage(msg: Message) {
            val title = activity.hostName + " (" + activity.hostAddress + ")"
            activity.binding.f.text = title
        }
    }

    private class ServerSelectHandler(
        private val activity: MainActivity,
        private val server: ServerValue,
        looper: Looper
    ) : Handler(looper) {
        override fun handleMessage(msg: Message) {
            // Progress is updated before connecting, so the indicator changes before the connect
            // work starts.
            activity.callShowProgress(2)
            activity.callConnectServer(server, true)
        }
    }

    private class ServerListFetcher(private val ips: String, private val activity: MainActivity) :
        Runnable {
        private val successHandler = RefreshHandler(activity, Looper.getMainLooper())
        private val failHandler = ResetStateHandler(activity, Looper.getMainLooper())
        override fun run() {
            val response = HttpClient().post("ips=$ips")
            val statusCode = response.statusCode()
            val body = response.body()
            if (statusCode / 100 == 2 && body.isNotEmpty()) {
                // The list is rebuilt from the JSON body, starting from the existing serverList,
                // which must be non-null here.
                activity.serverList = VpnGateUtils().updateServersFromJson(
                    activity, body, activity.serverList!!
                )
                // On success the refresh is queued before the reset below. Both go to the main
                // looper, so the list is filtered before the progress state changes.
                successHandler.sendEmptyMessage(0)
            }
            // The progress state is reset whether or not the request succeeded.
            failHandler.sendEmptyMessage(0)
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
            activity.callFilterServers(false, activity.protocolFilter)
        }
    }

    private class ReloadHandler(private val activity: MainActivity, looper: Looper) :
        Handler(looper) {
        override fun handleMessage(msg: Message) {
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
            // The progress state is set first, then either the cached file is opened or the server
            // dialog is shown, depending on cached.
            activity.callShowProgress(2)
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
            // Only the first entry with a matching file name is cleared. Writing it back at index
            // i keeps its position in the list.
            for (s in activity.serverList!!) {
                if (s.openVpnFileName.isNotEmpty() && s.openVpnFileName == fileName) {
                    s.openVpnFileName = ""
                    activity.serverList!![i] = s
                    break
                }
                i++
            }
            i = 0
            // The filtered list is handled on its own, because clearing serverList does not clear
            // matching entries here.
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
            activity.callShowProgress(2)
            Snackbar.make(
                activity.findViewById(android.R.id.content),
                activity.getString(R.string.NOVALIDDATA),
                -1
            ).V()
        }
    }

    private class LoadFileHandler(
        private val activity: MainActivity,
        private val fileName: String,
        looper: Looper
    ) : Handler(looper) {
        override fun handleMessage(msg: Message) {
            activity.callShowProgress(2)
            activity.callShowFileSelection(fileName)
        }
    }

    private class DownloadNoticeHandler(private val activity: MainActivity, looper: Looper) :
        Handler(looper) {
        override fun handleMessage(msg: Message) {
            Snackbar.make(
                activity.findViewById(android.R.id.content),
                activity.getString(R.string.DOWNLOADOVPNFILES),
                -1
            ).V()
        }
    }

    private class ServerDetailDialog {
        private class DialogOptionListener(
            private val fileNames: Array<String>?,
            private val detailDialog: ServerDetailDialog,
            private val ip: String?,
            private val copyFlag: Boolean?,
            private val toggle: Boolean?
        ) : DialogInterface.OnClickListener {
            fun selectFileAt(index: Int) {
                // An index beyond the available files is ignored, so a short list makes the later
                // items do nothing.
                if (fileNames != null && fileNames.size > index) {
                    detailDialog.hostActivity!!.callOpenOvpnFile(fileNames[index])
                }
            }

            // With toggle set, item 1 selects the server and the file items start one position later.
            override fun onClick(dialog: DialogInterface, item: Int) {
                // Example with toggle true: 0 copies the IP, 1 selects the server, 2, 3 and 4 open
                // files 0, 1 and 2. With toggle false: 1, 2, 3 and 4 open files 0 to 3.
                when (item) {
                    0 -> {
                        detailDialog.hostActivity!!.callCopyIp(ip!!, copyFlag!!)
                        // Every item marks an ad as allowed, but only copying the IP shows the
                        // interstitial right away.
                        detailDialog.hostActivity!!.setCanShowAd(true)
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
