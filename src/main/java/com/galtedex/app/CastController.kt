/*
 * Casts media to a DLNA renderer on the local network: it finds devices over Wi-Fi or Ethernet,
 * loads and starts media on a chosen device, polls its playback state, sends play, pause, seek and
 * volume commands, and stops playback on disconnect or close. All UI state lives in one CastState
 * flow, and every write goes through change, which does nothing once the controller is closed. A
 * busy flag turns overlapping user operations into no-ops. A Mutex serializes each exchange with
 * the TV across connect, polling, commands, disconnect and close. connect and disconnect cancel
 * and join polling before taking the lock, and polling restarts after a successful connect, a
 * failed switch or a failed disconnect.
 */
package com.galtedex.app

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import java.io.IOException
import java.time.Instant
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class CastController(context: Context) {
    private val context = context.applicationContext
    private val connectivity = context.getSystemService(ConnectivityManager::class.java)!!
    /**
     * SupervisorJob keeps one failed coroutine from cancelling the others, and Main.immediate
     * keeps the plain var fields below on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val mutex = Mutex()
    private val mutable = MutableStateFlow(CastState())
    val state: StateFlow<CastState> = mutable.asStateFlow()

    /**
     * A failed connect can keep the new client here while the TV may still be playing, so a later
     * disconnect can still stop it.
     */
    internal var client: DlnaClient? = null
    private var network: Network? = null
    private var scanJob: Job? = null
    private var pollJob: Job? = null
    private var expiresAt: Instant? = null
    private var closed = false

    /**
     * After close, coroutines that finish late cannot publish state any more.
     */
    internal fun change(update: CastState.() -> CastState) {
        if (!closed) mutable.value = mutable.value.update()
    }

    /**
     * Picks the first network with Wi-Fi or Ethernet transport; null means there is no local
     * network to cast on.
     */
    private fun wifi(): Network? = connectivity.allNetworks.firstOrNull { network ->
        connectivity.getNetworkCapabilities(network)?.let { caps ->
            caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
        } == true
    }

    /**
     * Sockets come from the network's own factory, so DLNA traffic stays on that network even when
     * another network is the default.
     */
    internal fun http(net: Network): DlnaHttp = DlnaHttp { net.socketFactory.createSocket() }

    fun discover() {
        // A second scan, or a scan during connect or a command, is ignored silently.
        if (mutable.value.scanning || mutable.value.busy) return
        val net = wifi()
        if (net == null) {
            change { copy(error = "请先将手机与电视连接到同一个 Wi-Fi。") }
            return
        }
        change { copy(devices = emptyList(), scanning = true, error = null) }
        scanJob = scope.launch {
            // Without reference counting, the single release below frees the lock however often it
            // was acquired.
            val lock = context.getSystemService(WifiManager::class.java)!!
                .createMulticastLock("galtedex-dlna").apply { setReferenceCounted(false) }
            try {
                lock.acquire()
                withContext(Dispatchers.IO) { discoverNetwork(net, this@CastController) }
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                change { copy(error = "搜索未完成，请检查 Wi-Fi 和电视的投屏开关后重试。") }
            } finally {
                // isHeld guards against acquire itself having thrown.
                if (lock.isHeld) lock.release()
                change { copy(scanning = false) }
            }
        }
    }

    fun stopDiscovery() { scanJob?.cancel() }

    suspend fun connect(
        device: DlnaDevice,
        startAt: Long,
        duration: Long,
        media: suspend () -> CastMedia,
    ): Boolean {
        // Returns false rather than waiting for an operation already in flight.
        if (mutable.value.busy || closed) return false
        // Snapshot used to restore the old session if nothing reaches the TV.
        val previous = mutable.value
        change { copy(busy = true, connecting = device.name, error = null, notice = null) }
        var next: DlnaClient? = null
        var touchedRemote = false
        var requestedStop = false
        try {
            // Both jobs are joined before taking the lock, so the poll loop cannot hold the mutex
            // and scanning cannot compete with the switch.
            scanJob?.cancelAndJoin()
            pollJob?.cancelAndJoin()
            return mutex.withLock {
                // While a device is connected, its network is reused. Otherwise Wi-Fi is looked
                // up, and if there is none an IOException sends control to the failure path.
                val net = network.takeIf { mutable.value.device != null } ?: wifi() ?: throw IOException()
                next = DlnaClient(http(net))
                val cast = media()
                // A link must outlive the handover by at least 30 seconds: one expiring 20 seconds
                // from now throws IllegalArgumentException and fails the connect.
                require(cast.expiresAt.isAfter(Instant.now().plusSeconds(30)))
                val commands = next!!
                var resumed = true
                withContext(Dispatchers.IO) {
                    // The currently connected device is stopped through the new client before the
                    // new media is loaded.
                    mutable.value.device?.let {
                        commands.stop(it)
                        requestedStop = true
                    }
                    touchedRemote = true
                    commands.load(device, cast.url, cast.title, cast.mime)
                    commands.play(device)
                }
                // Wait until the TV reports that playback has started.
                var playing = false
                // Up to 10 checks 700 ms apart, about 7 seconds; once PLAYING is seen, the
                // remaining iterations return at once without delay.
                repeat(10) {
                    if (playing) return@repeat
                    delay(700)
                    playing = withContext(Dispatchers.IO) { commands.state(device) == "PLAYING" }
                }
                if (!playing) throw DlnaFailure()
                // A failed resume seek does not fail the connect: position becomes 0 and canSeek
                // stays false for the session.
                if (startAt > 0) {
                    try {
                        withContext(Dispatchers.IO) { commands.seek(device, startAt) }
                    } catch (e: CancellationException) {
                        throw e
                    } catch (_: Exception) {
                        resumed = false
                    }
                }
                // Session fields are only committed after playback is confirmed.
                network = net
                client = commands
                expiresAt = cast.expiresAt
                change {
                    copy(
                        device = device,
                        busy = false,
                        connecting = null,
                        playing = true,
                        position = if (resumed) startAt else 0L,
                        duration = duration,
                        volume = null,
                        notice = if (resumed) null else "电视未接受续播定位，已从片头播放。",
                        unreachable = false,
                        canSeek = resumed,
                        hasPosition = false,
                        mediaKey = cast.mediaKey,
                    )
                }
                poll()
                true
            }
        } catch (e: Exception) {
            // Nothing reached the TV and the previous episode is still playing: restore the previous
            // state, except for the scan, which was stopped above and keeps the devices it found.
            if (!touchedRemote && previous.device != null && !requestedStop) {
                // Inside change the receiver is the current state, so devices here is the list
                // found by the cancelled scan, not the one in previous.
                change { previous.copy(busy = false, connecting = null, scanning = false, devices = devices, error = "切换未完成，电视仍保留上一集。请重试选集，或结束投屏后在手机播放。") }
                if (!closed) poll()
                if (e is CancellationException) throw e
                return false
            }
            // If no command was sent for the new media, there is nothing to stop.
            var stopped = !touchedRemote
            if (touchedRemote && next != null) {
                // Try to stop the TV; if that fails, keep the session so it can be disconnected later.
                withContext(NonCancellable + Dispatchers.IO) {
                    try {
                        next?.stop(device)
                        stopped = true
                    } catch (_: Exception) {
                    }
                }
            }
            // If stopping fails, the client and network are kept and the device stays set, so
            // disconnect can retry the stop later.
            if (!stopped) {
                client = next
                network = network ?: wifi()
            }
            change {
                copy(
                    device = if (stopped) null else device,
                    busy = false,
                    connecting = null,
                    error = if (!stopped) {
                        "电视响应中断，请在电视上停止播放后断开。"
                    } else {
                        "投屏未成功。请确认电视已开启 DLNA，且支持此视频格式和 HTTPS 播放。"
                    },
                    unreachable = !stopped,
                )
            }
            if (e is CancellationException) throw e
            return false
        }
    }

    private fun poll() {
        pollJob?.cancel()
        pollJob = scope.launch {
            var failures = 0
            var volumeRead = false
            // The loop ends when cancelled or once disconnect clears the device.
            while (isActive && mutable.value.device != null) {
                try {
                    mutex.withLock {
                        // A missing device or client skips the round without touching the failure
                        // count.
                        val device = mutable.value.device ?: return@withLock
                        val commands = client ?: return@withLock
                        val expiry = expiresAt
                        // Past expiry, the notice is set again each round, but polling and the
                        // session continue.
                        if (expiry != null && expiry.isBefore(Instant.now())) {
                            change { copy(notice = "投屏凭证已到期。若电视停止播放，请切回手机后重新投屏。") }
                        }
                        val status = withContext(Dispatchers.IO) { commands.state(device) }
                        val progress = try {
                            withContext(Dispatchers.IO) { commands.position(device) }
                        } catch (e: DlnaFailure) {
                            // Codes 401 and 501 from the position query count as no position data;
                            // any other failure fails the round.
                            if (e.code in setOf(401, 501)) null else throw e
                        }
                        // The volume is read from the TV only once per polling session.
                        var volume = mutable.value.volume
                        // volumeRead is local to this job, so each call to poll reads the volume
                        // again once.
                        if (!volumeRead) {
                            volumeRead = true
                            volume = try {
                                withContext(Dispatchers.IO) { commands.volume(device) }
                            } catch (e: CancellationException) {
                                throw e
                            } catch (_: Exception) {
                                null
                            }
                        }
                        // Only a fully successful round resets the count of consecutive failures.
                        failures = 0
                        // Unknown progress keeps the old position, and a duration of 0 or less
                        // keeps the old duration. The error is cleared only when the state was
                        // marked unreachable. canSeek can only turn off here, never back on.
                        change {
                            copy(
                                playing = status == "PLAYING",
                                position = progress?.takeIf { it.known }?.position ?: position,
                                duration = progress?.duration?.takeIf { it > 0 } ?: duration,
                                volume = volume,
                                error = if (!unreachable) error else null,
                                unreachable = false,
                                canSeek = canSeek && progress?.known == true,
                                hasPosition = progress?.known == true,
                            )
                        }
                    }
                } catch (e: CancellationException) {
                    throw e
                } catch (_: Exception) {
                    // Failures one and two stay silent; the third consecutive one marks the TV
                    // unreachable, and polling goes on so a later success can clear it.
                    if (++failures >= 3) {
                        change { copy(error = "与电视的连接中断，正在尝试恢复。电视可能仍在播放。", unreachable = true) }
                    }
                }
                delay(2_000)
            }
        }
    }

    private fun command(action: suspend (DlnaClient, DlnaDevice) -> Unit) {
        // Commands without a device or during another operation are dropped silently.
        if (mutable.value.busy || mutable.value.device == null) return
        change { copy(busy = true, error = null) }
        scope.launch {
            try {
                mutex.withLock {
                    // A null client makes requireNotNull throw, which is reported as the TV not
                    // responding.
                    mutable.value.device?.let { device -> action(requireNotNull(client), device) }
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                change {
                    copy(
                        error = if (e is DlnaFailure && e.code in setOf(401, 710, 711)) {
                            "这台电视不支持此操作。"
                        } else {
                            "电视未响应操作，请重试。"
                        },
                    )
                }
            } finally {
                // busy is cleared on every exit, including cancellation.
                change { copy(busy = false) }
            }
        }
    }

    fun toggle() = command { commands, device ->
        val next = !mutable.value.playing
        withContext(Dispatchers.IO) { if (next) commands.play(device) else commands.pause(device) }
        change { copy(playing = next) }
    }

    fun seek(position: Long) = command { commands, device ->
        withContext(Dispatchers.IO) { commands.seek(device, position) }
        change { copy(position = position) }
    }

    fun volume(value: Int) = command { commands, device ->
        withContext(Dispatchers.IO) { commands.volume(device, value) }
        change { copy(volume = value) }
    }

    // Returns the last known position, or null if the disconnect was not completed.
    suspend fun disconnect(force: Boolean = false): Long? {
        // A disconnect during another operation returns null, the same as a failed one.
        if (mutable.value.busy) return null
        change { copy(busy = true) }
        return try {
            // Polling is cancelled and joined first, so it cannot take the lock or publish state
            // during the stop.
            pollJob?.cancelAndJoin()
            mutex.withLock {
                val device = mutable.value.device
                var position = mutable.value.position
                // A forced disconnect does not contact the TV.
                if (device != null && !force) {
                    withContext(Dispatchers.IO) {
                        client?.let { commands ->
                            commands.position(device).takeIf { it.known }?.let { position = it.position }
                            commands.stop(device)
                        }
                    }
                }
                // Resets everything except the device list found by scanning.
                change { CastState(devices = devices) }
                client = null
                network = null
                expiresAt = null
                position
            }
        } catch (e: CancellationException) {
            // A cancelled disconnect clears busy but leaves the session and polling as they were.
            change { copy(busy = false) }
            throw e
        } catch (_: Exception) {
            change {
                copy(
                    error = "无法确认电视已停止。请重试，或先在电视上停止播放后选择「仅断开连接」。",
                    busy = false,
                    unreachable = true,
                )
            }
            // The session is kept and polling resumes, so recovery can clear the unreachable
            // error.
            poll()
            null
        }
    }

    fun close() {
        // Repeated calls return at once.
        if (closed) return
        // Set first, so state updates from coroutines that are still running become no-ops.
        closed = true
        scanJob?.cancel()
        pollJob?.cancel()
        // Stop playback on the TV, then cancel the scope.
        scope.launch {
            try {
                mutex.withLock {
                    mutable.value.device?.let { device ->
                        withContext(Dispatchers.IO) { runCatching { client?.stop(device) } }
                    }
                }
            } finally {
                scope.cancel()
            }
        }
    }
}
