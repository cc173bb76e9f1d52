/*
 * Builds a single-choice list of mirror names from the arguments that create packs. On a choice it
 * dismisses itself, hands the chosen URL to the hosting MainActivity and starts its load.
 */
package jp.co.dorrolia.vpngateviewer

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import androidx.fragment.app.DialogFragment

/**
 * Lists the mirror sites by name, the one in use checked; choosing one loads its list page.
 */
class LoadServerDialog : DialogFragment() {
    companion object factory {
        fun create(mirrors: Map<String, String>, query: String?): LoadServerDialog {
            val dialog = LoadServerDialog()
            dialog.arguments = Bundle().apply {
                // Keys and values of one map iterate in the same order, so names[i] and urls[i]
                // stay a pair.
                putStringArray("names", mirrors.keys.toTypedArray())
                putStringArray("urls", mirrors.values.toTypedArray())
                putString("query", query)
            }
            return dialog
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val names = requireArguments().getStringArray("names")!!
        val urls = requireArguments().getStringArray("urls")!!
        // indexOf yields -1 for a null or unlisted query, and -1 checks no item.
        return AlertDialog.Builder(activity)
            .setSingleChoiceItems(names, urls.indexOf(requireArguments().getString("query"))) { dialog, which ->
                dialog.dismiss()
                val host = activity as MainActivity
                host.searchQuery = urls[which]
                host.callStartConnect()
            }.create()
    }
}
