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
  /** What the connected TV is doing, shown under its name; null with no device. */
  val status: String?
    get() = if (device == null) null else when {
      // Unreachable is checked first, so a lost connection hides any stale playing flag.
      unreachable -> "连接中断"
      playing -> "电视正在播放 · 手机已暂停"
      else -> "电视已暂停或播放结束"
    }
}
