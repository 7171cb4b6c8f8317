package com.renmeria.tile

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Looper
import android.webkit.JsResult
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import com.renmeria.tile.stubs.Screen
import com.renmeria.tile.stubs.TileDevice
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork

/** Jobs 2, 3, 9 and 10: finding the Tile, hotspot setup, the firmware file and links. */
@RunWith(RobolectricTestRunner::class)
class SearchTest {
    private val ctx = RuntimeEnvironment.getApplication()
    private val prefs = ctx.getSharedPreferences("tile", Context.MODE_PRIVATE)
    /**
     * Stop actions rather than devices, so both stub devices and the plain HttpServer below can be
     * shut down the same way.
     */
    private val servers = mutableListOf<() -> Unit>()

    @After fun stopServers() = servers.forEach { it() }

    private fun tile(host: String) = TileDevice(host).start().also { servers.add(it::stop) }

    private fun app(savedHost: String? = null): ActivityController<MainActivity> {
        // welcomed skips the first-launch screen. Putting a null host removes the key, so app()
        // with no argument starts with no saved host.
        prefs.edit().putBoolean("welcomed", true).putString("host", savedHost).apply()
        return Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    private fun launch(savedHost: String? = null) = app(savedHost).get()

    /**
     * Twelve seconds is long enough for a search round to end and the failure panel to show.
     */
    private fun roundEnds() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12))

    /**
     * Setting mainFrame to false marks the request as a subresource, such as an image, rather than
     * the page itself.
     */
    private fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    private fun wifiCallbacks(a: Activity) =
        shadowOf(a.getSystemService(ConnectivityManager::class.java)).networkCallbacks

    /** From the failure panel to the hotspot request: the callback that request registered. */
    private fun askForHotspot(a: Activity): ConnectivityManager.NetworkCallback {
        roundEnds()
        Screen.tap(a, "Set up new Tile")
        // Comparing callback sets before and after the tap isolates the one the hotspot request
        // registered. single() fails if there is none or more than one.
        val before = wifiCallbacks(a).toSet()
        Screen.tap(a, "Set up with the Tile hotspot instead")
        return (wifiCallbacks(a) - before).single()
    }

    @Test
    fun findsTileOnSavedHostAndSavesItButNeverTheHotspot() {
        tile("127.0.0.1")
        val a = launch("127.0.0.1")
        assertEquals("http://127.0.0.1/", Screen.page(a))
        // A found host is also saved to the alarm preferences, where the reminder code keeps it.
        assertEquals("127.0.0.1", ctx.getSharedPreferences("tile_alarms", Context.MODE_PRIVATE).getString("host", null))
        stopServers()
        tile("127.0.0.2")                          // the hotspot address setting in tests
        val b = launch()
        // A device on the hotspot address is shown but never saved as the host.
        assertEquals("http://127.0.0.2/", Screen.page(b))
        assertNull(prefs.getString("host", null))
    }

    @Test
    fun notATileThenNothingAnsweringShowsTheFailurePanel() {
        // The server answers /status with a mode other than the Tile's, so the app must not load
        // its page.
        val other = HttpServer.create(InetSocketAddress("127.0.0.1", 80), 0).apply {
            createContext("/status") { ex ->
                val body = "{\"mode\":\"clock\"}".toByteArray()
                ex.sendResponseHeaders(200, body.size.toLong()); ex.responseBody.use { it.write(body) }
            }
            start()
        }
        servers.add { other.stop(0) }
        val a = launch("127.0.0.1")
        assertNull(Screen.page(a))
        roundEnds()
        assertTrue(Screen.texts(a).containsAll(listOf("Retry", "Set up new Tile")))
        assertTrue(Screen.texts(a).any { it.startsWith("Couldn't find Tile.") })
        // A WiFi network coming up starts a new search.
        wifiCallbacks(a).forEach { it.onAvailable(ShadowNetwork.newInstance(7)) }
        Screen.settle()
        assertTrue(Screen.texts(a).contains("Looking for your Tile…"))
    }

    @Test
    fun mdnsFindIsResolvedProbedAndConnected() {
        tile("127.0.0.3")
        val a = launch()
        val nsd = shadowOf(a.getSystemService(NsdManager::class.java))
        val found = NsdServiceInfo().apply { serviceName = "Tile"; serviceType = "_tile._tcp." }
        // A service found by discovery still has to be resolved before its address can be probed.
        nsd.getDiscoveryListeners("_tile._tcp.")!!.single().onServiceFound(found)
        Screen.settle()
        found.hostAddresses = listOf(InetAddress.getByName("127.0.0.3"))
        nsd.getResolveListeners(found)!!.single().onServiceResolved(found)
        assertEquals("http://127.0.0.3/", Screen.page(a))
        // Unlike the hotspot, a Tile found by mDNS is saved as the host.
        assertEquals("127.0.0.3", prefs.getString("host", null))
    }

    @Test
    fun mainFramePageErrorSearchesAgain() {
        tile("127.0.0.1")
        val a = launch("127.0.0.1")
        assertEquals("http://127.0.0.1/", Screen.page(a))
        val web = Screen.web(a)
        val err = object : WebResourceError() {
            override fun getErrorCode() = android.webkit.WebViewClient.ERROR_CONNECT
            override fun getDescription() = "gone"
        }
        // An error on a subresource is ignored and the page stays shown.
        shadowOf(web).webViewClient.onReceivedError(web, request("http://127.0.0.1/x.png", false), err)
        assertTrue(Screen.describe(a).contains("page: http://127.0.0.1/"))
        stopServers()
        // A main-frame error with the server gone starts a new search.
        shadowOf(web).webViewClient.onReceivedError(web, request("http://127.0.0.1/"), err)
        assertTrue(Screen.texts(a).contains("Looking for your Tile…"))
    }

    @Test
    fun hotspotSetupLoadsPageThenGoesBackToHomeWifi() {
        val a = launch()
        val requested = askForHotspot(a)
        assertTrue(Screen.texts(a).contains("Pick your Tile (“Tile-…”) in the popup to connect…"))
        requested.onAvailable(ShadowNetwork.newInstance(9))
        assertEquals("http://127.0.0.2/", Screen.page(a))
        assertTrue(Screen.texts(a).contains("Done — back to my WiFi"))
        Screen.tap(a, "Done — back to my WiFi")
        assertTrue(Screen.texts(a).contains("Switching back to your WiFi…"))
        // The search begins 2.5 seconds after "Switching back", which gives the phone time to
        // return to its own WiFi.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2_500))
        assertTrue(Screen.texts(a).contains("Looking for your Tile…"))
        // The user dismisses the system picker on a second try.
        askForHotspot(a).onUnavailable()
        Screen.settle()
        assertTrue(Screen.texts(a).any { it.startsWith("Couldn't join the Tile hotspot.") })
    }

    @Test
    fun rotatingWhileASearchIsDueLeavesTheOldScreenQuiet() {
        val app = app()
        val a = app.get()
        askForHotspot(a).onAvailable(ShadowNetwork.newInstance(9))
        assertEquals("http://127.0.0.2/", Screen.page(a))
        Screen.tap(a, "Done — back to my WiFi")
        // Recreating the activity during the 2.5-second delay must still leave the new activity
        // searching once the delay ends.
        app.recreate()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2_500))
        assertTrue(Screen.texts(app.get()).contains("Looking for your Tile…"))
    }

    @Test
    fun firmwareChooserAnswersThePickedFileOrNull() {
        tile("127.0.0.1")
        val a = launch("127.0.0.1")
        Screen.page(a)
        val web = Screen.web(a)
        val answers = mutableListOf<Array<Uri>?>()
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("*/*")
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT)
        }
        val picked = Uri.parse("content://files/tile-fw.bin")
        // The first pass returns a picked file with RESULT_OK, and the second cancels with no
        // data.
        for (result in listOf(Intent().setData(picked), null)) {
            assertTrue(shadowOf(web).webChromeClient.onShowFileChooser(web, { answers.add(it) }, params))
            val chooser = shadowOf(a).nextStartedActivityForResult
            assertEquals(Intent.ACTION_CHOOSER, chooser.intent.action)
            shadowOf(a).callOnActivityResult(chooser.requestCode,
                if (result != null) Activity.RESULT_OK else Activity.RESULT_CANCELED, result)
        }
        assertEquals(listOf(picked), answers[0]!!.toList())
        // A cancelled chooser must still answer the page's callback, with null.
        assertNull(answers[1])
    }

    @Test
    fun localLinksStayInsideOthersOpenOutsideAndBeforeUnloadIsConfirmed() {
        val a = launch()
        val web = Screen.web(a)
        val client = shadowOf(web).webViewClient
        // .local names over http and the 10/8, 192.168/16 and 172.16–172.31 ranges stay inside the
        // WebView.
        for (url in listOf("http://tile.local/settings", "http://10.1.2.3/", "http://192.168.0.7/",
                "http://172.16.0.5/", "http://172.31.9.9/"))
            assertFalse(url, client.shouldOverrideUrlLoading(web, request(url)))
        // These open in another app: https even to .local, addresses just outside those ranges, a
        // public name and a three-part address.
        for (url in listOf("https://tile.local/", "http://172.32.0.1/", "http://192.169.0.1/",
                "http://example.com/help", "http://1.2.3/")) {
            assertTrue(url, client.shouldOverrideUrlLoading(web, request(url)))
            val opened = shadowOf(a).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, opened.action)
            assertEquals(url, opened.dataString)
        }
        var confirmed = false
        val result = JsResult(JsResult.ResultReceiver { confirmed = it.result })
        // The leave-page prompt is confirmed automatically.
        assertTrue(shadowOf(web).webChromeClient.onJsBeforeUnload(web, "http://tile.local/", "Leave?", result))
        assertTrue(confirmed)
    }
}
