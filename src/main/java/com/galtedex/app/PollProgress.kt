/*
 * Returns whatever commands.position reports for the given device.
 */
package com.galtedex.app

suspend fun pollProgress(commands: DlnaClient, device: DlnaDevice): DlnaPosition = commands.position(device)
