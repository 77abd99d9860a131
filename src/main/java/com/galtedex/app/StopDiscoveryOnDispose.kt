/*
 * Stops device discovery on the controller when its Compose effect is disposed.
 */
package com.galtedex.app

import androidx.compose.runtime.DisposableEffectResult

class StopDiscoveryOnDispose(private val controller: CastController) : DisposableEffectResult {
    override fun dispose() {
        controller.stopDiscovery()
    }
}
