/*
 * Searches for devices over a UDP socket bound to the given network. Each location it reports is
 * fetched and parsed in its own coroutine, with at most four fetches running at once. Each parsed
 * device is merged into the controller's state on the main thread.
 */
package com.galtedex.app

import android.net.Network
import java.net.DatagramSocket
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext

internal fun CoroutineScope.discoverDevices(controller: CastController, network: Network) {
  // at most four device descriptions are fetched at the same time
  val workers = Semaphore(4)
  DatagramSocket().use { socket ->
    network.bindSocket(socket)
    // checkActive lets the search stop once this scope is cancelled, because ensureActive throws
    // CancellationException.
    DlnaDiscovery.search(socket, checkActive = { ensureActive() }, found = { location ->
      launch {
        workers.withPermit {
          val found = try {
            val xml = controller.http(network).request(location)
            DlnaProtocol.device(xml, location)
          } catch (e: CancellationException) {
            throw e
          } catch (_: Exception) {
            null
          }
          found?.let { device ->
            withContext(Dispatchers.Main) {
              controller.change {
                // A device seen again keeps its existing entry for that id, and the list stays
                // sorted by name.
                copy(devices = (devices + device).distinctBy { it.id }.sortedBy { it.name })
              }
            }
          }
        }
      }
    })
  }
}
