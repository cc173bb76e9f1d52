/*
 * Wraps HttpURLConnection work for the viewer: plain GET pages, a POST to the fixed host-area
 * endpoint, saving an .ovpn profile into the cache directory, and finding the public IP and its
 * area. request and readStream form the shared path: request opens and configures a connection,
 * records status and content type, and readStream turns the body into one string that
 * fetchGlobalIpInfo, fetchPublicIp and lookupAreaName then inspect. lookupAreaName tries the
 * caller's map first, then the CSV server list, and only then the network. When the network lookup
 * finds a '+' flag, it reports the area back through pingUrl. getConnectionType reads the active
 * network's transports and makes no request.
 */
package jp.co.dorrolia.vpngateviewer

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import com.fasterxml.jackson.databind.ObjectMapper
import jp.co.dorrolia.vpngateviewer.VpnGateUtils.ServerValue
import java.io.BufferedReader
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.io.PrintStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/**
 * Has no fields, so nothing is shared between calls; each request builds its own
 * HttpURLConnection.
 */
class HttpClient {

    /**
     * label is display text; getConnectionType returns OFF when there is no active network or its
     * capabilities are unavailable.
     */
    enum class ConnectionType(val label: String) {
        OFF("OffLine"),
        MOBILE("Mobile"),
        WIFI("Wi-Fi"),
        VPN("VPN")
    }

    // --------------------------------------------------
    // データクラス
    // --------------------------------------------------
    data class HttpResponse(
        var statusCode: Int = -1,
        var mimeType: String = "",
        var value: String = ""
    ) {
        override fun toString(): String {
            return "ConnDetail(rStatuscode=$statusCode, rMimeType=$mimeType, rValue=$value)"
        }
    } // --------------------------------------------------


    // --------------------------------------------------
    // 指定のURLへアクセス(レスポンスは読み捨て)
    // --------------------------------------------------
    private fun pingUrl(urlStr: String) {
        // Fixed 10-second connect and read timeouts; any connect failure or error status reaches
        // the caller as an exception from inputStream.
        val conn = URL(urlStr).openConnection() as HttpURLConnection
        conn.connectTimeout = 10000
        conn.readTimeout = 10000
        conn.setRequestProperty("User-Agent", "Monazilla/1.00 (VPN_Gate_Viewer/10.00)")

        // Reading inputStream is what sends the request and waits for the reply. The body is never
        // read, only closed; the connection is released even when the reply is an error.
        try { conn.inputStream.close() } finally { conn.disconnect() }
    }


    // --------------------------------------------------
    // 指定のURLからページを取得
    // --------------------------------------------------
    fun request(targetUrl: String, userAgent: String, withRN: String, getTimeOut: Int): HttpResponse {
        val httpResponse = HttpResponse()

        val conn = URL(targetUrl).openConnection() as HttpURLConnection
        conn.requestMethod = "GET"
        // Caches are off, so each call goes to the server instead of reusing a stored reply.
        conn.useCaches = false

        // getTimeOut is in seconds, so 10 becomes 10000 ms, for connecting and for each read. Zero or
        // less keeps the default timeouts.
        if(getTimeOut > 0) { conn.connectTimeout = getTimeOut * 1000; conn.readTimeout = getTimeOut * 1000 }
        // An empty userAgent leaves the platform's default User-Agent header in place.
        if(userAgent.isNotEmpty()) { conn.setRequestProperty("User-Agent", userAgent) }

        // Reading responseCode sends the GET and waits for the status line; for a status of 400 or
        // above the inputStream call below throws an IOException, so such a reply leaves request
        // by exception rather than as a returned statusCode.
        httpResponse.statusCode = conn.responseCode
        // contentType is null when the reply has no Content-Type header, and is stored as an empty
        // string then.
        httpResponse.mimeType = conn.contentType ?: ""

        // withRN is appended after every line, the last one included, because readLine strips the
        // original line endings; "" joins the lines with nothing between them.
        httpResponse.value = readStream(conn.inputStream, withRN)

        conn.disconnect()

        return httpResponse
    }

    /**
     * InputStreamReader is given no charset, so the platform default decodes the body. Example:
     * body "x\r\ny" with appendStr "<br>" gives "x<br>y<br>", and an empty body gives "".
     */
    private fun readStream(inputStream: InputStream, appendStr: String): String {
        val bufferReader = BufferedReader(InputStreamReader(inputStream))
        val sb = StringBuilder()

        while( true ) {
            val oneLine = bufferReader.readLine() ?: break

            // 1行の末尾にappendStrを追加
            sb.append(oneLine).append(appendStr)
        }

        // Closing the reader also closes the connection's input stream.
        bufferReader.close()

        return sb.toString()
    }
    // --------------------------------------------------


