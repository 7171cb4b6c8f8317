/*
 * Host stand-in for the start command: does Android's part and no more. It starts the Tile device
 * stand-ins: over HTTP on the hotspot address setting (tile.apHost) and on 127.0.0.1 (the WiFi it
 * joins), and a new Tile advertising over Bluetooth LE to a phone with Bluetooth on and allowed.
 * It launches MainActivity under Robolectric as the launcher icon would, runs its main looper and
 * prints what the screen shows and the page the WebView loaded. -Dtaps="A|B" then taps the views
 * with those texts (or first lines) in turn; "HINT=TEXT" types into a field, "back" presses Back,
 * "wait:N" lets N seconds pass on the app's clock, "relaunch" closes the app and starts it again.
 */
package com.renmeria.tile.stubs

import android.os.Looper
import com.renmeria.tile.MainActivity
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class Launcher {
    @Test
    fun start() {
        val tile = TileDevice(System.getProperty("tile.apHost", "127.0.0.2")).start()
        val home = TileDevice("127.0.0.1").start()
        BleTile.phoneWithBluetooth()
        BleTile("Tile-1A2B", "AA:BB:CC:DD:EE:01", listOf(Triple("Home", -48, true), Triple("Cafe", -80, false)),
            "tile-pass", "http://127.0.0.1/").advertise()
        try {
            var app = Robolectric.buildActivity(MainActivity::class.java).setup()
            show("launch", app.get())
            for (step in System.getProperty("taps", "").split("|").filter { it.isNotBlank() }) {
                when {
                    step == "back" -> { app.get().onBackPressed(); Screen.settle() }
                    step == "relaunch" -> {
                        app.pause().stop().destroy()
                        app = Robolectric.buildActivity(MainActivity::class.java).setup()
                    }
                    step.startsWith("wait:") -> {
                        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(step.drop(5).toLong()))
                    }
                    "=" in step -> { Screen.field(app.get(), step.substringBefore("=")).setText(step.substringAfter("=")) }
                    else -> Screen.tap(app.get(), step)
                }
                show(step, app.get())
            }
        } finally {
            tile.stop()
            home.stop()
        }
    }

    private fun show(step: String, a: MainActivity) {
        Screen.settle(1_000)
        println("== $step" + if (a.isFinishing) " (app closed)" else "")
        println(Screen.describe(a))
    }
}
