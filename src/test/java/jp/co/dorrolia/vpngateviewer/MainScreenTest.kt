/*
 * Checks the main screen end to end and its parsing, lookup and row helpers one at a time. The
 * end-to-end tests launch MainActivity against the stub servers, pick sources through the options
 * menu and read back the rows, title and status. The unit tests give VpnGateParser, VpnGateUtils,
 * HttpClient and ServerListAdapter small hand-made inputs and check each field.
 */
package jp.co.dorrolia.vpngateviewer

import android.view.View
import android.widget.ListView
import jp.co.dorrolia.vpngateviewer.AppUnderTest.dialog
import jp.co.dorrolia.vpngateviewer.AppUnderTest.items
import jp.co.dorrolia.vpngateviewer.AppUnderTest.launch
import jp.co.dorrolia.vpngateviewer.AppUnderTest.load
import jp.co.dorrolia.vpngateviewer.AppUnderTest.row
import jp.co.dorrolia.vpngateviewer.VpnGateUtils.ServerValue
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import stubs.Host
import stubs.StubServers

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    private val context get() = RuntimeEnvironment.getApplication()

    /**
     * Builds a row with only traced, country short name and IP set; the ISP host starts as
     * gw-<ip>, so a test can see whether a lookup replaced it.
     */
    private fun server(ip: String, country: String = "jp", traced: Boolean = false) =
        ServerValue(traced, "", country, "", ip, "gw-$ip", "", "", "", "", "", "", "", "", "", "", "", "", false, false, false, false)

    @Test
    fun startShowsOwnIpHostAndArea() {
        val activity = launch()
        // The title is the launch IP's host with the IP in parentheses, and the status is the IP
        // with its area; the cache server receives the area in upper case, keyed by IP.
        assertEquals("p7-home.isp.example.jp (203.0.113.7)", activity.binding.tVtitle.text.toString())
        assertEquals("203.0.113.7 - Kanagawa Japan", activity.binding.tVstatus.text.toString())
        assertEquals(View.GONE, activity.binding.pBprogress.visibility)
        // the area found is recorded under the host and reported to the cache server
        assertEquals("Kanagawa Japan", activity.knownAreas!!["p7-home.isp.example.jp"])
        assertEquals("KANAGAWA", StubServers.reportedAreas["203.0.113.7"])
    }

    @Test
    fun eachSourceLoadsItsRowsSortedByCountry() {
        val activity = launch()
        // Each pair is a source and its expected row count; load waits for a new, fully traced
        // list, so each source replaces the list before its rows are counted.
        for ((source, count) in listOf(1 to 8, 2 to 8, 4 to 7, 3 to 7)) {
            load(activity, source)
            assertEquals("source $source", count, Host.rows(activity).size)
            val countries = activity.filteredServerList!!.map { it.countryLocaleName }
            assertEquals(countries.sorted(), countries)
            // the cache CSV leaves its profiles to be fetched later: the IP stands as their link
            if (source == 4) assertEquals("198.51.100.11", activity.serverList!!.first { it.ipAddress == "198.51.100.11" }.openVpnLink)
        }
    }

    @Test
    fun aMirrorIsOfferedAndItsPageLoads() {
        val activity = launch()
        activity.onOptionsItemSelected(RoboMenuItem(R.id.menuSelectSource))
        val sources = dialog()
        // The fifth source asks for a mirror rather than a list, so a second dialog replaces the
        // first; choosing the mirror sets searchQuery to its URL.
        shadowOf(sources).clickOnItem(4)
        assertTrue(Host.waitFor { dialog() !== sources })
        assertEquals(listOf("Mirror One"), items(dialog()))
        dialog().listView.performItemClick(null, 0, 0)
        assertTrue(Host.waitFor { Host.rows(activity).size == 8 })
        assertEquals("https://mirror1.example/en/", activity.searchQuery)
    }

    @Test
    fun noMirrorSaysSoAndOffersTheSourcesAgain() {
        val activity = launch()
        val mirrors = LinkedHashMap(StubServers.mirrors)
        // StubServers is shared by every test, so the emptied mirror map is refilled in finally
        // even when an assertion fails.
        StubServers.mirrors.clear()
        try {
            activity.onOptionsItemSelected(RoboMenuItem(R.id.menuSelectSource))
            val sources = dialog()
            shadowOf(sources).clickOnItem(4)
            assertTrue(Host.waitFor { dialog() !== sources })
            assertEquals(5, items(dialog()).size)
            assertTrue(AppUnderTest.screenText(activity).contains(activity.getString(R.string.MIRRORSITENOTFOUND)))
        } finally {
            StubServers.mirrors.putAll(mirrors)
        }
    }

    @Test
    fun aSourceWithNoServersSaysSo() {
        val activity = launch()
        // Setting the source and URL by hand skips the dialogs; with no servers at this URL, no
        // list is kept and the progress bar is hidden.
        activity.sourceType = 5
        activity.searchQuery = "https://gone.example/en/"
        activity.callStartConnect()
        assertTrue(Host.waitFor { AppUnderTest.screenText(activity).contains(activity.getString(R.string.NOVALIDDATA)) })
        assertEquals(View.GONE, activity.binding.pBprogress.visibility)
        assertEquals(null, activity.serverList)
    }

    @Test
    fun tracingFillsHostAreaAndAccessCount() {
        val activity = launch()
        load(activity, 3)
        val tokyo = row(activity, "198.51.100.11")
        assertTrue(tokyo, tokyo.startsWith("Japan (Tokyo)"))
        assertTrue(tokyo, tokyo.contains("p11-tokyo.isp.example.jp | OpenVPN"))
        // The access mark with 2 beside it comes from that server's traced access count, and the
        // higher count on .13 shows the doubled mark.
        assertTrue(row(activity, "198.51.100.31").contains("\uD83D\uDCE12"))
        assertTrue(row(activity, "198.51.100.13").contains("\uD83C\uDFC6\uD83C\uDFC6"))
        assertEquals(View.GONE, activity.binding.pBprogress.visibility)
    }

    @Test
    fun parseHtmlReadsTheTableRows() {
        val td = "<td class='x'>"
        // The first row holds only a header cell and yields nothing. In the data row the flag name
        // gives the short country, the host cell splits at <br> into gateway, IP and ISP, and the
        // ISP loses its parentheses.
        val html = "<span id=\"Label_Table\"><table><tr>${td}Country</td></tr><tr>$td<img src='../flags/JP.png' /><br>Japan</td>" +
            "$td<b>vpn1.opengw.net</b><br>192.0.2.1<br>(isp.example)</td>$td<b>3 sessions</b><br>2 days<br>Total 9 users</td>" +
            "$td<b>10 Mbps</b><br>Ping: 4 ms</td>$td</td>$td<a>L2TP/IPsec</a></td>$td<a href='do_openvpn.aspx?ip=192.0.2.1'>OpenVPN</a></td>" +
            "$td</td>$td<i>By Op</i></td>$td<b>123456</b></td></tr></table></span>"
        val sv = VpnGateParser().parseHtml(html, "en").single()
        assertEquals(listOf("Japan", "jp", "vpn1.opengw.net", "192.0.2.1", "isp.example", "3 sessions", "2 days", "Total 9 users", "10 Mbps", "Ping: 4 ms", "By Op", "123456"),
            listOf(sv.countryName, sv.countryShortName, sv.openGwHostName, sv.ipAddress, sv.realIspHostName, sv.sessions, sv.upTime, sv.allUsers, sv.networkSpeed, sv.pingValue, sv.serverAdmin, sv.scoreValue))
        // The four protocol cells count as on when they hold a link and off when they are empty.
        assertEquals(listOf(false, true, true, false), listOf(sv.filter5, sv.filter6, sv.filter7, sv.filter8))
        // A relative link is resolved against the site's page for the given language.
        assertEquals("https://www.vpngate.net/en/do_openvpn.aspx?ip=192.0.2.1", sv.openVpnLink)
        // Without the Label_Table span there is no row to read.
        assertTrue(VpnGateParser().parseHtml("<html>no table</html>", "en").isEmpty())
    }

    @Test
    fun parseCsvReadsInlineAndLaterProfilesAndTheRecommendedLine() {
        val profile = android.util.Base64.encodeToString("client\n".toByteArray(), android.util.Base64.NO_WRAP)
        val head = "*vpn_servers\r\n#HostName,IP,Score,Ping,Speed,CountryLong,CountryShort,Sessions,Uptime,Users,Traffic,Log,Operator,Message,Config\r\n"
        val row = "vpn1,192.0.2.1,100,4,2097152,Japan,JP,3,60,9,1,2weeks,Op,,"
        val inline = VpnGateParser().parseCsv("$head$row$profile\r\n*\r\n", context, false).single()
        // The gateway name gains .opengw.net, score and ping gain labels, and the speed works out
        // as 2097152 / 1048576 = 2.0 Mbps.
        assertEquals(listOf("vpn1.opengw.net", "Score: 100", "Ping: 4 ms", "2.0 Mbps", "Users: 9", "jp"),
            listOf(inline.openGwHostName, inline.scoreValue, inline.pingValue, inline.networkSpeed, inline.allUsers, inline.countryShortName))
        // An inline profile is decoded into the cache under the IP with dots turned into
        // underscores plus _csv.ovpn, and its link is left empty.
        assertEquals("client\n", java.io.File(context.cacheDir, "192_0_2_1_csv.ovpn").readText())
        assertEquals("", inline.openVpnLink)
        // "~": the profile is not inline; until it is cached, the IP marks where to fetch it
        val later = VpnGateParser().parseCsv("$head${row.replace("192.0.2.1", "192.0.2.2")}~\r\n", context, false).single()
        assertEquals("192.0.2.2", later.openVpnLink)
        assertTrue(later.filter7)
        // with the recommended line asked for, the first "*" line ends the list
        val recommended = VpnGateParser().parseCsv("#h\r\n$row$profile\r\n*vpn_servers^192.0.2.9\r\n", context, true)
        // The text after ^ on the recommended line becomes one more server after the listed rows.
        assertEquals(listOf("192.0.2.1", "192.0.2.9"), recommended.map { it.ipAddress })
        assertTrue(VpnGateParser().parseCsv("one line", context, false).isEmpty())
    }

    @Test
    fun parseJsonReadsEachEntryWithAnIp() {
        val json = com.fasterxml.jackson.databind.ObjectMapper().readTree(
            """[{"a":"Japan","b":"../flags/JP.png","c":"vpn1.opengw.net","d":"192.0.2.1","e":"(isp.example)","k":"+","l":"-","m":"+","n":"-","q":"https://p"},{"a":"No IP"}]""")
        val sv = VpnGateParser().parseJson(json).single()
        assertEquals(listOf("Japan", "jp", "vpn1.opengw.net", "192.0.2.1", "isp.example", "https://p"),
            listOf(sv.countryName, sv.countryShortName, sv.openGwHostName, sv.ipAddress, sv.realIspHostName, sv.openVpnLink))
        assertEquals(listOf(true, false, true, false), listOf(sv.filter5, sv.filter6, sv.filter7, sv.filter8))
    }

    @Test
    fun updateServersFromJsonTakesThreeFieldsAndKeepsTheGatewayForAnIp() {
        val list = arrayListOf(server("192.0.2.1"), server("192.0.2.2"), server("192.0.2.3"))
        // Each value is host^area^count. The three-field entries are marked traced, but a host
        // equal to the server's own IP is not taken; the two-field entry is left untouched.
        VpnGateUtils().updateServersFromJson(context, """{"192.0.2.1":"isp.example^TOKYO^7","192.0.2.2":"192.0.2.2^^3","192.0.2.3":"isp^OSAKA"}""", list)
        assertEquals(listOf(true, true, false), list.map { it.traced })
        assertEquals(listOf("isp.example", "gw-192.0.2.2", ""), list.map { it.realIspHostName })
        // The area TOKYO is written as Tokyo Japan, and an empty area field stays empty.
        assertEquals(listOf("Tokyo Japan", "", ""), list.map { it.radikoArea })
        assertEquals(listOf("7", "3", ""), list.map { it.accessCntNum })
    }

    @Test
    fun buildNameChunksPutsTheTopCountryFirstAndSkipsTracedServers() {
        val list = arrayListOf(server("192.0.2.1", "us"), server("192.0.2.2"), server("192.0.2.3", traced = true), server("192.0.2.4"))
        // Untraced servers of the top country jp come first and the rest after; each IP ends in a
        // comma, and the traced one is left out.
        assertEquals(listOf("192.0.2.2,192.0.2.4,", "192.0.2.1,"), VpnGateUtils().buildNameChunks(list, "jp").toList())
        val many = ArrayList((1..30).map { server("192.0.2.${100 + it}") })
        assertEquals(listOf(22 * 12, 8 * 12), VpnGateUtils().buildNameChunks(many, "jp").map { it.length })
    }

    @Test
    fun lookupAreaNameTriesThePresetListTheCsvListThenTheAreaPage() {
        StubServers.start()
        StubServers.publicIp = "198.51.100.13"
        val client = HttpClient()
        // The preset map answers first when it holds the IP; next comes the area already stored on
        // a listed server with that IP.
        assertEquals("Preset", client.lookupAreaName(context, 15, arrayListOf(), mapOf("192.0.2.1" to "Preset"), "192.0.2.1"))
        val listed = server("192.0.2.1").apply { setRadikoArea("Nara Japan") }
        assertEquals("Nara Japan", client.lookupAreaName(context, 15, arrayListOf(listed), mapOf(), "192.0.2.1"))
        // With neither source available the area page is fetched, and the Japanese area is
        // reported to the cache server in upper case.
        assertEquals("Hokkaido Japan", client.lookupAreaName(context, 15, arrayListOf(server("192.0.2.1")), mapOf(), "198.51.100.13"))
        assertEquals("HOKKAIDO", StubServers.reportedAreas["198.51.100.13"])
        StubServers.publicIp = "198.51.100.51"
        // A non-Japanese answer comes back as the country and is not reported.
        assertEquals("TAIWAN", client.lookupAreaName(context, 15, arrayListOf(), mapOf(), "198.51.100.51"))
        assertFalse(StubServers.reportedAreas.containsKey("198.51.100.51"))
    }

    @Test
    fun parseCountryFromHtmlTellsJapanFromOtherCountries() {
        val utils = VpnGateUtils()
        // The JP13 span gives the area Tokyo Japan, the English name TOKYO and the Japan flag +.
        val tokyo = utils.parseCountryFromHtml(context, "<span class=\"JP13\">TOKYO JAPAN</span>")
        assertEquals(listOf("Tokyo Japan", "TOKYO", "+"), listOf(tokyo.areaName, tokyo.englishName, tokyo.isJapanFlag))
        val taiwan = utils.parseCountryFromHtml(context, "<span>TAIWAN, PROVINCE OF CHINA</span>")
        // Outside Japan, TAIWAN, PROVINCE OF CHINA becomes TAIWAN, with no English name and the
        // flag -.
        assertEquals(listOf("TAIWAN", "", "-"), listOf(taiwan.areaName, taiwan.englishName, taiwan.isJapanFlag))
        val unknown = context.getString(R.string.UNKNOWNAREA)
        assertEquals(listOf(unknown, "-"), utils.parseCountryFromHtml(context, "no tag").let { listOf(it.areaName, it.isJapanFlag) })
        // A text with no span and a span naming ATLANTIS JAPAN both give the unknown-area string
        // with the flag -.
        assertEquals(listOf(unknown, "-"), utils.parseCountryFromHtml(context, "<span>ATLANTIS JAPAN</span>").let { listOf(it.areaName, it.isJapanFlag) })
    }

    @Test
    fun fetchPublicIpRefusesABodyWithAColon() {
        StubServers.start()
        StubServers.publicIp = "2001:db8::1"
        // A body with a colon, such as an IPv6 address, comes back as an empty string, while an
        // IPv4 body passes through.
        assertEquals("", HttpClient().fetchPublicIp("https://ip-check.example/ip.php"))
        StubServers.publicIp = "192.0.2.7"
        assertEquals("192.0.2.7", HttpClient().fetchPublicIp("https://ip-check.example/ip.php"))
    }

    @Test
    fun aReplyWithoutContentTypeIsStillRead() {
        StubServers.start()
        // a server that names no Content-Type answers in the stubs' place
        val bare = com.sun.net.httpserver.HttpServer.create(java.net.InetSocketAddress("127.0.0.1", 0), 0)
        // The handler sets no Content-Type header, and the two-byte length matches the {} body.
        bare.createContext("/") { ex -> ex.requestBody.readBytes(); ex.sendResponseHeaders(200, 2); ex.responseBody.use { it.write("{}".toByteArray()) } }
        bare.start()
        System.setProperty("stubs.port", bare.address.port.toString())
        try {
            assertEquals("{}", HttpClient().request("https://ip-check.example/ip.php", "", "", 10).value)
            assertEquals("{}", HttpClient().postHostArea("ips=192.0.2.1").value)
        } finally {
            bare.stop(0)
            StubServers.start()
        }
    }

    @Test
    fun adapterRowShowsCountAreaHostAndProtocols() {
        val list = ListView(context)
        // Renders one row through ServerListAdapter and joins its texts with two spaces; now is
        // the adapter's third argument, empty by default.
        fun text(sv: ServerValue, now: String = "") = Host.texts(ServerListAdapter(context, arrayListOf(sv), now).getView(0, null, list)).joinToString("  ")
        val sv = server("192.0.2.1").apply {
            setCountryName("Japan"); setRadikoArea("Tokyo Japan"); setAccessCntNum("1"); setFilter5(true); setFilter7(true)
        }
        // Country Japan and area Tokyo Japan read as Japan (Tokyo), filter5 shows as SSL-VPN and
        // filter7 as OpenVPN, and a count of 1 shows no access mark.
        assertEquals("Japan (Tokyo)  IP: 192.0.2.1  gw-192.0.2.1 | SSL-VPN, OpenVPN     |  |  | ", text(sv))
        sv.setAccessCntNum("5"); sv.setRealIspHostName("isp.example"); sv.setCountryLocaleName("日本")
        // The locale name replaces the country name, the real host replaces gw-<ip>, and a stored
        // count of 5 shows as 4.
        assertTrue(text(sv).startsWith("日本 (Tokyo)  IP: 192.0.2.1  isp.example | SSL-VPN, OpenVPN  \uD83D\uDCE14"))
        sv.setAccessCntNum("101")
        // A count of 101 shows the doubled mark.
        assertTrue(text(sv).contains("\uD83C\uDFC6\uD83C\uDFC6"))
        // With no country name and no area, the row starts with Unknown.
        assertTrue(text(server("192.0.2.2")).startsWith("Unknown  IP: 192.0.2.2  gw-192.0.2.2 | "))
    }
}
