package com.renmeria.tile

import android.app.Activity
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Looper
import com.renmeria.tile.stubs.BleTile
import com.renmeria.tile.stubs.Screen
import com.renmeria.tile.stubs.TileDevice
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Jobs 4, 5 and 6: Bluetooth setup, recovering from a failed join, changing WiFi from the page. */
@RunWith(RobolectricTestRunner::class)
class BleSetupTest {
    private val ctx = RuntimeEnvironment.getApplication()
    private val prefs = ctx.getSharedPreferences("tile", Context.MODE_PRIVATE)
    /**
     * The adapter's shadow lets tests turn Bluetooth off and on between the setup gates.
     */
    private val adapter = shadowOf(ctx.getSystemService(BluetoothManager::class.java).adapter)
    /**
     * The entries are SSID, RSSI and secured. The screen shows -48 secured as "Strong · Secured"
     * and -80 open as "Weak · Open".
     */
    private val nets = listOf(Triple("Cafe", -80, false), Triple("Home", -48, true))
    private val http = mutableListOf<TileDevice>()

    @After fun stopServers() = http.forEach { it.stop() }

    /**
     * Each tile advertises as soon as it is made, so it can be found by the very next scan. caps
     * and mtu vary the tile's reported capabilities and the size of its Bluetooth writes.
     */
    private fun bleTile(name: String = "Tile-1A2B", address: String = "AA:BB:CC:DD:EE:01", caps: Int = 5, mtu: Int = 247) =
        BleTile(name, address, nets, "tile-pass", "http://127.0.0.1/", caps, mtu).also { it.advertise() }

    /** First launch, "Set up a Tile". */
    private fun setup(): MainActivity {
        // Clearing the "tile" preferences removes any saved host and the welcomed flag, so the
        // activity opens as on a first launch with "Set up a Tile".
        prefs.edit().clear().apply()
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Screen.tap(a, "Set up a Tile")
        return a
    }

