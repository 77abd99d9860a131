/*
 * Calls the two-argument commands.volume overload with value and returns its result.
 */
package com.galtedex.app

suspend fun setVolume(commands: DlnaClient, device: DlnaDevice, value: Int) = commands.volume(device, value)