    // --------------------------------------------------
    // 固定URLにPOSTデータを送信
    // --------------------------------------------------
    fun postHostArea(query: String): HttpResponse {
        val httpResponse = HttpResponse()

        // query is written as is: nothing here escapes it or sets a Content-Type header.
        val urlConnection = URL("https://server.example/_vpngate_hostarea/loadhostarea.php").openConnection() as HttpURLConnection
        urlConnection.useCaches = false
        urlConnection.connectTimeout = 15000
        urlConnection.readTimeout = 15000
        // With doOutput set, requesting outputStream turns the request into a POST.
        urlConnection.doOutput = true

        // リクエストヘッダーを設定
        urlConnection.setRequestProperty("Accept-Language", "ja")
        urlConnection.setRequestProperty("User-Agent", "Monazilla/1.00 (VPN_Gate_Viewer/10.00)")

        // POSTデータを送信
        val out = urlConnection.outputStream
        // PrintStream encodes with the platform default charset; closing it ends the request body
        // before responseCode is read.
        val ps = PrintStream(out)
        ps.print(query)
        ps.close()

        // HTTPレスポンスを取得
        httpResponse.statusCode = urlConnection.responseCode
        httpResponse.mimeType = urlConnection.contentType ?: ""

        // No separator is passed, so a multi-line reply loses its line breaks.
        httpResponse.value = readStream(urlConnection.inputStream, "")

        urlConnection.disconnect()

        return httpResponse
    } // --------------------------------------------------

    // --------------------------------------------------
    // 指定IPのovpnファイルをキャッシュディレクトリに保存
    // --------------------------------------------------
    fun downloadOvpn(context: Context, ipAddress: String ) {
        val postData = ipAddress.replace(".", "_", false) + ".ovpn"
        val urlConnection = URL("https://server.example/_vpngate_csv/loadovpn.php?ip=$postData").openConnection() as HttpURLConnection

        urlConnection.requestMethod = "GET"
        urlConnection.useCaches = false
        urlConnection.connectTimeout = 15000
        urlConnection.readTimeout = 15000
        urlConnection.setRequestProperty("User-Agent", "Monazilla/1.00 (VPN_Gate_Viewer/10.00)")

        // Only a 2xx status writes a file; any other status returns without an exception and
        // without touching the cache.
        if (urlConnection.responseCode / 100 == 2) {
            // サーバーからダウンロード
            val inFile = urlConnection.inputStream
            // Saved as the underscored IP plus _csv.ovpn in cacheDir, e.g. 1_2_3_4_csv.ovpn; an
            // existing file of that name is overwritten.
            val outFilePath = context.cacheDir.toString() + "/" + ipAddress.replace(".", "_", false) + "_csv.ovpn"
            val outFile = FileOutputStream(outFilePath)
            // Copies in 1024-byte chunks until read returns -1 at end of stream.
            val buff = ByteArray(1024)

            try {
                while (true) {
                    val readLen = inFile.read(buff)
                    if (readLen < 0) {
                        break
                    }
                    outFile.write(buff, 0, readLen)
                }

                outFile.flush()
            } catch (e: IOException) {
                // A profile cut short by a read error is not kept, so it is never offered as cached
                outFile.close()
                File(outFilePath).delete()
                throw e
            } finally {
                // Runs on both paths; after the catch branch the second close of outFile has no
                // further effect.
                outFile.close()
                inFile.close()
            }
        }

        urlConnection.disconnect()
    } // --------------------------------------------------


