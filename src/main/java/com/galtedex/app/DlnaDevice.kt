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
)