    private fun title(a: Activity) = Screen.texts(a).first()
    /**
     * Advances the main looper's clock so that posts delayed by up to the given seconds run.
     */
    private fun idle(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    private fun joinWith(a: Activity, password: String) {
        Screen.field(a, "WiFi password").setText(password)
        Screen.tap(a, "Connect")
    }

    @Test
    fun gatesThenListPickNetworksPasswordAndConnected() {
        val a = setup()
        assertEquals("No Bluetooth", title(a))
        shadowOf(ctx.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
        adapter.setEnabled(false)
        Screen.tap(a, "Cancel")
        // Waits out the search round started after Cancel, so "Set up new Tile" is offered.
        idle(12)
        Screen.tap(a, "Set up new Tile")
        assertEquals("Allow Bluetooth", title(a))
        Screen.tap(a, "Allow")
        val ask = shadowOf(a).lastRequestedPermission
        shadowOf(ctx).grantPermissions(*ask.requestedPermissions)
        // The grant results are all zeros, which equals PackageManager.PERMISSION_GRANTED for
        // every permission asked.
        a.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, IntArray(2))
        Screen.settle()
        assertEquals("Turn on Bluetooth", title(a))
        Screen.tap(a, "Turn on Bluetooth")
        val turnOn = shadowOf(a).nextStartedActivityForResult
        adapter.setEnabled(true)
        shadowOf(a).callOnActivityResult(turnOn.requestCode, Activity.RESULT_OK, null)
        Screen.settle()

        val tile = bleTile()
        bleTile("Tile-9C3D", "AA:BB:CC:DD:EE:02")
        Screen.settle()
        assertEquals("Tiles found", title(a))
        assertTrue(Screen.texts(a).containsAll(listOf("Tile-1A2B", "Tile-9C3D")))
        Screen.tap(a, "Tile-1A2B")
        // Picking a tile with caps 5 makes it flash once, through the identify step in onReady.
        assertEquals(1, tile.flashes)
        val texts = Screen.texts(a)
        // The stronger Home (-48) must be listed above Cafe (-80).
        assertTrue(texts.indexOf("Home\nStrong · Secured") in 0 until texts.indexOf("Cafe\nWeak · Open"))
        Screen.tap(a, "Home")
        // A 65-character password is refused on the phone with a message and never reaches the
        // tile.
        joinWith(a, "x".repeat(65))
        assertTrue(Screen.texts(a).contains("That password is too long."))
        joinWith(a, "tile-pass")
        assertEquals("Tile is connected!", title(a))
        // The host is taken from the URL that the tile reported after joining.
        assertEquals("127.0.0.1", prefs.getString("host", null))
    }

    @Test
    fun noScanCapabilityAsksTheNameAndASilentTileTimesOut() {
        BleTile.phoneWithBluetooth()
        bleTile(caps = 1)
        val a = setup()
        Screen.tap(a, "Tile-1A2B")
        assertEquals("WiFi details", title(a))
        Screen.tap(a, "Connect")
        assertEquals("Enter the WiFi name", Screen.field(a, "WiFi name").error)
        Screen.tap(a, "Cancel")

        // answers = false makes the tile accept the connection but never reply, so after 15
        // seconds the connect timeout screen shows.
        bleTile("Tile-0000", "AA:BB:CC:DD:EE:03").answers = false
        val b = setup()
        Screen.tap(b, "Tile-0000")
        idle(15)
        assertEquals("Couldn't connect to Tile", title(b))
    }

    @Test
    fun changeWifiFromThePageListsAllTilesOrPicksTheNamedOne() {
        http.add(TileDevice("127.0.0.1").start())
        prefs.edit().putBoolean("welcomed", true).putString("host", "127.0.0.1").apply()
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertNotNull(Screen.page(a))
        BleTile.phoneWithBluetooth()
        val tile = bleTile()
        bleTile("Tile-9C3D", "AA:BB:CC:DD:EE:02")
        val bridge = shadowOf(Screen.web(a)).getJavascriptInterface("TileApp") as MainActivity.AppBridge
        // A blank name lists every advertising tile.
        bridge.changeWifi(" ")
        Screen.settle()
        assertEquals("Tiles found", title(a))
        // The name is matched without regard to case ("tile-1a2b" finds "Tile-1A2B") and goes
        // straight to that tile's network list.
        bridge.changeWifi("tile-1a2b")
        Screen.settle()
        assertEquals(1, tile.flashes)
        assertEquals("Choose your WiFi", title(a))
    }

    @Test
    fun failedJoinReturnsToThePasswordThroughErrorWatchAndRetry() {
        BleTile.phoneWithBluetooth()
        val tile = bleTile()
        val a = setup()
        Screen.tap(a, "Tile-1A2B")
        Screen.tap(a, "Home")
        joinWith(a, "wrong")
        assertEquals(listOf("Password for “Home”", "Tile couldn't join “Home”. Check the password and try again."),
            Screen.texts(a).take(2))

        // Tile drops Bluetooth to join, fails, and advertises again (the red cross).
        tile.dropsOnJoin = true
        joinWith(a, "wrong")
        assertTrue(Screen.texts(a).any { it.startsWith("Tile saved your WiFi details") })
        tile.advertise()
        Screen.settle()
        assertEquals("Password for “Home”", title(a))

        // This time it stays silent through the patient window; Retry finds it by name.
        joinWith(a, "wrong")
        // 101 seconds outlast the patient window, so the new advert is found only through Retry.
        idle(101)
        tile.advertise()
        Screen.tap(a, "Retry")
        assertEquals("Password for “Home”", title(a))
        // Each of the three connections flashes the tile once.
        assertEquals(3, tile.flashes)
    }

    @Test
    fun failureWatchIgnoresOtherTilesAndResultsOnceTheTileIsFound() {
        BleTile.phoneWithBluetooth()
        val tile = bleTile().apply { dropsOnJoin = true }
        val a = setup()
        Screen.tap(a, "Tile-1A2B")
        Screen.tap(a, "Home")
        joinWith(a, "tile-pass")
        val watch = a.failWatchCb!!
        bleTile("Tile-9C3D", "AA:BB:CC:DD:EE:02")
        Screen.settle()
        assertTrue(Screen.texts(a).any { it.startsWith("Tile saved your WiFi details") })

        http.add(TileDevice("127.0.0.2").start())  // the Tile came up on the WiFi instead
        // Gives the search time to probe the new device and load its page.
        idle(3)
        assertEquals("http://127.0.0.2/", Screen.page(a))
        assertNull(a.failWatchCb)
        // Calls the old callback directly to prove a stale watch changes nothing: no password
        // screen and no new flash.
        watch.onScanResult(1, tile.advert)
        Screen.settle()
        assertFalse(Screen.texts(a).contains("Password for “Home”"))
        assertEquals(1, tile.flashes)
    }

    @Test
    fun improvSegmentsFramesToTheMtuAndDropsResultsWithABadChecksum() {
        BleTile.phoneWithBluetooth()
        val tile = bleTile(mtu = 23)
        val got = mutableListOf<Pair<Int, List<String>>>()
        var ready = -1
        val improv = ImprovBle(ctx, tile.device, object : ImprovBle.Listener {
            override fun onReady(state: Int, caps: Int) { ready = caps }
            override fun onState(state: Int) {}
            override fun onError(error: Int) {}
            override fun onResult(cmd: Int, items: List<String>) { got.add(cmd to items) }
            override fun onDisconnected() {}
        })
        improv.connect()
        Screen.settle()
        assertEquals(5, ready)
        // The frame is command, length, SSID length, 4 SSID bytes, password length, 50 password
        // bytes and checksum: 1+1+1+4+1+50+1 = 59. At 20 bytes per write that splits into 20, 20
        // and 19.
        improv.sendWifi("Cafe", "p".repeat(50))   // a 59-byte frame; the Tile checks its checksum
        Screen.settle()
        assertEquals(listOf(20, 20, 19), tile.writeSizes)
        assertEquals(listOf(1 to listOf("http://127.0.0.1/")), got)

        got.clear()
        // Both frames carry command 3, data length 2 and the one-byte string "A". Only 0x47, the
        // low byte of 3+2+1+0x41, is a valid checksum, so the 0x00 frame is dropped.
        tile.notify(BleTile.RESULT, byteArrayOf(3, 2, 1, 0x41, 0x00))
        tile.notify(BleTile.RESULT, byteArrayOf(3, 2, 1, 0x41, 0x47))
        Screen.settle()
        assertEquals(listOf(3 to listOf("A")), got)
    }
}