    // --------------------------------------------------
    // 対象のグローバルIPのエリア名を検索
    // --------------------------------------------------
    fun lookupAreaName(context: Context, getTimeOut: Int, rCsvList: ArrayList<ServerValue>?, rAreaList: Map<String, String>?, rIpAddr: String?): String? {

        // 事前登録リストにIPがある場合
        if(rAreaList!!.containsKey(rIpAddr!!)) {
            // Reached when the map has rIpAddr. The !! checks throw on a null map or a null IP
            // before any lookup, and a null rCsvList throws at the next check.
            return rAreaList[rIpAddr]
        }

        // CSVデータから該当IPのradikoAreaを取得
        if(rCsvList!!.isNotEmpty() && rIpAddr.isNotEmpty()) {
            // The first matching entry is used. An empty radikoArea falls through to the
            // network lookup.
            val vServerValue = rCsvList.find {it.ipAddress == rIpAddr }

            if(vServerValue != null && vServerValue.radikoArea.isNotEmpty()) {
                return vServerValue.radikoArea
            }
        }

        // radikoのエリアページからエリア情報を取得
        val httpResponse = request("https://www.radiko.jp/area/", VpnGateUtils().randomUserAgent(), "", getTimeOut)

        // rIpAddr is not sent with this request, so the area page reflects whatever public IP this
        // device is using at the moment.
        if(httpResponse.statusCode / 100 == 2 && httpResponse.value.isNotEmpty()) {
            val areaDetail = VpnGateUtils().parseCountryFromHtml(context, httpResponse.value)

            // フラグが+の場合には、エリア情報をデータベースに登録
            if(areaDetail.isJapanFlag == "+") {
                // Both values are URL-encoded as UTF-8, so an English name with a space is sent
                // with '+' in its place. The reply is discarded. A failure here throws out of
                // lookupAreaName before areaName is returned.
                pingUrl("https://server.example/_vpngate_hostarea/addarea.php?area=${URLEncoder.encode(areaDetail.englishName, "UTF-8")}&ip=${URLEncoder.encode(rIpAddr, "UTF-8")}")
            }

            return areaDetail.areaName
        }

        // An empty string, not null, when the page reply is not 2xx or has no body.
        return ""
    } // --------------------------------------------------


    // --------------------------------------------------
    // 自身のグローバルIP・ホスト情報を取得
    // --------------------------------------------------
    data class HostInfo(var ipAddress: String = "", var hostName: String = "", var areaName: String = "", var counter: Int = 0) {
        override fun toString(): String {
            return "GlobalIpInfo(ipAddress=$ipAddress, hostName=$hostName, areaName=$areaName, counter=$counter)"
        }
    }

    fun fetchGlobalIpInfo(urlString: String, getTimeOut: Int): HostInfo {
        val globalIpInfo = HostInfo()

        val httpResponse = request(urlString, "Monazilla/1.00 (VPN_Gate_Viewer/10.00)", "", getTimeOut)

        if(httpResponse.statusCode / 100 == 2 && httpResponse.value.isNotEmpty()) {
            // 自身のグローバルIPとホスト名を取得
            // JSONデータ: 8.8.8.8, DNS.GOOGLE, United States, 0
            val respJson = ObjectMapper().readTree(httpResponse.value)
            // Fields come from the JSON keys "a" to "d". JsonNode.get returns null for a missing
            // key, so all four must be present.
            globalIpInfo.ipAddress = respJson["a"].asText()
            globalIpInfo.hostName = respJson["b"].asText()
            globalIpInfo.areaName = respJson["c"].asText()
            // asInt yields 0 when "d" is not a number and cannot be parsed as one.
            globalIpInfo.counter = respJson["d"].asInt()
        }

        // On a non-2xx or empty reply this is still the default HostInfo, with empty strings and
        // counter 0.
        return globalIpInfo
    }
    // --------------------------------------------------


    // --------------------------------------------------
    // 自身の接続形態を取得
    // --------------------------------------------------
    fun getConnectionType(context: Context): ConnectionType {
        // With no network, activeNetwork is null, getNetworkCapabilities then returns null, and
        // the result is OFF.
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val networkCapabilities = connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork)

        // ネットワーク接続がある場合
        if(networkCapabilities != null) {
            // 端末に設定されたアクティブなネットワークを取得
            connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork)

            // Cellular is tested first, so a VPN running over mobile data reports MOBILE. Any
            // transport other than cellular or VPN, Ethernet included, reports WIFI.
            if(networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                // モバイルネットワークの場合
                return ConnectionType.MOBILE
            } else if(networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                // VPN接続の場合
                return ConnectionType.VPN
            } else {
                // Wi-Fiの場合
                return ConnectionType.WIFI
            }
        }

        return ConnectionType.OFF
    }
    // --------------------------------------------------


    // --------------------------------------------------
    // 自身のグローバルIPを取得
    // --------------------------------------------------
    fun fetchPublicIp(urlString: String): String {
        val httpResponse = request(urlString, "Monazilla/1.00 (VPN_Gate_Viewer/10.00)", "", 10)

        // The body is joined with no line breaks and returned untrimmed. A body containing ':' is
        // rejected, so an IPv6-style answer yields "".
        if(httpResponse.statusCode / 100 == 2 && httpResponse.value.isNotEmpty() && httpResponse.value.indexOf(":") < 0) {
            return httpResponse.value
        }

        return ""
    }
}
