/*
 * Stops the device and returns its last known position, or at when that is unavailable.
 */
package com.galtedex.app

internal fun stopAfterSavingPosition(
  controller: CastController,
  device: DlnaDevice,
  at: Long
): Long {
  var position = at
  try {
    controller.client?.position(device)
      ?.takeIf { it.known }
      ?.let { position = it.position }
  } catch (_: Exception) {
    // keep the previous position value
  }
  // Throws when the controller has no client.
  requireNotNull(controller.client).stop(device)
  return position
}
