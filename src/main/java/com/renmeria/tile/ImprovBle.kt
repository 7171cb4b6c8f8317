/*
 * Drives an Improv Wi-Fi provisioning session with one BLE device. After connect(), the GATT
 * callback chain raises the MTU, discovers the service, then queues the notification enables and
 * the caps and state reads; the last queued step sets ready and reports both values through
 * onReady. All GATT reads and writes go through one FIFO queue that starts the next op only after
 * the current one calls done(). Incoming values are parsed in handleValue, and listener calls are
 * posted to the main Handler. close() stops the queue and suppresses the disconnect report that
 * would otherwise follow.
 */
package com.renmeria.tile

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.util.UUID

/**
 * Improv Wi-Fi over BLE.
 *
 * Service UUID 00467768-6228-2272-4663-277478268000
 *   ...8001 state   (notify) uint8 :1 auth_required, 2 authorized,
 *                              3 provisioning, 4 provisioned
 *   ...8002 error   (notify) uint8 Error list (0 none)
 *   ...8003 rpc     (write)  command frame (see below)
 *   ...8004 result  (notify) rpc result frame: cmd, total_len, (len,bytes)...,
 *                            checksum sum(all but checksum) & 0xff
 *   ...8005 caps    (read)   uint8 :1 identify, :4 scan
 *
 * Commands written to `rpc`: [cmdId(1), dataLen(1), data..., checksum(1)].
 * checksum is (cmdId + dataLen + sum(data)) & 0xff. Longer commands are
 * segmented to ATT_MTU - 3 (clamped to 20..244) per write.
 *
 * GATT callbacks are marshalled onto the main Looper.
 */
