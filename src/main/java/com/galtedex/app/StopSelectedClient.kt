/*
 * Returns whether stopping succeeded; a null client counts as a failure.
 */
package com.galtedex.app

internal fun stopSelectedClient(selected: DlnaClient?, device: DlnaDevice): Boolean {
  return runCatching { selected!!.stop(device) }.isSuccess
}
