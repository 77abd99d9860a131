/*
 * Forwards the position to commands.seek for the device, returning its result.
 */
package com.galtedex.app

suspend fun seekDevice(commands: DlnaClient, device: DlnaDevice, position: Long) = commands.seek(device, position)
