package com.galtedex.app

/**
 * The transport service is required; the rendering service may be absent, so callers must handle
 * null.
 */
data class DlnaDevice(
    val id: String,
    val name: String,
    val transport: DlnaService,
    val rendering: DlnaService?,
) {
    /** The second line of a device row: where the renderer answers on the network. */
    val label: String get() = "DLNA · ${transport.control.host}"
}
