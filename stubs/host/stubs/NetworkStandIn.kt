// Stand-in for the network: every https request the app makes goes to the local StubServers as
// http://127.0.0.1:<stubs.port>/<host>/<path>, so the app keeps its URLs and learns of none of this.
package stubs

import java.net.URL
import java.net.URLConnection
import java.net.URLStreamHandler

object NetworkStandIn {
    private class ToStubs : URLStreamHandler() {
        override fun openConnection(u: URL): URLConnection =
            URL("http://127.0.0.1:" + System.getProperty("stubs.port") + "/" + u.host + u.file).openConnection()
    }

    /** Installs the handler once a JVM; a later call finds it in place and leaves it. */
    fun install() {
        try {
            // Only https is sent to the local server; returning null keeps Java's own handlers for
            // other protocols.
            URL.setURLStreamHandlerFactory { protocol -> if (protocol == "https") ToStubs() else null }
        } catch (alreadySet: Error) {
        }
    }
}
