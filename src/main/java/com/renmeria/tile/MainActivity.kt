/*
 * Hosts a Tile's web controls in a WebView and shows native screens to find a Tile or set one up
 * when none answers. startSearch probes the saved address and the hotspot address over HTTP in
 * parallel and runs mDNS discovery; the first probe that passes calls connect, which loads the
 * Tile's page. Setup runs either over Bluetooth LE (scan, pick, ImprovBle connection, network
 * choice, send WiFi details) or by joining the Tile's hotspot through a WifiNetworkSpecifier
 * request. Network, NSD, probe and scan callbacks post back to the main handler and compare a
 * captured generation (searchId for search, bleGen for BLE), so results from an older attempt are
 * dropped. After WiFi details are sent, patientUntil turns the search into a repeating 90-second
 * window while a BLE scan watches the same Tile.
 */
package com.renmeria.tile

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.NotificationManager
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.Uri
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.net.wifi.WifiNetworkSpecifier
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.ParcelUuid
import android.os.PatternMatcher
import android.os.SystemClock
import android.provider.Settings
import android.text.InputType
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.WindowInsets
import android.webkit.JavascriptInterface
import android.webkit.JsResult
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import java.net.HttpURLConnection
import java.net.Inet4Address
import java.net.InetAddress
import java.net.URL
import java.util.LinkedHashMap
import java.util.LinkedHashSet
import java.util.concurrent.Executors
import kotlin.collections.ArrayDeque

class MainActivity : Activity() {

    companion object {
        private const val TAG = "TileApp"
        // The hotspot address; the system property points runs and tests at this machine.
        private val AP_HOST = System.getProperty("tile.apHost", "192.168.4.1")
        private const val AP_SSID_PREFIX = "Tile"
        /**
         * Length of one search round. When it ends, the round either starts again (inside the
         * patient window) or shows the "Couldn't find Tile" panel.
         */
        private const val SEARCH_TIMEOUT_MS = 12_000L
        private const val BLE_SCAN_MS = 20_000L
        private const val BLE_CONNECT_MS = 15_000L
        /**
         * Time allowed after sending WiFi details for Tile to report success over BLE. After that,
         * sendWifi's timeout drops BLE and hands over to searchAfterSetup.
         */
        private const val BLE_JOIN_MS = 90_000L
        /**
         * The four request codes are distinct so onActivityResult and onRequestPermissionsResult
         * can tell which request is answering.
         */
        private const val REQ_FILE = 42
        private const val REQ_BT_PERMS = 43
        private const val REQ_BT_ON = 44
        private const val REQ_NOTIF = 45

        // Tile's charcoal + amber palette for the native setup screens.
        private val BG = Color.parseColor("#0B0B0B")
        private val SURFACE = Color.parseColor("#141414")
        private val AMBER = Color.parseColor("#FF6B1A")
        private val TEXT = Color.parseColor("#F2F2F2")
        private val TEXT_DIM = Color.parseColor("#8A8A8A")

        /**
         * Shown by searchAfterSetup, and by startSearch on every round while
         * SystemClock.elapsedRealtime() is below patientUntil.
         */
        private const val JOINING_MSG =
            "Tile saved your WiFi details and is connecting. This can take up to a minute.\n\n" +
            "• Green tick on Tile = connected, the controls open here by themselves\n" +
            "• Red cross = wrong password, or Tile can't see the network (it needs 2.4 GHz WiFi). " +
            "You'll be taken back to try again"
    }

    /**
     * Network, NSD, probe, scan and JavaScript bridge callbacks post here so view and field
     * changes happen on the main thread.
     */
    internal val main = Handler(Looper.getMainLooper())
    /**
     * Unbounded cached pool that runs each HTTP probe as its own task. onDestroy calls shutdownNow
     * on it, which interrupts probes still running.
     */
    private val io = Executors.newCachedThreadPool()
    private lateinit var cm: ConnectivityManager
    private lateinit var nsd: NsdManager
    /**
     * Keys used here: "host" (last non-hotspot address), "welcomed" (first-launch choice made) and
     * "alarmPermsAsked" (notification prompt already shown).
     */
    private val prefs by lazy { getSharedPreferences("tile", MODE_PRIVATE) }

    private lateinit var root: FrameLayout
    private lateinit var web: WebView
    private lateinit var statusPanel: LinearLayout
    private lateinit var statusText: TextView
    private lateinit var spinner: ProgressBar
    private lateinit var retryBtn: Button
    private lateinit var setupBtn: Button
    private lateinit var doneSetupBtn: Button
    private lateinit var setupScroll: ScrollView
    private lateinit var setupBox: LinearLayout

    private var fileCallback: ValueCallback<Array<Uri>>? = null
    private var homeWifi: Network? = null          // current WiFi network, rebound after hotspot setup
    private var setupNet: Network? = null          // Tile hotspot, while it is bound
    /**
     * Search generation. startSearch increments it and every timeout, probe result and NSD
     * callback compares the value it captured. showWelcome, startSetup and startBleSetup also
     * increment it, which orphans a running search without starting a new one.
     */
    internal var searchId = 0
    /**
     * Non-null only between connect and the next startSearch. Probe results and NSD finds check it
     * so that only the first passing probe connects.
     */
    internal var connectedHost: String? = null
    private var resolving = false // one in-flight NsdManager resolve per platform rules
    /**
     * Holds only listeners whose discoverServices call did not throw, so stopDiscovery stops
     * exactly those.
     */
    private val discoveryListeners = mutableListOf<NsdManager.DiscoveryListener>()
    /**
     * FIFO of found services waiting for pumpResolve. stopDiscovery clears it, so finds from an
     * old search are never resolved.
     */
    internal val resolveQueue = ArrayDeque<NsdServiceInfo>()
    private var wifiCallback: ConnectivityManager.NetworkCallback? = null
    private var setupCallback: ConnectivityManager.NetworkCallback? = null
    /**
     * SystemClock.elapsedRealtime deadline. 0 (set by connect and startBleSetup) turns the patient
     * window off, so a failed round shows the failure panel.
     */
    internal var patientUntil = 0L        // after sending WiFi: keep retrying nicely
    /**
     * Set by the Retry button from retrySsid. Cleared by connect and by the "Set up new Tile"
     * button.
     */
    internal var pendingPasswordSsid: String? = null

