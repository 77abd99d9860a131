/*
 * True when the client reports the device as playing or paused.
 */
package com.galtedex.app

internal fun isPlayingOrPaused(client: DlnaClient, device: DlnaDevice) =
  client.state(device) in setOf("PLAYING", "PAUSED_PLAYBACK")
