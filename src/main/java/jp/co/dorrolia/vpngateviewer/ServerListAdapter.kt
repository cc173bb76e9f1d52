/*
 * Binds each ServerValue in retList to a serverlistcell row for a list view. getView reuses a
 * recycled row when it is given one, then fills in the flag, access count, country and area, IP,
 * host with its protocol list, and the four status values. The row whose ipAddress equals
 * nowGlobalIpString gets a green tint. Other rows alternate between two faint shades by position.
 * Both the list reference and the current IP are fixed at construction, so a different IP needs a
 * new adapter.
 */
package jp.co.dorrolia.vpngateviewer

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import jp.co.dorrolia.vpngateviewer.VpnGateUtils.ServerValue

class ServerListAdapter(
    private val context: Context,
    private val retList: ArrayList<ServerValue>,   // リスト配列
    private val nowGlobalIpString: String          // 接続中のIP
) : BaseAdapter() {

    /**
     * Fetched once from the constructor context and reused for every row that has to be inflated.
     */
    private val inflater: LayoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater


    // リストに表示する件数を返します
    override fun getCount(): Int {
        return retList.size
    }

    // idxで指定されたリスト位置のデータを返します
    override fun getItem(idx: Int): Any {
        return retList[idx]
    }

    // idxで指定されたリスト位置のデータのIDを返します
    override fun getItemId(idx: Int): Long {
        // The position doubles as the ID, so an ID follows the slot, not the server, if retList is
        // reordered.
        return idx.toLong()
    }

    // idxで指定されたリスト位置のビューを返します
    override fun getView(idx: Int, cnvView: View?, parent: ViewGroup?): View {
        // 表示するビュー
        var view: View? = cnvView

        // --------------------------------------------------
        // コンバートビューがnullの場合は、ビューを新たに作成します
        // --------------------------------------------------
        if (cnvView == null) {
            // serverlistcellレイアウトから、ビューを生成
            view = inflater.inflate(R.layout.serverlistcell, parent, false)
        } // --------------------------------------------------


        // データ位置の取得
        val data = retList[idx]

        val allCountryName = data.countryName
        val allCountryShortname = data.countryShortName
        val allCountryLocaleName = data.countryLocaleName
        val allIpAddress =  data.ipAddress
        val allOpenGwHostName = data.openGwHostName
        val allRealIspHostName =  data.realIspHostName
        val allLogUsersCnt = data.allUsers
        val allNetworkSpeed = data.networkSpeed
        val allPingValue = data.pingValue
        val allScoreValue = data.scoreValue
        val allRadikoArea = data.radikoArea
        val allAccessCntNum = data.accessCntNum

        // --------------------------------------------------
        // 背景色を接続状況で切り替えます
        // --------------------------------------------------
        if(allIpAddress == nowGlobalIpString) {
            // 接続中HOST
            view?.setBackgroundColor( Color.argb(50, 68, 240, 128) )
        } else {
            // The background is set on every call, recycled rows included, so a row reused from
            // the connected server does not keep the green tint.
            if(idx % 2 == 0) {
                view?.setBackgroundColor( Color.argb(25, 255, 255, 255) )
            } else {
                view?.setBackgroundColor( Color.argb(25, 217, 217, 217) )
            }
        } // --------------------------------------------------

        // --------------------------------------------------
        // Flagをセット
        // --------------------------------------------------
        val idFlagImage = context.resources.getIdentifier("_" + allCountryShortname, "drawable", context.packageName)
        // The flag is looked up by name: a short name of jp looks for a drawable named _jp, and
        // getIdentifier returns 0 when none exists.
        val ivCountryFlag = view!!.findViewById<ImageView>(R.id.imgCountryflag)
        if (idFlagImage > 0) {
            ivCountryFlag.setImageResource(idFlagImage)
        } else {
            // The _xx drawable covers any short name without its own flag, including an empty one.
            ivCountryFlag.setImageDrawable(ResourcesCompat.getDrawable(context.resources, R.drawable._xx, null))
        } // --------------------------------------------------

        // --------------------------------------------------
        // 接続状況を表示
        // --------------------------------------------------
        val vintAccessCnt = if(allAccessCntNum.isNotEmpty()) {allAccessCntNum.toInt() - 1} else {0}
        // accessCntNum is reduced by one before display; toInt throws on a non-numeric, non-empty
        // value.
        var vstrConnectStatus = ""

        // "5" gives 4, shown as the one-symbol prefix followed by 4; "101" gives 100, shown as the
        // two-symbol string with no count; "1" or an empty field gives 0 and leaves the text
        // empty.
        if(vintAccessCnt > 0) {
            vstrConnectStatus = if(vintAccessCnt >= 100) {"\uD83C\uDFC6\uD83C\uDFC6"} else {"\uD83D\uDCE1" + vintAccessCnt}
        } // --------------------------------------------------
        // The text is set even when empty, which clears a count left on a recycled row.
        view!!.findViewById<TextView>(R.id.tVconnectStatus).text = vstrConnectStatus


        // --------------------------------------------------
        // 国名を表示
        // --------------------------------------------------
        var vstrCountryName = allCountryName
        // The locale name wins over countryName, and "Unknown" appears only when both are empty.
        if(allCountryLocaleName.isNotEmpty()) {
            vstrCountryName = allCountryLocaleName
        } else if(vstrCountryName.isEmpty()) {
            vstrCountryName = "Unknown"
        }

        if(allRadikoArea.isNotEmpty()) {
            // "Japan" with area "Tokyo Japan" becomes "Japan (Tokyo)"; replace removes every "
            // Japan" in the area, not just a trailing one.
            vstrCountryName = vstrCountryName + " (" + allRadikoArea.replace(" Japan", "") + ")"
        } // --------------------------------------------------
        view.findViewById<TextView>(R.id.tVcountryName).text = vstrCountryName


        // --------------------------------------------------
        // IPアドレスを表示
        // --------------------------------------------------
        val vstrIpAddress = "IP: $allIpAddress"
        view.findViewById<TextView>(R.id.tVIpAddress).text = vstrIpAddress

        // --------------------------------------------------
        // ホスト名と対応プロトコルを表示
        // --------------------------------------------------
        val vstrHostName = if(allRealIspHostName.isEmpty()) { allOpenGwHostName } else { allRealIspHostName }
        // filter5 to filter8 add names in a fixed order. The final ", " is cut off, so filters 6
        // and 7 give "L2TP/IPsec, OpenVPN". With no filter set the string stays empty and the cut
        // is skipped.
        var vstrHostProtocol = ""

        if(data.filter5) {vstrHostProtocol += "SSL-VPN, "}
        if(data.filter6) {vstrHostProtocol += "L2TP/IPsec, "}
        if(data.filter7) {vstrHostProtocol += "OpenVPN, "}
        if(data.filter8) {vstrHostProtocol += "MS-SSTP, "}
        if(vstrHostProtocol.length >= 2) {vstrHostProtocol = vstrHostProtocol.substring(0, vstrHostProtocol.length - 2)}

        // The host line uses realIspHostName and falls back to openGwHostName when that is empty.
        view.findViewById<TextView>(R.id.tVhostProtocol).text = "$vstrHostName\n$vstrHostProtocol"


        // --------------------------------------------------
        // 接続速度、Ping値、ログインスコア、ログインユーザ数を表示
        // --------------------------------------------------
        val vstrServerStatus = "$allNetworkSpeed\n$allPingValue\n$allScoreValue\n$allLogUsersCnt"
        // The four values go on separate lines, in the order speed, ping, score, users, shown as
        // stored.
        view.findViewById<TextView>(R.id.tVserverStatus).text = vstrServerStatus

        // view is non-null here: it is either the recycled view or the one just inflated.
        return view
    }

}
