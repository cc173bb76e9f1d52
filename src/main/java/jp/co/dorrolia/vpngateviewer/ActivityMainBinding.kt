package jp.co.dorrolia.vpngateviewer

import android.app.Activity
import android.view.View
import android.widget.TextView

/**
 * Hand-written view binding of activity_main, its fields named after the view ids as a generated
 * binding names them.
 */
class ActivityMainBinding(activity: Activity) {
    /**
     * Create only after setContentView: a view not found gives null, which this non-null field
     * rejects at once.
     */
    val pBprogress: View = activity.findViewById(R.id.pBprogress)
    val tVtitle: TextView = activity.findViewById(R.id.tVtitle)
    val tVstatus: TextView = activity.findViewById(R.id.tVstatus)
}
