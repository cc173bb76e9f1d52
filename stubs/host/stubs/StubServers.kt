// Stand-in for every server the app calls: the public list site (www.vpngate.net), the maker's cache
// server (server.example), the mirror list (mirror.example) and its mirrors, the lookup server
// (lookup.example), the IP echo servers and the radio-area page (www.radiko.jp). One local HTTP
// server answers by the host the request was meant for (the first path segment, see NetworkStandIn),
// rendering every page from servers.tsv beside this file and from what it is told: the requester's
// public IP (publicIp) and the areas reported to addarea.php.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap

object StubServers {
    class Server(f: List<String>) {
        val kind = f[0]; val name = f[1]; val ip = f[2]; val country = f[3]; val cc = f[4]
        val score = f[5]; val ping = f[6]; val speed = f[7]; val sessions = f[8]; val uptime = f[9]
        val users = f[10]; val operator = f[11]; val protocols = f[12]; val isp = f[13]
        val area = if (f[14] == "-") "" else f[14]; val count = f[15].toInt()
        val openVpn get() = 'O' in protocols
    }

    val table: List<Server> = File("stubs/host/stubs/servers.tsv").readLines()
        .filter { it.isNotBlank() && !it.startsWith("#") }.map { Server(it.split("\t")) }
    val servers get() = table.filter { it.kind == "vpn" }
    val home get() = table.first { it.kind == "home" }

    /** The requester's public IP: the home line's, until a run says a tunnel brought another. */
    @Volatile var publicIp: String = home.ip
    /** The mirror sites that mirror.example lists, name to list page URL. */
    val mirrors = LinkedHashMap(mapOf("Mirror One" to "https://mirror1.example/en/"))
    val reportedAreas = ConcurrentHashMap<String, String>()
    private val reports = ConcurrentHashMap<String, Int>()
    private val lookups = ConcurrentHashMap<String, Int>()
    private var http: HttpServer? = null

