package jp.co.dorrolia.vpngateviewer

import android.app.Activity
import android.view.View
import android.widget.TextView

/**
 * Hand-written view binding of activity_main: d is the progress view, f the title line and g the
 * status line.
 */
class ActivityMainBinding(activity: Activity) {
    val d: View = activity.findViewById(R.id.pBprogress)
    val f: TextView = activity.findViewById(R.id.tVtitle)
    val g: TextView = activity.findViewById(R.id.tVstatus)
}