    // --- Wireless setup (WiFi Improv over Bluetooth) ---
    internal var retrySsid: String? = null      // network + device to retry after a credential failure
    private var retryDevice: String? = null
    internal var failWatchCb: ScanCallback? = null
    /**
     * Set outside this class. stopBle resets it to 0, and pickTile's connect timeout treats any
     * non-zero value as Tile having answered. requestNetworks tests its CAP_SCAN bit.
     */
    internal var improvCaps = 0
    internal var bleGen = 0                     // bumps on every new BLE session; stale callbacks bail
    internal var improv: ImprovBle? = null
    private var bleScanCb: ScanCallback? = null
    /**
     * Keyed by device address, so repeated advertisements of one Tile add only one entry.
     * Insertion order is the order the buttons appear in.
     */
    private val bleFound = LinkedHashMap<String, Pair<BluetoothDevice, String>>()
    /**
     * Device name to pick automatically once scanned, matched case-insensitively. Null lists every
     * Tile found. Every "Try again" or "Search again" passes it back into startBleSetup.
     */
    private var bleTarget: String? = null
    private var bleDeviceName = ""
    internal var bleSsid = ""
    /**
     * True from sendWifi until bleSuccess or stopBle. It makes bleSuccess act once and stops the
     * join and connect timeouts from firing late.
     */
    internal var bleJoining = false
    /**
     * handleBack and pickTile's timeout compare this to literal titles, so changing "Welcome to
     * Tile" or the "Connecting to …" text changes their behaviour.
     */
    private var setupTitle = ""
    private var setupMsgView: TextView? = null

    /**
     * System services are fetched before anything else uses them, and the views are built before
     * watchWifi because its callback reads setupScroll. A first launch (no saved host and the
     * welcome never answered) shows the welcome. Any other launch searches at once.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        cm = getSystemService(ConnectivityManager::class.java)
        nsd = getSystemService(NsdManager::class.java)
        buildUi()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            onBackInvokedDispatcher.registerOnBackInvokedCallback(
                android.window.OnBackInvokedDispatcher.PRIORITY_DEFAULT
            ) { handleBack() }
        }
        // Registered before the first search so homeWifi can be filled in. Its onAvailable can
        // also start a search on its own when the wizard is not showing.
        watchWifi()
        if (prefs.getString("host", null) == null && !prefs.getBoolean("welcomed", false)) {
            showWelcome()          // first launch
        } else {
            startSearch()
        }
    }

    /** First launch: let the user choose between setting up a new Tile and finding one. */
    private fun showWelcome() {
        searchId++ // orphan any discovery callbacks
        setupScreen(
            "Welcome to Tile",
            "Let's set up your Tile. Plug it in and keep your phone close - it takes about a minute.",
            false
        ) { box ->
            box.addView(pill("Set up a Tile", true) {
                // The welcomed flag is written before leaving the screen, so a later launch skips
                // the welcome even if this setup is abandoned.
                prefs.edit().putBoolean("welcomed", true).apply()
                startBleSetup(null)
            }, fullWidth(28))
            box.addView(link("My Tile is already set up") {
                prefs.edit().putBoolean("welcomed", true).apply()
                startSearch()
            }, fullWidth(16))
            // No Bluetooth dead-end is covered inside startBleSetup itself.
        }
    }