    /** Starts the server once and points the network stand-in at it. */
    @Synchronized fun start() {
        if (http == null) {
            http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
                createContext("/") { exchange -> exchange.use { handle(it) } }
                executor = java.util.concurrent.Executors.newCachedThreadPool()
                start()
            }
        }
        System.setProperty("stubs.port", http!!.address.port.toString())
        NetworkStandIn.install()
    }

    private fun handle(ex: HttpExchange) {
        val host = ex.requestURI.rawPath.split("/")[1]
        val path = ex.requestURI.rawPath.removePrefix("/$host")
        val query = parseQuery(ex.requestURI.rawQuery ?: "")
        val body = ex.requestBody.readBytes().toString(Charsets.UTF_8)
        val isMirror = mirrors.values.any { it.startsWith("https://$host/") }
        val reply: Pair<String, String>? = when {
            host == "www.vpngate.net" && path == "/en/" || isMirror && path == "/en/" -> "text/html" to listPage()
            host == "www.vpngate.net" && path == "/api/iphone/" -> "text/plain" to csv(inline = true)
            host == "www.vpngate.net" && path == "/en/do_openvpn.aspx" -> find(query["ip"])?.let { "text/html" to profilePage(it) }
            host == "www.vpngate.net" && path == "/common/openvpn_download.aspx" ->
                find(query["host"])?.let { "application/x-openvpn-profile" to ovpn(it, if ("udp" in query) "udp" else "tcp", query["port"]!!) }
            host == "server.example" && path == "/_vpngate_html/loadhtml.php" -> "application/json" to json()
            host == "server.example" && path == "/_vpngate_csv/loadcsv.php" -> "text/plain" to csv(inline = false)
            host == "server.example" && path == "/_vpngate_csv/loadovpn.php" ->
                find(query["ip"]?.removeSuffix(".ovpn")?.replace("_", "."))?.let { "application/x-openvpn-profile" to ovpn(it, "udp", "1194") }
            host == "server.example" && path == "/_vpngate_hostarea/loadhostarea.php" -> "application/json" to hostAreas(parseQuery(body)["ips"] ?: "")
            host == "server.example" && path == "/_vpngate_hostarea/addarea.php" -> {
                reportedAreas[query["ip"]!!] = query["area"]!!
                reports.merge(query["ip"]!!, 1, Int::plus)
                "text/plain" to "OK"
            }
            host == "mirror.example" && path == "/_vpngate_mirror/load.php" ->
                "application/json" to mirrors.entries.joinToString(",", "[", "]") { """{"a":"${it.key}","b":"${it.value}"}""" }
            host == "lookup.example" && path == "/_vpngate_hostarea/gethostname.php" -> {
                val ip = query["rawip"].orEmpty().ifEmpty { publicIp }
                val known = table.find { it.ip == ip }
                val counter = lookups.merge(publicIp, 1, Int::plus)
                "application/json" to """{"a":"$ip","b":"${known?.isp ?: ip}","c":"${known?.country ?: ""}","d":$counter}"""
            }
            host == "dyn.value-domain.com" && path == "/cgi-bin/dyn.fcg" || host == "ip-check.example" && path == "/ip.php" -> "text/plain" to publicIp
            host == "www.radiko.jp" && path == "/area/" -> "text/javascript" to radikoArea(publicIp)
            else -> null
        }
        val bytes = (reply?.second ?: "not found").toByteArray()
        ex.responseHeaders.add("Content-Type", (reply?.first ?: "text/plain") + "; charset=UTF-8")
        ex.sendResponseHeaders(if (reply == null) 404 else 200, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }

    private fun parseQuery(q: String) = q.split("&").filter { it.isNotEmpty() }
        .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("=", ""), "UTF-8") }

    private fun find(ip: String?) = servers.find { it.ip == ip }

    private fun protocolCell(s: Server, letter: Char, html: String) = if (letter in s.protocols) html else ""

    private fun listPage(): String {
        val rows = servers.joinToString("\n") { s ->
            val td = "<td class='vg_table_row_0' style='text-align: center;'>"
            "<tr>$td<img src='../images/flags/${s.cc}.png' width='32' height='32' /><br>${s.country}</td>" +
                "$td<b><span style='font-size: 10pt;'>${s.name}.opengw.net</span></b><br><span style='font-size: 10pt;'>${s.ip}</span><br><span style='font-size: 7pt;'>(${s.isp})</span></td>" +
                "$td<b><span style='font-size: 9pt;'>${s.sessions} sessions</span></b><br><span style='font-size: 9pt;'>${s.uptime.toLong() / 3600000} hours</span><br><span style='font-size: 7pt;'>Total ${s.users} users</span></td>" +
                "$td<b><span style='font-size: 9pt;'>${s.speed.toLong() / 1000000} Mbps</span></b><br><span style='font-size: 8pt;'>Ping: ${s.ping} ms</span></td>" +
                td + protocolCell(s, 'S', "<a href='howto_softether.aspx'>SSL-VPN</a>") + "</td>" +
                td + protocolCell(s, 'L', "<a href='howto_l2tp.aspx'>L2TP/IPsec</a>") + "</td>" +
                td + protocolCell(s, 'O', "<a href='do_openvpn.aspx?ip=${s.ip}'>OpenVPN<br>Config file</a>") + "</td>" +
                td + protocolCell(s, 'T', "<a href='howto_sstp.aspx'>MS-SSTP</a>") + "</td>" +
                "$td<i>By ${s.operator}</i></td>$td<b><span>${s.score}</span></b></td></tr>"
        }
        return "<html><body><h1>Public VPN Relay Servers</h1>\n<span id=\"Label_Table\"><table id='vg_hosts_table_id'>\n" +
            "<tr><td class='vg_table_header'>Country</td><td class='vg_table_header'>DDNS hostname</td></tr>\n$rows\n</table></span></body></html>"
    }

    private fun json() = servers.joinToString(",", "[", "]") { s ->
        fun flag(c: Char) = if (c in s.protocols) "+" else "-"
        """{"a":"${s.country}","b":"../images/flags/${s.cc}.png","c":"${s.name}.opengw.net","d":"${s.ip}","e":"(${s.isp})",""" +
            """"f":"${s.sessions} sessions","g":"${s.uptime.toLong() / 3600000} hours","h":"Total ${s.users} users",""" +
            """"i":"${s.speed.toLong() / 1000000} Mbps","j":"Ping: ${s.ping} ms","k":"${flag('S')}","l":"${flag('L')}","m":"${flag('O')}",""" +
            """"n":"${flag('T')}","o":"By ${s.operator}","p":"${s.score}","q":"${if ('O' in s.protocols) "https://www.vpngate.net/en/do_openvpn.aspx?ip=" + s.ip else ""}"}"""
    }

    private fun csv(inline: Boolean): String {
        val rows = servers.filter { it.openVpn }.joinToString("") { s ->
            val profile = if (inline) Base64.getEncoder().encodeToString(ovpn(s, "udp", "1194").toByteArray()) else "~"
            // Every row gets the same fixed TotalTraffic and LogType values and an empty Message,
            // whereas the VPN Gate API gives each server its own traffic figure.
            listOf(s.name, s.ip, s.score, s.ping, s.speed, s.country.replace(",", ""), s.cc, s.sessions, s.uptime, s.users,
                "1000000", "2weeks", s.operator, "", profile).joinToString(",") + "\r\n"
        }
        return "*vpn_servers\r\n#HostName,IP,Score,Ping,Speed,CountryLong,CountryShort,NumVpnSessions,Uptime,TotalUsers," +
            "TotalTraffic,LogType,Operator,Message,OpenVPN_ConfigData_Base64\r\n$rows*\r\n"
    }

    private fun profilePage(s: Server) = "<html><head><link href=\"/common/style.css\" rel=\"stylesheet\"></head><body><ul>" +
        listOf("tcp" to "443", "udp" to "1194").joinToString("") { (proto, port) ->
            "<li><a href=\"/common/openvpn_download.aspx?sid=1&amp;$proto=1&amp;host=${s.ip}&amp;port=$port&amp;/vpngate_${s.ip}_${proto}_$port.ovpn\">${s.ip} $proto $port</a></li>"
        } + "</ul></body></html>"

    /**
     * The profile is a bare client config with no certificate or key blocks, unlike the profiles
     * VPN Gate serves, which embed them.
     */
    fun ovpn(s: Server, proto: String, port: String) =
        "# ${s.name}.opengw.net ($proto)\nclient\ndev tun\nproto $proto\nremote ${s.ip} $port\nnobind\npersist-key\npersist-tun\nverb 3\n"

    private fun hostAreas(ips: String) = ips.split(",").mapNotNull { ip -> find(ip) }.joinToString(",", "{", "}") { s ->
        """"${s.ip}":"${s.isp}^${reportedAreas[s.ip] ?: s.area}^${s.count + (reports[s.ip] ?: 0)}""""
    }

    private fun radikoArea(ip: String): String {
        val known = table.find { it.ip == ip }
        val text = when {
            known == null -> "OUT"
            known.cc == "JP" -> known.area + " JAPAN"
            else -> known.country.uppercase()
        }
        return "document.write('<span class=\"${known?.cc ?: "OUT"}\">$text</span>');"
    }
}
