/*
 * Signals a failed DLNA request, carrying the device's error code when known.
 */
package com.galtedex.app

import java.io.IOException

class DlnaFailure(val code: Int? = null) : IOException("DLNA command failed")
