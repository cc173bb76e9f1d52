// Stand-in for the interstitial ad service (ads are not rebuilt here): a plain dialog shows in place
// of a full-screen ad.
package adservice

import android.app.Activity
import android.app.AlertDialog

object InterstitialAd {
    fun show(activity: Activity) {
        AlertDialog.Builder(activity).setTitle("Advertisement").setMessage("Ad stand-in")
            .setPositiveButton(android.R.string.ok, null).show()
    }
}