@SuppressLint("MissingPermission")
class ImprovBle(
    private val context: Context,
    private val device: BluetoothDevice,
    private val listener: Listener
) {
    /**
     * onReady fires once after setup with the last read state and caps. onState and onError fire
     * only after that, while onResult fires for any result frame whose checksum matches.
     */
    interface Listener {
        fun onReady(state: Int, caps: Int)
        fun onState(state: Int)
        fun onError(error: Int)
        fun onResult(cmd: Int, items: List<String>)
        fun onDisconnected()
    }

    private val main = Handler(Looper.getMainLooper())
    /**
     * Each pending GATT op is a lambda that must end by calling done(), either straight away on
     * failure or through a GATT callback, or the queue stalls.
     */
    private val ops = ArrayDeque<() -> Unit>()
    private var opBusy = false
    private var gatt: BluetoothGatt? = null
    private var chRpc: BluetoothGattCharacteristic? = null
    /**
     * This is the default ATT MTU of 23, which gives 20-byte chunks until onMtuChanged reports a
     * successful negotiation.
     */
    private var mtu = 23
    private var state = 0
    private var caps = 0
    /**
     * Until this is set, state and error values are stored but not passed to the listener.
     */
    private var ready = false
    /**
     * This stops next() from running more ops and tells the disconnect callback that the caller
     * closed on purpose.
     */
    private var closed = false

    fun connect() {
        // With autoConnect false this makes a direct LE connection; the rest of setup runs from
        // callback.
        gatt = device.connectGatt(context, false, callback, BluetoothDevice.TRANSPORT_LE)
    }

    fun close() {
        if (closed) return
        closed = true
        // Pending ops are dropped so that no queued write runs against a released connection.
        ops.clear()
        runCatching { gatt?.disconnect() }
        runCatching { gatt?.close() }
        gatt = null
    }

    /** Request the low-power connection priority. */
    fun lowPower() {
        runCatching { gatt?.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_LOW_POWER) }
    }

    /**
     * With no data the frame is 02 00 02, because the checksum is just cmdId + 0.
     */
    fun identify() = sendRpc(CMD_IDENTIFY, ByteArray(0))

    fun requestScan() = sendRpc(CMD_SCAN, ByteArray(0))

    fun sendWifi(ssid: String, password: String) {
        val s = ssid.toByteArray()
        val p = password.toByteArray()
        // For SSID "ab" and password "xyz" the data is [2,'a','b',3,'x','y','z'], 7 bytes, which
        // makes a 10-byte frame.
        val data = ByteArray(1 + s.size + 1 + p.size).also { b ->
            var o = 0
            b[o++] = s.size.toByte()
            s.copyInto(b, o); o += s.size
            b[o++] = p.size.toByte()
            p.copyInto(b, o)
        }
        sendRpc(CMD_WIFI, data)
    }

    private fun sendRpc(cmd: Int, data: ByteArray) {
        val frame = ByteArray(3 + data.size)
        frame[0] = cmd.toByte()
        frame[1] = data.size.toByte()
        data.copyInto(frame, 2)
        val sum = (cmd + data.size + data.sum()) and 0xff
        frame[frame.size - 1] = sum.toByte()

        // An MTU of 23 gives 20, the 247 requested at connect gives 244, and an MTU of 100 gives
        // 97. Each piece is queued separately, so the next piece is written only after
        // onCharacteristicWrite for the previous one.
        val chunk = (mtu - 3).coerceIn(20, 244)
        var i = 0
        while (i < frame.size) {
            val piece = frame.copyOfRange(i, minOf(i + chunk, frame.size))
            // If chRpc is still null, because discovery has not finished, writeChar just calls
            // done() and the piece is skipped.
            enqueue { writeChar(chRpc, piece) }
            i += chunk
        }
    }

    // ---- serialized op queue ------------------------------------------------

    private fun enqueue(op: () -> Unit) {
        ops.addLast(op)
        // If an op is already running, its done() will pick this one up.
        if (!opBusy) next()
    }

    private fun next() {
        if (closed) return
        // An empty queue clears opBusy, so the next enqueue starts at once.
        val op = ops.removeFirstOrNull() ?: run { opBusy = false; return }
        opBusy = true
        op()
    }

    /** Mark the current op complete. Returns true if it was posted. */
    private fun done(): Boolean = main.post { opBusy = false; next() }

    // ---- GATT ---------------------------------------------------------------

    @Suppress("DEPRECATION")
    private fun writeChar(ch: BluetoothGattCharacteristic?, value: ByteArray) {
        val g = gatt
        if (g == null || ch == null) { done(); return }
        // API 33 and later return a status code, while older APIs return a Boolean. A rejected
        // write gets no completion callback, so done() is called here.
        val ok = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            g.writeCharacteristic(ch, value, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT) ==
                BluetoothGatt.GATT_SUCCESS
        } else {
            ch.writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
            ch.value = value
            g.writeCharacteristic(ch)
        }
        if (!ok) { Log.w(TAG, "write failed"); done() }
    }

    @Suppress("DEPRECATION")
    private fun enableNotify(ch: BluetoothGattCharacteristic?) {
        val g = gatt
        val cccd = ch?.getDescriptor(CCCD)
        if (g == null || ch == null || cccd == null) { done(); return }
        // This only enables local delivery; the peripheral starts sending once the CCCD write
        // completes, and onDescriptorWrite then advances the queue.
        g.setCharacteristicNotification(ch, true)
        val value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
        val ok = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            g.writeDescriptor(cccd, value) == BluetoothGatt.GATT_SUCCESS
        } else {
            cccd.value = value
            g.writeDescriptor(cccd)
        }
        if (!ok) done()
    }

    private fun readChar(ch: BluetoothGattCharacteristic?) {
        val g = gatt
        // A read that starts successfully completes in onCharacteristicRead, which stores the
        // value and calls done().
        if (g == null || ch == null || !g.readCharacteristic(ch)) done()
    }

    @Suppress("DEPRECATION")
    private val callback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
            if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                // The MTU request comes first; service discovery starts from onMtuChanged.
                main.post { if (!closed) g.requestMtu(247) }
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                main.post {
                    val wasClosed = closed
                    close()
                    // After a caller's close() the listener is not told a second time.
                    if (!wasClosed) listener.onDisconnected()
                }
            }
        }

        override fun onMtuChanged(g: BluetoothGatt, m: Int, status: Int) {
            // On failure mtu keeps its previous value, and discovery still goes ahead.
            if (status == BluetoothGatt.GATT_SUCCESS) mtu = m
            main.post { if (!closed) g.discoverServices() }
        }

        override fun onServicesDiscovered(g: BluetoothGatt, status: Int) {
            val svc = g.getService(SERVICE)
            if (status != BluetoothGatt.GATT_SUCCESS || svc == null) {
                main.post { close(); listener.onDisconnected() }
                return
            }
            main.post {
                chRpc = svc.getCharacteristic(RPC)
                // Enable notify on state, error and result, then read caps and state.
                enqueue { enableNotify(svc.getCharacteristic(STATE)) }
                enqueue { enableNotify(svc.getCharacteristic(ERROR)) }
                enqueue { enableNotify(svc.getCharacteristic(RESULT)) }
                enqueue { readChar(svc.getCharacteristic(CAPS)) }
                enqueue { readChar(svc.getCharacteristic(STATE)) }
                enqueue {
                    ready = true
                    listener.onReady(state, caps)
                    done()
                }
            }
        }

        override fun onDescriptorWrite(g: BluetoothGatt, d: BluetoothGattDescriptor, status: Int) {
            // Status is ignored, so a failed descriptor or characteristic write still advances the
            // queue.
            done()
        }

        override fun onCharacteristicWrite(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
            done()
        }

        override fun onCharacteristicRead(
            g: BluetoothGatt, c: BluetoothGattCharacteristic, value: ByteArray, status: Int
        ) {
            if (status == BluetoothGatt.GATT_SUCCESS) handleValue(c.uuid, value)
            done()
        }

        // Pre-API-33 path
        @Deprecated("Deprecated in Java")
        override fun onCharacteristicRead(
            g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int
        ) {
            if (status == BluetoothGatt.GATT_SUCCESS) handleValue(c.uuid, c.value ?: ByteArray(0))
            done()
        }

        override fun onCharacteristicChanged(
            g: BluetoothGatt, c: BluetoothGattCharacteristic, value: ByteArray
        ) = handleValue(c.uuid, value)

        @Deprecated("Deprecated in Java")
        override fun onCharacteristicChanged(g: BluetoothGatt, c: BluetoothGattCharacteristic) =
            handleValue(c.uuid, c.value ?: ByteArray(0))
    }

    private fun handleValue(uuid: UUID, v: ByteArray) {
        when (uuid) {
            // An empty value is read as 0. Caps reach the listener only through onReady.
            CAPS -> caps = if (v.isNotEmpty()) v[0].toInt() and 0xff else 0
            STATE -> {
                val s = if (v.isNotEmpty()) v[0].toInt() and 0xff else 0
                state = s
                if (ready) main.post { listener.onState(s) }
            }
            ERROR -> {
                val e = if (v.isNotEmpty()) v[0].toInt() and 0xff else 0
                if (ready) main.post { listener.onError(e) }
            }
            // Result frames are passed on whether or not ready is set; frames that fail to parse
            // are dropped silently.
            RESULT -> parseResult(v)?.let { (cmd, list) ->
                main.post { listener.onResult(cmd, list) }
            }
        }
    }

    // rpc result frame: [cmdEcho, totalLen, (len,str)..., checksum]
    private fun parseResult(v: ByteArray): Pair<Int, List<String>>? {
        // The checksum covers v[0] through v[total+1], and bytes after v[total+2] are ignored.
        if (v.size < 3) return null
        val total = v[1].toInt() and 0xff
        if (v.size < total + 3) return null
        // For [0x03, 0x02, 0x01, 0x41, 0x47], total is 2 and the sum of the first four bytes is
        // 0x47, which matches. The loop then reads one item of length 1.
        val sum = (0..total + 1).sumOf { v[it].toInt() and 0xff } and 0xff
        if (sum != (v[total + 2].toInt() and 0xff)) return null
        val items = ArrayList<String>()
        var i = 2
        val end = total + 2
        while (i < end) {
            val len = v[i].toInt() and 0xff
            i++
            if (i + len > end) break
            // Bytes are decoded with the platform default charset.
            items.add(String(v, i, len))
            i += len
        }
        return v[0].toInt() and 0xff to items
    }

    companion object {
        private const val TAG = "TileImprov"

        val SERVICE: UUID = UUID.fromString("00467768-6228-2272-4663-277478268000")
        private val STATE: UUID = UUID.fromString("00467768-6228-2272-4663-277478268001")
        private val ERROR: UUID = UUID.fromString("00467768-6228-2272-4663-277478268002")
        private val RPC: UUID = UUID.fromString("00467768-6228-2272-4663-277478268003")
        private val RESULT: UUID = UUID.fromString("00467768-6228-2272-4663-277478268004")
        private val CAPS: UUID = UUID.fromString("00467768-6228-2272-4663-277478268005")
        /**
         * This is the standard Client Characteristic Configuration descriptor (0x2902), written to
         * turn on notifications.
         */
        private val CCCD: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

        const val STATE_AUTH_REQUIRED = 1
        const val STATE_AUTHORIZED = 2
        const val STATE_PROVISIONING = 3
        const val STATE_PROVISIONED = 4

        const val ERR_NONE = 0
        const val ERR_UNABLE_TO_CONNECT = 3

        const val CMD_WIFI = 0x01
        const val CMD_IDENTIFY = 0x02
        const val CMD_INFO = 0x03
        const val CMD_SCAN = 0x04

        const val CAP_IDENTIFY = 0x01
        const val CAP_SCAN = 0x04
    }
}
