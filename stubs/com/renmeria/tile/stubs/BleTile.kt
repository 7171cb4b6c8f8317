/*
 * Tile device stand-in (Bluetooth LE): a plain replacement for a new Tile's Improv WiFi service,
 * played through Robolectric's Bluetooth shadows for runs and tests. It advertises the Improv
 * service under its name, answers the GATT steps (MTU, services, notification enables, caps and
 * state reads), and decodes the RPC frames written to it, checking their checksum, answering from
 * its own state: identify, a scan of the networks it was given, and WiFi details (success with its
 * URL when the network is one it sees and the password is right, else "unable to connect").
 * Not the Tile's firmware.
 */
package com.renmeria.tile.stubs

import android.Manifest
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattCharacteristic.PERMISSION_READ
import android.bluetooth.BluetoothGattCharacteristic.PERMISSION_WRITE
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_NOTIFY
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_READ
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import java.io.ByteArrayOutputStream
import java.util.UUID
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.util.ReflectionHelpers

class BleTile(
    val name: String,
    address: String,
    /** The networks this Tile can see: SSID, RSSI and whether it is secured. */
    private val networks: List<Triple<String, Int, Boolean>>,
    private val password: String,
    private val url: String,
    private val caps: Int = 0x05,
    private val mtu: Int = 247,
) {
    /** False: the Tile never answers a connection. */
    var answers = true
    /** True: on WiFi details the Tile drops Bluetooth to join, and stays silent until advertise(). */
    var dropsOnJoin = false
    var flashes = 0
    /** The size of every piece written to the rpc characteristic. */
    val writeSizes = ArrayList<Int>()

    val device: BluetoothDevice = ShadowBluetoothDevice.newInstance(address).also { shadowOf(it).setName(name) }
    val advert = ScanResult(device, ScanRecord.parseFromBytes(advertBytes()), -50, 0)

    private val main = Handler(Looper.getMainLooper())
    private var gatt: BluetoothGatt? = null
    private var app: BluetoothGattCallback? = null
    private var service: BluetoothGattService? = null
    private val rx = ByteArrayOutputStream()
    private var state = STATE_AUTHORIZED

    init {
        shadowOf(device).setGattConnectionInterceptor { g -> if (answers) accept(g) }
    }

    private fun scanner() = RuntimeEnvironment.getApplication()
        .getSystemService(BluetoothManager::class.java).adapter.bluetoothLeScanner

    /** Starts advertising: scans that start later find it, and running scans see it now. */
    fun advertise() {
        val s = shadowOf(scanner())
        s.addScanResult(advert)
        for (p in s.activeScans) if (p.scanFilters().isNullOrEmpty() || p.scanFilters().any { it.matches(advert) })
            p.scanCallback()?.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, advert)
    }

    fun stopAdvertising() {
        ReflectionHelpers.getField<MutableSet<ScanResult>>(shadowOf(scanner()), "scanResults").remove(advert)
    }

    /** Sends a notification on one of the service's characteristics, as the Tile's firmware would. */
    fun notify(uuid: UUID, value: ByteArray) {
        val c = service?.getCharacteristic(uuid) ?: return
        c.value = value
        app?.onCharacteristicChanged(gatt!!, c, value)
    }

    private fun accept(g: BluetoothGatt) {
        stopAdvertising()
        gatt = g
        state = STATE_AUTHORIZED
        rx.reset()
        val sg = shadowOf(g)
        val svc = BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY)
        fun add(uuid: UUID, props: Int, value: Int? = null) = BluetoothGattCharacteristic(uuid, props,
            PERMISSION_READ or PERMISSION_WRITE).also { c ->
            value?.let { c.value = byteArrayOf(it.toByte()) }
            if (props and PROPERTY_NOTIFY != 0) {
                c.addDescriptor(BluetoothGattDescriptor(CCCD, PERMISSION_READ or PERMISSION_WRITE))
                sg.allowCharacteristicNotification(c)
            }
            svc.addCharacteristic(c)
        }
        add(STATE, PROPERTY_READ or PROPERTY_NOTIFY, state)
        add(ERROR, PROPERTY_READ or PROPERTY_NOTIFY, 0)
        add(RPC, PROPERTY_WRITE)
        add(RESULT, PROPERTY_READ or PROPERTY_NOTIFY)
        add(CAPS, PROPERTY_READ, caps)
        service = svc
        sg.addDiscoverableService(svc)
        val a = sg.gattCallback
        app = a
        sg.setGattCallback(Relay(a))
        main.post { sg.notifyConnection(device.address) }
    }

    /** Passes the GATT events on to the app's callback, and reads what the app writes. */
    private inner class Relay(private val a: BluetoothGattCallback) : BluetoothGattCallback() {
        override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
            a.onConnectionStateChange(g, status, newState)
            // A Tile left without WiFi advertises again when the phone lets go of it.
            if (newState == BluetoothProfile.STATE_DISCONNECTED && state == STATE_AUTHORIZED) advertise()
        }
        override fun onMtuChanged(g: BluetoothGatt, m: Int, status: Int) = a.onMtuChanged(g, minOf(m, mtu), status)
        override fun onServicesDiscovered(g: BluetoothGatt, status: Int) = a.onServicesDiscovered(g, status)
        override fun onDescriptorWrite(g: BluetoothGatt, d: BluetoothGattDescriptor, status: Int) =
            a.onDescriptorWrite(g, d, status)
        override fun onCharacteristicRead(g: BluetoothGatt, c: BluetoothGattCharacteristic, v: ByteArray, status: Int) =
            a.onCharacteristicRead(g, c, v, status)
        override fun onCharacteristicWrite(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
            val piece = c.value
            writeSizes.add(piece.size)
            rx.write(piece)
            a.onCharacteristicWrite(g, c, status)
            val f = rx.toByteArray()
            val size = if (f.size >= 2) (f[1].toInt() and 0xff) + 3 else return
            if (f.size >= size) {
                rx.reset()
                main.post { answer(f.copyOf(size)) }
            }
        }
    }

    private fun answer(f: ByteArray) {
        if (checksum(f.copyOf(f.size - 1)) != f.last()) { notify(ERROR, byteArrayOf(ERR_INVALID_RPC)); return }
        when (f[0].toInt()) {
            CMD_IDENTIFY -> flashes++
            CMD_SCAN -> {
                for ((ssid, rssi, secured) in networks)
                    notify(RESULT, result(CMD_SCAN, ssid, "$rssi", if (secured) "WPA2" else "NO"))
                notify(RESULT, result(CMD_SCAN))
            }
            CMD_WIFI -> {
                val ssidLen = f[2].toInt() and 0xff
                val ssid = String(f, 3, ssidLen)
                val pass = String(f, 4 + ssidLen, f[3 + ssidLen].toInt() and 0xff)
                setState(STATE_PROVISIONING)
                if (dropsOnJoin) { shadowOf(gatt!!).notifyDisconnection(device.address); return }
                val net = networks.firstOrNull { it.first == ssid }
                if (net != null && (!net.third || pass == password)) {
                    setState(STATE_PROVISIONED)
                    notify(RESULT, result(CMD_WIFI, url))
                } else {
                    notify(ERROR, byteArrayOf(ERR_UNABLE_TO_CONNECT))
                    setState(STATE_AUTHORIZED)
                }
            }
            else -> notify(ERROR, byteArrayOf(ERR_UNKNOWN_RPC))
        }
    }

    private fun setState(s: Int) {
        state = s
        notify(STATE, byteArrayOf(s.toByte()))
    }

    private fun advertBytes(): ByteArray {
        val out = ByteArrayOutputStream()
        out.write(byteArrayOf(2, 0x01, 0x06))
        out.write(17); out.write(0x07)
        val uuid = java.nio.ByteBuffer.allocate(16)
            .putLong(SERVICE.mostSignificantBits).putLong(SERVICE.leastSignificantBits).array()
        out.write(uuid.reversedArray())
        val n = name.toByteArray()
        out.write(n.size + 1); out.write(0x09); out.write(n)
        return out.toByteArray()
    }

    companion object {
        val SERVICE: UUID = UUID.fromString("00467768-6228-2272-4663-277478268000")
        val STATE: UUID = UUID.fromString("00467768-6228-2272-4663-277478268001")
        val ERROR: UUID = UUID.fromString("00467768-6228-2272-4663-277478268002")
        val RPC: UUID = UUID.fromString("00467768-6228-2272-4663-277478268003")
        val RESULT: UUID = UUID.fromString("00467768-6228-2272-4663-277478268004")
        val CAPS: UUID = UUID.fromString("00467768-6228-2272-4663-277478268005")
        private val CCCD: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

        private const val STATE_AUTHORIZED = 2
        private const val STATE_PROVISIONING = 3
        private const val STATE_PROVISIONED = 4
        private const val ERR_INVALID_RPC: Byte = 1
        private const val ERR_UNKNOWN_RPC: Byte = 2
        private const val ERR_UNABLE_TO_CONNECT: Byte = 3
        private const val CMD_WIFI = 1
        private const val CMD_IDENTIFY = 2
        private const val CMD_SCAN = 4

        /** A result frame: cmd, length, (length, bytes) for each item, checksum. */
        fun result(cmd: Int, vararg items: String): ByteArray {
            val data = ByteArrayOutputStream()
            for (s in items) { val b = s.toByteArray(); data.write(b.size); data.write(b) }
            val body = byteArrayOf(cmd.toByte(), data.size().toByte()) + data.toByteArray()
            return body + checksum(body)
        }

        private fun checksum(b: ByteArray) = (b.sumOf { it.toInt() and 0xff } and 0xff).toByte()

        /** Gives Robolectric's phone Bluetooth LE, turned on, with the app allowed to use it. */
        fun phoneWithBluetooth() {
            val app = RuntimeEnvironment.getApplication()
            shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
            shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
            shadowOf(app.getSystemService(BluetoothManager::class.java).adapter).setEnabled(true)
        }
    }
}
