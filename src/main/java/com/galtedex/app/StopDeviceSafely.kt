/*
 * Stops the device and wraps any exception in the Result; with no client it succeeds with null.
 */
package com.galtedex.app

internal fun stopDeviceSafely(
  controller: CastController,
  device: DlnaDevice
): Result<Unit?> = runCatching {
  controller.client?.stop(device)
}
