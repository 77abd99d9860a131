package com.galtedex.app

/**
 * A mediaKey value identifies the media item this state belongs to.
 */
data class CastState(
  val devices: List<DlnaDevice> = emptyList(),
  val scanning: Boolean = false,
  val device: DlnaDevice? = null,
  val busy: Boolean = false,
  val connecting: String? = null,
  val playing: Boolean = false,
  val position: Long = 0,
  val duration: Long = 0,
  val volume: Int? = null,
  val error: String? = null,
  val notice: String? = null,
  val unreachable: Boolean = false,
  val canSeek: Boolean = true,
  val hasPosition: Boolean = false,
  val mediaKey: String? = null,
) {
  /** A live status for the sheet's title, in place of the device label; null while nothing needs saying. */
  val status: String?
    get() = if (device != null && unreachable) "连接中断" else null
}
