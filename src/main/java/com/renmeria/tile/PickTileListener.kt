package com.renmeria.tile

/**
 * Drives one Bluetooth setup session that pickTile started. Every call is dropped once gen is no
 * longer the activity's bleGen, so callbacks of an old connection change nothing.
 */
class PickTileListener(private val gen: Int, private val activity: MainActivity) : ImprovBle.Listener {

    // Network triples (SSID, RSSI, security) collected until the empty frame that ends a scan.
    private val networks = ArrayList<String>()

    private fun stale() = gen != activity.bleGen

    override fun onReady(state: Int, caps: Int) {
        if (stale()) return
        activity.improvCaps = caps
        // Tile flashes white so the user can see which one is being set up.
        if ((caps and ImprovBle.CAP_IDENTIFY) != 0) activity.improv?.identify()
        val ssid = activity.pendingPasswordSsid
        if (ssid != null) activity.askPassword(ssid, null) else activity.requestNetworks()
    }

    override fun onState(state: Int) {}

    override fun onError(error: Int) {
        if (stale() || error == ImprovBle.ERR_NONE) return
        if (error == ImprovBle.ERR_UNABLE_TO_CONNECT && activity.bleJoining) {
            activity.bleJoining = false
            activity.askPassword(activity.bleSsid,
                "Tile couldn't join “${activity.bleSsid}”. Check the password and try again.")
        } else {
            activity.bleMessage("Setup failed", "Tile reported error $error.", true)
        }
    }

    override fun onResult(cmd: Int, items: List<String>) {
        if (stale()) return
        when (cmd) {
            ImprovBle.CMD_SCAN ->
                if (items.isEmpty()) {
                    activity.showNetworks(networks.toList()); networks.clear()
                } else networks.addAll(items)
            ImprovBle.CMD_WIFI -> activity.bleSuccess(items.firstOrNull())
        }
    }

    override fun onDisconnected() {
        if (stale()) return
        if (activity.bleJoining) {
            // Tile dropped Bluetooth to join the WiFi: end this session and search patiently.
            activity.bleGen++
            activity.improv = null
            activity.bleJoining = false
            activity.improvCaps = 0
            activity.searchAfterSetup()
        } else {
            activity.bleMessage("Lost connection to Tile", "Move your phone closer to Tile and try again.", true)
        }
    }
}
