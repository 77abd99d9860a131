/*
 * Returns the state string that commands.state reports for the device.
 */
package com.galtedex.app

suspend fun pollStatus(commands: DlnaClient, device: DlnaDevice): String = commands.state(device)
