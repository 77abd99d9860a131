/*
 * Sends SSDP search queries over a caller-supplied UDP socket and reports each distinct device
 * location URI found in the replies until the duration runs out. Each loop pass first runs
 * checkActive, then sends a burst of queries when a new three-second window begins, then waits up
 * to half a second for one reply.
 */
package com.galtedex.app

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.SocketTimeoutException
import java.net.URI

object DlnaDiscovery {
    fun search(
        socket: DatagramSocket,
        durationMs: Long = 8_500,
        destination: InetAddress = InetAddress.getByName(endpoint("ssdp", "239.255.255.250:1900").substringBeforeLast(':')),
        port: Int = endpoint("ssdp", "239.255.255.250:1900").substringAfterLast(':').toInt(),
        checkActive: () -> Unit = {},
        found: (URI) -> Unit,
    ) {
        // The short timeout wakes the loop regularly, so checkActive and the deadline are checked
        // even when no replies arrive.
        socket.soTimeout = 500
        val locations = mutableSetOf<String>()
        val started = System.nanoTime()
        var lastBurst = -1L
        while ((System.nanoTime() - started) / 1_000_000L < durationMs) {
            checkActive()
            // Window index from elapsed milliseconds: at 7,200 ms it is 2, so with the default
            // 8,500 ms the queries go out at about 0, 3 and 6 seconds.
            val burst = (System.nanoTime() - started) / 1_000_000L / 3_000L
            if (burst != lastBurst) {
                listOf(
                    "urn:schemas-upnp-org:device:MediaRenderer:1",
                    "urn:schemas-upnp-org:service:AVTransport:1",
                    "ssdp:all",
                ).forEach { target ->
                    val query = DlnaProtocol.search(target).toByteArray(Charsets.US_ASCII)
                    socket.send(DatagramPacket(query, query.size, destination, port))
                }
                lastBurst = burst
            }
            val bytes = ByteArray(8_192)
            val packet = DatagramPacket(bytes, bytes.size)
            val read = try {
                socket.receive(packet)
                true
            } catch (_: SocketTimeoutException) {
                false
            }
            if (read) {
                val header = String(packet.data, 0, packet.length, Charsets.UTF_8)
                // Locations are deduplicated by their string form, and only the first 64 distinct
                // ones reach the callback.
                DlnaProtocol.location(header, packet.address.hostAddress.orEmpty())?.let { uri ->
                    if (locations.size < 64 && locations.add(uri.toString())) found(uri)
                }
            }
        }
    }
}
