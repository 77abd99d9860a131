package com.galtedex.app

import java.net.URI

/** A service of a renderer: its serviceType URN and the absolute control URL its SOAP actions go to. */
data class DlnaService(val type: String, val control: URI)
