/*
 * Sends play to the device when play is true, otherwise pause.
 */
package com.galtedex.app

suspend fun toggleDevice(play: Boolean, commands: DlnaClient, device: DlnaDevice) { if (play) commands.play(device) else commands.pause(device) }
