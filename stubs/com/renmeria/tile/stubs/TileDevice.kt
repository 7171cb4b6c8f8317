/*
 * Tile device stand-in (HTTP): a plain replacement for a Tile on the WiFi, for runs and tests on
 * this machine's loopback. It serves GET /status, a small JSON status holding "mode" and "lamp"
 * from its own state, and GET /, a plain page whose script calls the app's TileApp bridge and
 * that has a file input for firmware. Not the Tile's firmware; nothing else is served.
 */
package com.renmeria.tile.stubs

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress

class TileDevice(val host: String, private val port: Int = 80) {
    var mode = "clock"
    var lamp = 40
    private var server: HttpServer? = null

    fun start(): TileDevice {
        server = HttpServer.create(InetSocketAddress(host, port), 0).apply {
            createContext("/status") { ex ->
                reply(ex, "application/json", "{\"mode\":\"$mode\",\"lamp\":$lamp}")
            }
            createContext("/") { ex -> reply(ex, "text/html", PAGE) }
            start()
        }
        return this
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    private fun reply(ex: com.sun.net.httpserver.HttpExchange, type: String, body: String) {
        val bytes = body.toByteArray()
        ex.responseHeaders.add("Content-Type", type)
        ex.sendResponseHeaders(200, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    companion object {
        // The reminders and focus shapes are the ones written at the top of TileAlarms.
        private const val PAGE = """<!doctype html><html><body>
<h1>Tile</h1>
<button onclick="TileApp.changeWifi('')">Change WiFi</button>
<button onclick="TileApp.syncReminders(JSON.stringify([{id:1,name:'Stretch',hour:7,min:30,on:1}]))">Save reminders</button>
<button onclick="TileApp.focusState(JSON.stringify({on:1,name:'Deep work'}))">Start focus</button>
<button onclick="TileApp.focusState(JSON.stringify({on:0}))">End focus</button>
<button onclick="TileApp.reminderDismissed()">Dismiss reminder</button>
<input type="file" name="firmware">
</body></html>"""
    }
}
