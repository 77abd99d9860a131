/*
 * Returns the nullable reading from commands.volume, passing null through.
 */
package com.galtedex.app

suspend fun pollVolume(commands: DlnaClient, device: DlnaDevice): Int? = commands.volume(device)
