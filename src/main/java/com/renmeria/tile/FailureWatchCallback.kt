package com.renmeria.tile

import android.annotation.SuppressLint
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult

/**
 * Watches, after WiFi details were sent, for the Tile being set up to advertise again, which it
 * does when it could not join (red cross). It then reconnects with the password screen waiting.
 */
class FailureWatchCallback(private val deviceName: String, private val activity: MainActivity) : ScanCallback() {

    @SuppressLint("MissingPermission")
    override fun onScanResult(callbackType: Int, result: ScanResult) {
        val dev = result.device
        val name = result.scanRecord?.deviceName ?: runCatching { dev.name }.getOrNull()
        if (name == null || !name.equals(deviceName, true)) return
        activity.main.post {
            if (activity.failWatchCb !== this || activity.connectedHost != null) return@post
            activity.stopFailureWatch()
            activity.patientUntil = 0
            activity.searchId++
            activity.stopDiscovery()
            activity.pendingPasswordSsid = activity.retrySsid
            activity.pickTile(dev, name)
        }
    }
}
