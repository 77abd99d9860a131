package com.galtedex.app

import android.net.Network
import kotlinx.coroutines.coroutineScope

/**
 * coroutineScope makes this call return only after every child coroutine launched by discoverDevices
 * finishes, and a child failure cancels the rest.
 */
suspend fun discoverNetwork(net: Network, controller: CastController) {
    coroutineScope { discoverDevices(controller, net) }
}
