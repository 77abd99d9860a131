/*
 * Moves playback on the device to startAt through the client.
 */
package com.galtedex.app

internal fun seekToStart(client: DlnaClient, device: DlnaDevice, startAt: Long) {
  client.seek(device, startAt)
}