    /**
     * Stops BLE work, the failure watch and NSD discovery, unregisters both network callbacks,
     * unbinds the process, drops pending posts, stops the probe pool and destroys the WebView, all
     * before super.onDestroy.
     */
    override fun onDestroy() {
        stopBle()
        stopFailureWatch()
        stopDiscovery()
        wifiCallback?.let { runCatching { cm.unregisterNetworkCallback(it) } }
        setupCallback?.let { runCatching { cm.unregisterNetworkCallback(it) } }
        // Returns the process to default network routing in case the hotspot or home WiFi is still
        // bound.
        cm.bindProcessToNetwork(null)
        main.removeCallbacksAndMessages(null)
        io.shutdownNow()
        web.destroy()
        super.onDestroy()
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The enable-Bluetooth result code is ignored. The adapter's actual state decides whether
        // setup restarts with the same target or the "Bluetooth is off" message appears.
        if (requestCode == REQ_BT_ON) {
            if (bluetoothAdapter()?.isEnabled == true) startBleSetup(bleTarget)
            else bleMessage("Bluetooth is off", "Turn on Bluetooth to set up Tile, or use the Tile hotspot instead.", true)
            return
        }
        if (requestCode != REQ_FILE) return
        // A cancelled pick or a missing Uri answers the page's file chooser with null. The stored
        // callback is then dropped so the next chooser starts fresh.
        val uri = if (resultCode == RESULT_OK) data?.data else null
        fileCallback?.onReceiveValue(uri?.let { arrayOf(it) })
        fileCallback = null
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() = handleBack()

    /**
     * Checked in order: wizard, WebView history, then finish. On the welcome screen the first
     * check is skipped and the WebView is hidden, so back closes the app instead of starting a
     * search.
     */
    private fun handleBack() {
        // During setup, back leaves the wizard (and cancels a running BLE session).
        if (setupScroll.visibility == View.VISIBLE && setupTitle != "Welcome to Tile") {
            cancelBleSetup(); return
        }
        if (web.visibility == View.VISIBLE && web.canGoBack()) web.goBack() else finish()
    }

    // --- WiFi tracking ------------------------------------------------------

    private fun watchWifi() {
        // Dropping the INTERNET capability lets WiFi networks without internet, such as a Tile
        // hotspot, match this callback too.
        val req = NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .build()
        wifiCallback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                main.post {
                    // homeWifi is updated even while the hotspot is bound, so finishSetup can
                    // rebind to the current home network afterwards.
                    homeWifi = network
                    if (setupNet == null) {
                        // While setupNet is set, the process stays bound to the hotspot and no
                        // search starts.
                        cm.bindProcessToNetwork(network)
                        // Only react when not already connected to Tile and never mid-wizard.
                        if (connectedHost == null && setupScroll.visibility != View.VISIBLE) startSearch()
                    }
                }
            }
            override fun onLost(network: Network) {
                main.post {
                    // Cleared only if the network that was lost is the one remembered. Losing an
                    // older network leaves the newer one in place.
                    if (homeWifi == network) homeWifi = null
                    if (setupNet == null) cm.bindProcessToNetwork(null)
                }
            }
        }
        cm.registerNetworkCallback(req, wifiCallback!!)
    }

    /**
     * The hotspot wins over home WiFi. Null means probe connections use the default route.
     */
    private fun activeNet(): Network? = setupNet ?: homeWifi

    // --- Discovery: find Tile on the home network ---------------------------

    /** After WiFi details were sent: switch to the patient search. */
    internal fun searchAfterSetup() {
        // Opens a 90-second patient window. Removing the saved host leaves AP_HOST and mDNS
        // results as the only probe targets until Tile is found again.
        patientUntil = SystemClock.elapsedRealtime() + 90_000
        prefs.edit().remove("host").apply()
        showStatus(JOINING_MSG, true)
        // The first search starts 3 s later, but the failure watch starts now.
        main.postDelayed({ startSearch() }, 3_000)
        startFailureWatch()
    }

    /** Scans for the Tile being set up while it joins the WiFi; the callback handles what it finds. */
    private fun startFailureWatch() {
        stopFailureWatch()
        // Runs only when sendWifi has recorded retryDevice. Missing permissions or Bluetooth being
        // off skip the watch silently.
        val device = retryDevice ?: return
        if (!hasBlePermissions()) return
        val scanner = bluetoothAdapter()?.takeIf { it.isEnabled }?.bluetoothLeScanner ?: return
        val cb = FailureWatchCallback(device, this)
        failWatchCb = cb
        val filter = ScanFilter.Builder().setServiceUuid(ParcelUuid(ImprovBle.SERVICE)).build()
        val settings = ScanSettings.Builder()
            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build()
        // If startScan throws, the field is cleared so stopFailureWatch does not stop a scan that
        // never ran. The identity check in the timeout below then does nothing, and it also leaves
        // a newer watch alone.
        if (runCatching { scanner.startScan(listOf(filter), settings, cb) }.isFailure) failWatchCb = null
        // Time-box the watch.
        main.postDelayed({ if (failWatchCb === cb) stopFailureWatch() }, 100_000)
    }

    /**
     * The field is nulled before stopScan, so calling this again, or from the timeout, is a no-op.
     */
    internal fun stopFailureWatch() {
        val cb = failWatchCb ?: return
        failWatchCb = null
        runCatching { bluetoothAdapter()?.bluetoothLeScanner?.stopScan(cb) }
    }

    /**
     * Each call starts a new round: it takes a new generation, forgets the current host, stops old
     * discovery, probes known addresses, restarts mDNS and arms the round timeout. Within the
     * patient window the timeout calls this again. For example, after searchAfterSetup, rounds
     * start at 3, 15, 27 … 87 s; the timeout at 99 s is past the 90 s deadline and shows the
     * failure panel.
     */
    private fun startSearch() {
        val gen = ++searchId
        connectedHost = null
        stopDiscovery()
        showStatus(
            if (SystemClock.elapsedRealtime() < patientUntil) JOINING_MSG else "Looking for your Tile…",
            true)

        // Direct probes: last known address, then the hotspot address.
        val candidates = LinkedHashSet<String>()
        // The ordered set keeps the saved host first and drops a second copy if it equals AP_HOST.
        prefs.getString("host", null)?.let { candidates.add(it) }
        candidates.add(AP_HOST)
        for (h in candidates) probeAsync(h, gen)

        // mDNS discovery for when the router hands out a different address.
        startDiscovery(gen)

        main.postDelayed({
            // A timeout from an older round, or one that fires after a connection, does nothing.
            if (gen != searchId || connectedHost != null) return@postDelayed
            if (SystemClock.elapsedRealtime() < patientUntil) {
                startSearch() // still inside the patient window: keep quietly trying
            } else {
                stopDiscovery()
                showStatus(
                    "Couldn't find Tile.\n\n" +
                    "• Make sure Tile is powered on\n" +
                    "• Phone and Tile must be on the same WiFi\n" +
                    "• Or join the “Tile-…” hotspot\n" +
                    "• New Tile? Tap “Set up new Tile”\n" +
                    "• Red cross on Tile = WiFi password was wrong, set up again",
                    false)
            }
        }, SEARCH_TIMEOUT_MS)
    }

    /**
     * The blocking probe runs on io. Only a passing probe that still matches the current
     * generation, with nothing connected yet, calls connect, so the first one wins.
     */
    private fun probeAsync(host: String, gen: Int) {
        io.execute {
            if (probe(host)) main.post { if (gen == searchId && connectedHost == null) connect(host) }
        }
    }

    /**
     * Connects through activeNet so the request goes over the hotspot or home WiFi. connectTimeout
     * and readTimeout are each 2.5 s. Tile is recognised only if the body contains both the "mode"
     * and "lamp" JSON keys; any exception, including HttpURLConnection's error for a 4xx/5xx
     * status, returns false.
     */
    private fun probe(host: String): Boolean = try {
        val url = URL("http://$host/status")
        val conn = (activeNet()?.openConnection(url) ?: url.openConnection()) as HttpURLConnection
        conn.connectTimeout = 2500
        conn.readTimeout = 2500
        conn.useCaches = false
        val body = try { conn.inputStream.bufferedReader().use { it.readText() } } finally { conn.disconnect() }
        body.contains("\"mode\"") && body.contains("\"lamp\"")
    } catch (e: Exception) {
        false
    }

    private fun startDiscovery(gen: Int) {
        // Each of the two service types gets its own listener, and both feed the same resolve
        // queue.
        for (type in listOf("_tile._tcp.", "_http._tcp.")) {
            val listener = object : NsdManager.DiscoveryListener {
                override fun onServiceFound(info: NsdServiceInfo) {
                    // Queue one at a time: NsdManager rejects concurrent resolves.
                    main.post {
                        // Finds from an older round, or after a connection, are dropped before
                        // queuing.
                        if (gen != searchId || connectedHost != null) return@post
                        resolveQueue.addLast(info)
                        pumpResolve(gen)
                    }
                }
                override fun onServiceLost(info: NsdServiceInfo) {}
                override fun onDiscoveryStarted(serviceType: String) {}
                override fun onDiscoveryStopped(serviceType: String) {}
                override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) {}
                override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) {}
            }
            // The listener is kept only if discoverServices returned without throwing.
            runCatching {
                nsd.discoverServices(type, NsdManager.PROTOCOL_DNS_SD, listener)
                discoveryListeners.add(listener)
            }
        }
    }

    /**
     * A resolve already running is not cancelled. Its callback still resets resolving, and
     * pumpResolve then stops on an empty queue or a stale generation.
     */
    internal fun stopDiscovery() {
        for (l in discoveryListeners) runCatching { nsd.stopServiceDiscovery(l) }
        discoveryListeners.clear()
        resolveQueue.clear()
    }

    /**
     * Keeps at most one resolve running. Each failure or success posts back, clears resolving and
     * pulls the next entry, so three found services are resolved one after another. A stale
     * generation stops the chain before anything is dequeued.
     */
    internal fun pumpResolve(gen: Int) {
        if (resolving || gen != searchId) return
        val info = resolveQueue.removeFirstOrNull() ?: return
        resolving = true
        nsd.resolveService(info, object : NsdManager.ResolveListener {
            override fun onResolveFailed(si: NsdServiceInfo, errorCode: Int) {
                main.post { resolving = false; pumpResolve(gen) }
            }
            override fun onServiceResolved(si: NsdServiceInfo) {
                @Suppress("DEPRECATION")
                val host: InetAddress? =
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
                        // On API 34+ the first IPv4 address is preferred, falling back to the
                        // first address of any family. Older versions use the single host field.
                        si.hostAddresses.firstOrNull { it is Inet4Address } ?: si.hostAddresses.firstOrNull()
                    else si.host
                val addr = host?.hostAddress
                main.post {
                    resolving = false
                    // The resolved address is probed rather than connected to directly, so an
                    // _http._tcp service that is not a Tile fails the /status check.
                    if (addr != null) probeAsync(addr, gen)
                    pumpResolve(gen)
                }
            }
        })
    }

    // --- Connect / disconnect ----------------------------------------------

    private fun connect(host: String) {
        Log.i(TAG, "Tile found at $host")
        connectedHost = host
        patientUntil = 0
        stopFailureWatch()
        retrySsid = null
        retryDevice = null       // connected = setup succeeded, nothing to retry
        pendingPasswordSsid = null
        stopDiscovery()
        // The hotspot address is never saved, to prefs or to TileAlarms. startSearch probes
        // AP_HOST on every round anyway.
        if (host != AP_HOST) {
            prefs.edit().putString("host", host).apply()
            TileAlarms.saveHost(applicationContext, host)
        }
        web.loadUrl("http://$host/")
        statusPanel.visibility = View.GONE
        setupScroll.visibility = View.GONE
        web.visibility = View.VISIBLE
        doneSetupBtn.visibility = if (setupNet != null) View.VISIBLE else View.GONE
    }

    /**
     * Called when a main-frame page load fails. It blanks the WebView and searches again, and does
     * nothing if nothing was connected.
     */
    private fun lostConnection() {
        if (connectedHost == null) return
        web.visibility = View.GONE
        web.loadUrl("about:blank")
        startSearch()
    }

    // --- Hotspot setup -------------------------------------------------------

    private fun startSetup() {
        // Below API 29 there is no WifiNetworkSpecifier. The user joins the hotspot in Settings,
        // and a later search reaches it through the AP_HOST probe.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            showStatus("Open WiFi settings, join the “Tile-…” network, then come back and tap Retry.", false)
            startActivity(Intent(Settings.ACTION_WIFI_SETTINGS))
            return
        }
        // Bumping searchId stops a running search's timeout from replacing this screen with the
        // failure panel.
        searchId++
        stopDiscovery()
        showStatus("Pick your Tile (“Tile-…”) in the popup to connect…", true)
        // The system picker lists networks whose SSID starts with AP_SSID_PREFIX.
        val spec = WifiNetworkSpecifier.Builder()
            .setSsidPattern(PatternMatcher(AP_SSID_PREFIX, PatternMatcher.PATTERN_PREFIX))
            .build()
        val req = NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .setNetworkSpecifier(spec)
            .build()
        setupCallback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                main.post {
                    setupNet = network
                    cm.bindProcessToNetwork(network)
                    // Once bound to the hotspot, the page is loaded from AP_HOST directly without
                    // a probe.
                    connect(AP_HOST)
                }
            }
            // Called when the 60 s request times out or the user dismisses the picker. The
            // callback is dropped and the Retry panel is shown.
            override fun onUnavailable() {
                main.post {
                    setupCallback = null
                    showStatus("Couldn't join the Tile hotspot.\nMake sure Tile is powered on and nearby.", false)
                }
            }
            // Losing the bound hotspot returns to home WiFi the same way as pressing "Done".
            override fun onLost(network: Network) {
                main.post { if (setupNet == network) finishSetup() }
            }
        }
        cm.requestNetwork(req, setupCallback!!, 60_000)
    }

    /**
     * Unregistering the request callback releases the hotspot request. The process is then rebound
     * to homeWifi (or to the default route if that is null), the controls are hidden, and a search
     * starts 2.5 s later.
     */
    private fun finishSetup() {
        setupCallback?.let { runCatching { cm.unregisterNetworkCallback(it) } }
        setupCallback = null
        setupNet = null
        cm.bindProcessToNetwork(homeWifi)
        doneSetupBtn.visibility = View.GONE
        web.visibility = View.GONE
        web.loadUrl("about:blank")
        showStatus("Switching back to your WiFi…", true)
        main.postDelayed({ startSearch() }, 2_500)
    }

    // --- Wireless setup: WiFi Improv over Bluetooth LE ----------------------

    private fun bluetoothAdapter(): BluetoothAdapter? =
        getSystemService(BluetoothManager::class.java)?.adapter

    /**
     * API 31+ needs the two Bluetooth runtime permissions. Older versions need fine location to
     * get BLE scan results.
     */
    private fun blePermissions(): Array<String> =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        else arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)

    private fun hasBlePermissions(): Boolean =
        blePermissions().all { checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }

    // --- Reminder notifications ----------------------------------------------

    /** The connected Tile's address (not the hotspot one), else the saved one. */
    private fun phoneHost(): String? = connectedHost?.takeIf { it != AP_HOST } ?: prefs.getString("host", null)

    /** Asks for notification permission once, the first time any reminder is on. */
    private fun askAlarmPermissionsOnce(anyOn: Boolean) {
        // The flag is written before asking, so the prompts appear at most once per install
        // whatever the user answers. The JavaScript bridge calls this only when some reminder is
        // on.
        if (!anyOn || prefs.getBoolean("alarmPermsAsked", false)) return
        prefs.edit().putBoolean("alarmPermsAsked", true).apply()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED) {
            // The full-screen step waits for onRequestPermissionsResult with REQ_NOTIF.
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), REQ_NOTIF)
            return                              // full-screen ask follows the system answer
        }
        askFullScreenIfNeeded()
    }

    /** Explains, then opens the full-screen notification setting if Tile can't use it yet. */
    private fun askFullScreenIfNeeded() {
        // canUseFullScreenIntent exists only on API 34+. Older versions skip this step.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) return
        val nm = getSystemService(NotificationManager::class.java) ?: return
        if (nm.canUseFullScreenIntent()) return
        AlertDialog.Builder(this)
            .setTitle("Wake the screen for reminders?")
            .setMessage("So your phone lights up with a big Dismiss button when a Tile reminder goes off, allow \"Full-screen notifications\" for Tile on the next screen.")
            .setPositiveButton("Allow") { _, _ ->
                runCatching {
                    startActivity(Intent(
                        Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT,
                        Uri.parse("package:$packageName")))
                }
            }
            .setNegativeButton("Not now", null)
            .show()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // The full-screen prompt follows whether or not notifications were granted.
        if (requestCode == REQ_NOTIF) {         // POST_NOTIFICATIONS answered → nudge the grant
            askFullScreenIfNeeded()
            return
        }
        if (requestCode != REQ_BT_PERMS) return
        // Re-entering startBleSetup repeats every gate from the top with the same target.
        if (hasBlePermissions()) startBleSetup(bleTarget)
        else bleMessage(
            "Bluetooth permission needed",
            "Without it the app can't find Tile nearby. You can allow it in Settings, or use the Tile hotspot instead.",
            true)
    }

    /**
     * Clears BLE, the failure watch, the patient window and any search, then checks in order: BLE
     * hardware, permissions, Bluetooth on, and Location below API 31. The first gate that fails
     * shows a screen, and its button re-enters here with the same target. Only when every gate
     * passes does scanning start.
     */
    private fun startBleSetup(target: String?) {
        stopBle(); stopFailureWatch()
        bleTarget = target
        // Zeroing the window makes a later cancel show the normal search message instead of
        // JOINING_MSG.
        patientUntil = 0
        searchId++                      // orphan any discovery callbacks from before setup
        stopDiscovery()
        web.visibility = View.GONE
        statusPanel.visibility = View.GONE
        doneSetupBtn.visibility = View.GONE

        if (!packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)
            || bluetoothAdapter() == null) {
            bleMessage("No Bluetooth", "This phone can't set up Tile over Bluetooth. Use the Tile hotspot instead.", false)
            return
        }
        if (!hasBlePermissions()) {
            setupScreen(
                "Allow Bluetooth",
                "Tile uses Bluetooth to find your new Tile nearby and send it your WiFi details. Nothing else is shared.",
                false
            ) { box ->
                box.addView(pill("Allow", true) { requestPermissions(blePermissions(), REQ_BT_PERMS) }, fullWidth(24))
                addHotspotLink(box)
            }
            return
        }
        if (bluetoothAdapter()?.isEnabled != true) {
            setupScreen("Turn on Bluetooth", "Bluetooth is off. Turn it on to set up Tile.", false) { box ->
                box.addView(pill("Turn on Bluetooth", true) {
                    // The answer arrives in onActivityResult with REQ_BT_ON.
                    runCatching { startActivityForResult(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQ_BT_ON) }
                }, fullWidth(24))
                addHotspotLink(box)
            }
            return
        }
        // Below Android 12 a BLE scan needs Location turned on.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            val lm = getSystemService(LocationManager::class.java)
            val locationOn = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                lm?.isLocationEnabled == true
            else
                (lm?.isProviderEnabled(LocationManager.GPS_PROVIDER) == true
                    || lm?.isProviderEnabled(LocationManager.NETWORK_PROVIDER) == true)
            if (!locationOn) {
                setupScreen(
                    "Turn on Location",
                    "On this Android version, Bluetooth search needs Location turned on. Tile doesn't use your location.",
                    false
                ) { box ->
                    box.addView(pill("Open Location settings", true) {
                        runCatching { startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)) }
                    }, fullWidth(24))
                    // Location settings send no result back, so this button re-runs the gate
                    // checks.
                    box.addView(pill("I've turned it on", false) { startBleSetup(bleTarget) }, fullWidth(10))
                    addHotspotLink(box)
                }
                return
            }
        }
        bleScan()
    }

    private fun bleScan() {
        // A new bleGen makes scan results and the timeout of any earlier scan drop out. The found
        // list starts empty.
        val gen = ++bleGen
        bleFound.clear()
        val scanner = bluetoothAdapter()?.bluetoothLeScanner
        // bluetoothLeScanner is null when Bluetooth is off.
        if (scanner == null) { bleMessage("Bluetooth is off", "Turn on Bluetooth and try again.", true); return }

        renderScanScreen()
        val cb = object : ScanCallback() {
            override fun onScanResult(callbackType: Int, result: ScanResult) {
                // scanRecord can be null on some stacks — never let that kill the scan
                val dev = result.device
                // The name comes from the advertisement, then from the device (read inside
                // runCatching because it can throw), then "Tile".
                val name = result.scanRecord?.deviceName
                    ?: runCatching { dev.name }.getOrNull() ?: "Tile"
                main.post {
                    // Results are ignored from an older session or for an address already listed.
                    // A new Tile either redraws the list or, if its name matches bleTarget, is
                    // picked at once.
                    if (gen != bleGen || bleFound.containsKey(dev.address)) return@post
                    bleFound[dev.address] = Pair(dev, name)
                    val target = bleTarget
                    if (target != null && name.equals(target, true)) {
                        pickTile(dev, name) // the Tile that was asked for: go straight there
                    } else renderScanScreen()
                }
            }
            override fun onScanFailed(errorCode: Int) {
                main.post { if (gen == bleGen) bleMessage("Couldn't search",
                    "Bluetooth search failed (error $errorCode). Turn Bluetooth off and on, then try again.", true) }
            }
        }
        bleScanCb = cb
        val filters = listOf(ScanFilter.Builder().setServiceUuid(ParcelUuid(ImprovBle.SERVICE)).build())
        val settings = ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build()
        // If startScan throws, the message screen replaces the scan screen. bleMessage's stopBle
        // also bumps bleGen.
        if (runCatching { scanner.startScan(filters, settings, cb) }.isFailure) {
            bleMessage("Couldn't search", "Bluetooth search could not start. Try again.", true)
            return
        }

        // After 20 s the scan stops unless a newer session exists or a connection has begun. No
        // results shows "Can't find Tile"; otherwise the list is redrawn without a spinner and
        // with "Search again".
        main.postDelayed({
            if (gen != bleGen || improv != null) return@postDelayed
            stopBleScan()
            if (bleFound.isEmpty()) setupScreen(
                "Can't find Tile",
                "Make sure Tile is plugged in and showing the blue dot, and that your phone is close to it.\n\n" +
                "Already set up? Tile only turns on Bluetooth when it has no WiFi, or after “Change WiFi”.",
                false
            ) { box ->
                box.addView(pill("Search again", true) { startBleSetup(bleTarget) }, fullWidth(24))
                addHotspotLink(box)
                addCancelLink(box)
            } else renderScanScreen(done = true)
        }, BLE_SCAN_MS)
    }

    /**
     * Rebuilds the whole screen on every call. The spinner shows while the scan is still running
     * (done false).
     */
    private fun renderScanScreen(done: Boolean = false) {
        if (bleFound.isEmpty()) {
            setupScreen("Looking for Tile…",
                "Keep your phone near Tile. A new Tile shows a pulsing blue dot.", true) { box ->
                addHotspotLink(box)
                addCancelLink(box)
            }
            return
        }
        val note = if (bleFound.size == 1) "Found your Tile. Tap it to continue."
            else "Found ${bleFound.size} Tiles. Tap one - it flashes white so you know which it is."
        setupScreen(if (bleFound.size == 1) "Tile found" else "Tiles found", note, !done) { box ->
            for ((_, r) in bleFound) {
                val (dev, name) = r
                box.addView(pill(name, true) { pickTile(dev, name) }, fullWidth(12))
            }
            if (done) box.addView(pill("Search again", false) { startBleSetup(bleTarget) }, fullWidth(20))
            addCancelLink(box)
        }
    }

    /**
     * Stops the scan and takes a new bleGen, which is handed to PickTileListener and guards the
     * timeout below.
     */
    internal fun pickTile(dev: BluetoothDevice, name: String) {
        stopBleScan()
        val gen = ++bleGen          // take ownership of this connection attempt
        bleDeviceName = name
        setupScreen("Connecting to $name…", null, true) { box -> addCancelLink(box) }

        val conn = ImprovBle(this, dev, PickTileListener(gen, this))
        improv = conn
        conn.connect()

        // Give up if Tile hasn't answered within the connect window.
        main.postDelayed({
            // The timeout acts only if this is still the same session and ImprovBle instance, no
            // capabilities have arrived, no join is running, and the screen still shows the
            // "Connecting to <name>…" title built above.
            if (gen != bleGen || improvCaps != 0 || improv !== conn || bleJoining
                || setupTitle != "Connecting to $name…") return@postDelayed
            stopBle()
            bleMessage("Couldn't connect to Tile",
                "Move your phone closer to Tile and try again.", true)
        }, BLE_CONNECT_MS)
    }

    /** Use the scanned real network list when the device offers it; otherwise ask manually. */
    internal fun requestNetworks() {
        // When improvCaps has no CAP_SCAN bit, only manual entry is offered.
        if ((improvCaps and ImprovBle.CAP_SCAN) == 0) { askNetworkName(); return }
        setupScreen("Finding WiFi networks…", "Tile is looking for networks it can see.", true) { box ->
            addCancelLink(box)
        }
        improv?.requestScan()
    }

    /**
     * fields is a flat list of (SSID, RSSI, security) triples. An incomplete last chunk or an
     * empty SSID is skipped, an unreadable RSSI counts as -100, and only "NO" (any case) means
     * open. For example ["Home","-48","WPA2","Cafe","-80","NO","x"] gives Home (Strong, Secured)
     * then Cafe (Weak, Open); "x" is dropped. Duplicate SSIDs are kept.
     */
    internal fun showNetworks(fields: List<String>) {
        class Net(val ssid: String, val rssi: Int, val secure: Boolean)

        val nets = fields.chunked(3).filter { it.size == 3 && it[0].isNotEmpty() }
            .map { Net(it[0], it[1].toIntOrNull() ?: -100, !it[2].equals("NO", true)) }
            .sortedByDescending { it.rssi }
        setupScreen("Choose your WiFi", "Tile works with 2.4 GHz WiFi. Networks Tile can see:", false) { box ->
            if (nets.isEmpty())
                box.addView(note("Tile can't see any networks. Move it closer to your router and refresh."), fullWidth(16))
            for (n in nets) {
                // -55 and above is Strong, -56 to -70 is Good, and below is Weak. For example, -60
                // shows Good.
                val strength = when { n.rssi >= -55 -> "Strong"; n.rssi >= -70 -> "Good"; else -> "Weak" }
                val label = "${n.ssid}\n$strength" + if (n.secure) " · Secured" else " · Open"
                box.addView(pill(label, false) {
                    // Open networks skip the password screen and send an empty password.
                    if (n.secure) askPassword(n.ssid, null) else sendWifi(n.ssid, "")
                }.apply { gravity = Gravity.START or Gravity.CENTER_VERTICAL }, fullWidth(10))
            }
            box.addView(pill("Refresh list", false) { requestNetworks() }, fullWidth(20))
            box.addView(link("Other network (type the name)") { askNetworkName() }, fullWidth(16))
            addCancelLink(box)
        }
    }

    /**
     * The SSID is trimmed but the password is sent as typed. An empty name shows a field error and
     * sends nothing.
     */
    private fun askNetworkName() {
        setupScreen("WiFi details", "Type your WiFi name and password. Tile works with 2.4 GHz WiFi.", false) { box ->
            val ssid = field("WiFi name", false).also { box.addView(it, fullWidth(20)) }
            val pass = field("Password", true).also { box.addView(it, fullWidth(12)) }
            box.addView(showPasswordToggle(pass), fullWidth(6))
            box.addView(pill("Connect", true) {
                val s = ssid.text.toString().trim()
                if (s.isEmpty()) { ssid.error = "Enter the WiFi name"; return@pill }
                sendWifi(s, pass.text.toString())
            }, fullWidth(20))
            addCancelLink(box)
        }
    }

    /**
     * With an error the message is shown in red. With none there is no message line, so the colour
     * call does nothing.
     */
    internal fun askPassword(ssid: String, error: String?) {
        setupScreen("Password for “$ssid”", error, false) { box ->
            if (error != null) setupMessageColor(Color.parseColor("#F08A7E"))
            val pass = field("WiFi password", true).also { box.addView(it, fullWidth(20)) }
            box.addView(showPasswordToggle(pass), fullWidth(6))
            box.addView(pill("Connect", true) { sendWifi(ssid, pass.text.toString()) }, fullWidth(20))
            box.addView(link("Choose a different network") { requestNetworks() }, fullWidth(16))
            addCancelLink(box)
            pass.requestFocus()
        }
    }

    /**
     * Stops if the ImprovBle connection is gone. Passwords over 64 bytes in UTF-8 go back to the
     * password screen, so 30 characters of 3 bytes each (90 bytes) are refused. Otherwise it
     * records the SSID and Tile name for retry, marks joining, calls lowPower and then sends.
     */
    private fun sendWifi(ssid: String, password: String) {
        val conn = improv ?: run { bleMessage("Lost connection to Tile", "Try again.", true); return }
        if (password.toByteArray().size > 64) {
            askPassword(ssid, "That password is too long."); return
        }
        bleSsid = ssid
        bleJoining = true
        retrySsid = ssid
        retryDevice = bleDeviceName
        // The captured generation lets the join timeout act only for this session while bleJoining
        // is still true. bleSuccess and stopBle both end that.
        val gen = bleGen
        setupScreen("Sending WiFi details…", "Tile saves them, switches Bluetooth off and joins “$ssid”.", true) {}
        conn.lowPower()
        conn.sendWifi(ssid, password)

        // If Tile hasn't confirmed within the join window, hand over to the patient search.
        main.postDelayed({
            if (gen == bleGen && bleJoining) { stopBle(); searchAfterSetup() }
        }, BLE_JOIN_MS)
    }

    /** Tile reported it joined the WiFi; remember its address from the reported URL. */
    internal fun bleSuccess(url: String?) {
        if (!bleJoining) return               // ignore repeats
        bleJoining = false
        (url?.let { runCatching { Uri.parse(it).host }.getOrNull() })
            ?.takeIf { it.isNotEmpty() }
            ?.let { prefs.edit().putString("host", it).apply() }
        stopBle()
        setupScreen("Tile is connected!",
            "$bleDeviceName joined “$bleSsid”. Keep your phone on the same WiFi to control it.", false) { box ->
            box.addView(pill("Done", true) { startSearch() }, fullWidth(24))
        }
    }

    /**
     * Ends any BLE session and goes back to searching.
     */
    private fun cancelBleSetup() { stopBle(); startSearch() }

    /**
     * The field is nulled before stopScan, so repeated calls are harmless.
     */
    private fun stopBleScan() {
        val cb = bleScanCb ?: return
        bleScanCb = null
        runCatching { bluetoothAdapter()?.bluetoothLeScanner?.stopScan(cb) }
    }

    /**
     * Bumping bleGen invalidates pending scan, connect and join timeouts and in-flight scan
     * results. ImprovBle is closed and the capability and joining state reset.
     */
    private fun stopBle() {
        bleGen++
        stopBleScan()
        improv?.close(); improv = null
        improvCaps = 0; bleJoining = false
    }

    /**
     * Any BLE session is stopped first. "Try again" appears only when retry is true, while the
     * hotspot and cancel links are always added.
     */
    internal fun bleMessage(title: String, msg: String, retry: Boolean) {
        stopBle()
        setupScreen(title, msg, false) { box ->
            if (retry) box.addView(pill("Try again", true) { startBleSetup(bleTarget) }, fullWidth(24))
            addHotspotLink(box)
            addCancelLink(box)
        }
    }

    // --- Setup wizard (native screens shown over the controls) --------------

    private fun setupScreen(title: String, message: String?, busy: Boolean, build: (LinearLayout) -> Unit) {
        setupTitle = title
        web.visibility = View.GONE
        statusPanel.visibility = View.GONE
        doneSetupBtn.visibility = View.GONE
        setupScroll.visibility = View.VISIBLE
        setupBox.removeAllViews()

        setupBox.addView(ImageView(this).apply { setImageResource(R.drawable.tile_logo) },
            LinearLayout.LayoutParams(dp(56), dp(56)).apply { bottomMargin = dp(20) })
        setupBox.addView(TextView(this).apply {
            text = title; textSize = 22f; typeface = Typeface.DEFAULT_BOLD; setTextColor(TEXT)
        })
        setupMsgView = null
        message?.let {
            setupMsgView = TextView(this).apply {
                text = it; textSize = 14f; setTextColor(TEXT_DIM); setLineSpacing(0f, 1.3f)
            }.also { v -> setupBox.addView(v, fullWidth(10)) }
        }
        if (busy) setupBox.addView(ProgressBar(this).apply { isIndeterminate = true },
            LinearLayout.LayoutParams(dp(32), dp(32)).apply { topMargin = dp(20) })
        build(setupBox)
        setupScroll.scrollTo(0, 0)
    }

    private fun setupMessageColor(c: Int) { setupMsgView?.setTextColor(c) }

    /**
     * Returns a new params object on every call, full width and wrap height, with the given top
     * margin in dp.
     */
    private fun fullWidth(topDp: Int) =
        LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(topDp) }

    private fun note(text: String) = TextView(this).apply {
        this.text = text; textSize = 14f; setTextColor(TEXT_DIM)
    }

    /**
     * A centred amber text button with vertical padding to enlarge the tap area.
     */
    private fun link(text: String, onClick: () -> Unit) = TextView(this).apply {
        this.text = text; textSize = 14f; setTextColor(AMBER); gravity = Gravity.CENTER
        setPadding(0, dp(8), 0, dp(8))
        setOnClickListener { onClick() }
    }

    /**
     * Stops BLE before starting the hotspot path so both never run at once.
     */
    private fun addHotspotLink(box: LinearLayout) {
        box.addView(link("Set up with the Tile hotspot instead") { stopBle(); startSetup() }, fullWidth(20))
    }

    private fun addCancelLink(box: LinearLayout) {
        box.addView(link("Cancel") { cancelBleSetup() }.apply { setTextColor(TEXT_DIM) }, fullWidth(4))
    }

    /**
     * Password fields use the password input variation. Name fields turn suggestions off.
     */
    private fun field(hint: String, password: Boolean) = EditText(this).apply {
        this.hint = hint; setTextColor(TEXT); setHintTextColor(TEXT_DIM); textSize = 16f
        setSingleLine(true)
        inputType = if (password) InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
                    else InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
        background = GradientDrawable().apply { cornerRadius = dp(12).toFloat(); setColor(SURFACE) }
        setPadding(dp(16), dp(14), dp(16), dp(14))
    }

    /**
     * Switches the field between visible and hidden password input, then moves the cursor to the
     * end.
     */
    private fun showPasswordToggle(passField: EditText) = CheckBox(this).apply {
        text = "Show password"; setTextColor(TEXT_DIM)
        setOnCheckedChangeListener { _, show ->
            passField.inputType = InputType.TYPE_CLASS_TEXT or if (show)
                InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD else InputType.TYPE_TEXT_VARIATION_PASSWORD
            passField.setSelection(passField.text.length)
        }
    }

    /**
     * Views are stacked in one FrameLayout in this order: WebView, status panel, "Done" button,
     * setup scroll view. The last added draws on top, and the visibility toggles choose which
     * layer shows.
     */
    private fun buildUi() {
        root = FrameLayout(this).apply { setBackgroundColor(BG) }

        web = WebView(this).apply {
            setBackgroundColor(BG)
            visibility = View.GONE
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            settings.cacheMode = WebSettings.LOAD_DEFAULT
            settings.setSupportZoom(false)
            // Appends " TileApp/1.0" to the default user agent string.
            settings.userAgentString = settings.userAgentString + " TileApp/1.0"

            webViewClient = object : WebViewClient() {
                override fun onReceivedError(v: WebView, req: WebResourceRequest, err: WebResourceError) {
                    if (req.isForMainFrame) lostConnection() // Tile vanished mid-session
                }

                // Only http links to a .local name or a private IPv4 address stay in the WebView.
                // Anything else is handed to the system, an open that fails is ignored, and
                // returning true keeps the WebView from loading it.
                override fun shouldOverrideUrlLoading(v: WebView, req: WebResourceRequest): Boolean {
                    val uri = req.url
                    val isTile = uri.scheme == "http" && isLocalHost(uri.host)
                    if (isTile) return false
                    runCatching { startActivity(Intent(Intent.ACTION_VIEW, uri)) }
                    return true
                }
            }
            webChromeClient = object : WebChromeClient() {
                override fun onJsBeforeUnload(v: WebView, url: String, msg: String, result: JsResult): Boolean {
                    result.confirm() // never show a JS-driven exit dialog inside a WebView
                    return true
                }
                override fun onShowFileChooser(
                    v: WebView, cb: ValueCallback<Array<Uri>>, params: FileChooserParams
                ): Boolean {
                    // Any earlier chooser request is answered with null before the new callback is
                    // stored.
                    fileCallback?.onReceiveValue(null)
                    fileCallback = cb
                    val intent = Intent(Intent.ACTION_GET_CONTENT).apply {
                        addCategory(Intent.CATEGORY_OPENABLE); type = "*/*"
                    }
                    return try {
                        startActivityForResult(Intent.createChooser(intent, "Choose firmware file"), REQ_FILE)
                        true
                    } catch (e: Exception) {
                        // If the chooser can't start, the callback is dropped and false returned.
                        fileCallback = null; false
                    }
                }
            }
        }
        // Bridge for the web controls: WiFi change, reminders and focus state.
        web.addJavascriptInterface(AppBridge(), "TileApp")
        root.addView(web, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))

        statusPanel = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(dp(32), 0, dp(32), 0)
            addView(ImageView(this@MainActivity).apply {
                setImageResource(R.drawable.tile_logo)
            }, LinearLayout.LayoutParams(dp(96), dp(96)).apply { bottomMargin = dp(16) })
            addView(TextView(this@MainActivity).apply {
                text = "Tile"; textSize = 26f; typeface = Typeface.DEFAULT_BOLD
                setTextColor(TEXT); gravity = Gravity.CENTER
            })
            spinner = ProgressBar(this@MainActivity).apply { isIndeterminate = true }
            addView(spinner, LinearLayout.LayoutParams(dp(36), dp(36)).apply {
                topMargin = dp(24); gravity = Gravity.CENTER_HORIZONTAL
            })
            statusText = TextView(this@MainActivity).apply {
                textSize = 14f; setTextColor(TEXT_DIM); setLineSpacing(0f, 1.3f)
            }
            addView(statusText, LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply {
                topMargin = dp(16); gravity = Gravity.CENTER_HORIZONTAL
            })
            // After a failed WiFi join (retrySsid and retryDevice set by sendWifi), Retry scans
            // for the same Tile by name and marks the same network. Otherwise it searches again.
            retryBtn = pill("Retry", true) {
                val ssid = retrySsid; val dev = retryDevice
                if (ssid != null && dev != null) {
                    pendingPasswordSsid = ssid      // retry the same network on the same Tile
                    startBleSetup(dev)
                } else startSearch()
            }
            addView(retryBtn, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(28) })
            // Clears all retry state so setup starts with no target.
            setupBtn = pill("Set up new Tile", false) {
                retrySsid = null; retryDevice = null; pendingPasswordSsid = null
                startBleSetup(null)
            }
            addView(setupBtn, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(10) })
        }
        root.addView(statusPanel, FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.CENTER))

        // Shown only by connect while the hotspot is bound. Pressing it runs finishSetup.
        doneSetupBtn = pill("Done — back to my WiFi", true) { finishSetup() }.apply {
            visibility = View.GONE; elevation = dp(6).toFloat()
        }
        root.addView(doneSetupBtn, FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL).apply {
            bottomMargin = dp(20)
        })

        setupBox = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(28), dp(32), dp(28), dp(32))
        }
        setupScroll = ScrollView(this).apply {
            visibility = View.GONE
            isFillViewport = true
            addView(setupBox, FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        }
        root.addView(setupScroll, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))

        // Keep everything clear of the status bar / IME on edge-to-edge devices.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Pads the root by the system bar and keyboard insets and consumes them, so no child
            // view applies them again.
            root.setOnApplyWindowInsetsListener { v, insets ->
                val bars = insets.getInsets(
                    WindowInsets.Type.systemBars() or WindowInsets.Type.ime())
                v.setPadding(bars.left, bars.top, bars.right, bars.bottom)
                WindowInsets.CONSUMED
            }
        } else {
            root.setFitsSystemWindows(true)
        }
        setContentView(root)
    }

    /**
     * With spin, the text is centred under a spinner. Without it, the text is left-aligned and the
     * Retry and "Set up new Tile" buttons are shown. The setup screens and the "Done" button are
     * always hidden.
     */
    private fun showStatus(msg: String, spin: Boolean) {
        setupScroll.visibility = View.GONE
        statusPanel.visibility = View.VISIBLE
        statusText.text = msg
        statusText.gravity = if (spin) Gravity.CENTER else Gravity.START
        spinner.visibility = if (spin) View.VISIBLE else View.INVISIBLE
        retryBtn.visibility = if (spin) View.GONE else View.VISIBLE
        setupBtn.visibility = if (spin) View.GONE else View.VISIBLE
        doneSetupBtn.visibility = View.GONE
    }

    private fun isLocalHost(host: String?): Boolean {
        host ?: return false
        if (host.endsWith(".local")) return true
        val parts = host.split(".").mapNotNull { it.toIntOrNull() }
        if (parts.size != 4) return false
        return parts[0] == 10 ||
               (parts[0] == 192 && parts[1] == 168) ||
               (parts[0] == 172 && parts[1] in 16..31)
    }

    /**
     * Primary buttons have an amber fill with dark text, others a surface fill with light text.
     * Clearing stateListAnimator removes the default press elevation animation.
     */
    private fun pill(text: String, primary: Boolean, onClick: () -> Unit) = Button(this).apply {
        this.text = text; isAllCaps = false; textSize = 15f; typeface = Typeface.DEFAULT_BOLD
        setTextColor(if (primary) BG else TEXT)
        stateListAnimator = null
        background = GradientDrawable().apply {
            cornerRadius = dp(12).toFloat()
            setColor(if (primary) AMBER else SURFACE)
        }
        setPadding(dp(20), dp(12), dp(20), dp(12))
        setOnClickListener { onClick() }
    }

    /**
     * Converts dp to pixels and truncates. At density 2.75, dp(12) is 33.
     */
    private fun dp(v: Int) =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v.toFloat(), resources.displayMetrics).toInt()

    /**
     * JavaScript calls these methods on a WebView thread rather than the main thread, so anything
     * touching views is posted to main.
     */
    inner class AppBridge {
        @JavascriptInterface
        fun changeWifi(name: String) {
            // A blank name becomes a null target, so every Tile found is listed.
            main.post { startBleSetup(name.ifBlank { null }) }
        }

        @JavascriptInterface
        fun syncReminders(json: String) {
            TileAlarms.saveReminders(applicationContext, json, phoneHost())
            // Reminders are saved on the bridge thread. The permission prompt runs only if the
            // JSON contains the exact text "on":1 with no spaces.
            main.post { askAlarmPermissionsOnce(json.contains("\"on\":1")) }
        }

        @JavascriptInterface
        fun focusState(json: String) {
            TileAlarms.updateFocus(applicationContext, json, phoneHost())
        }

        @JavascriptInterface
        fun reminderDismissed() {
            TileAlarms.cancelReminderNotification(applicationContext)
        }
    }
}
