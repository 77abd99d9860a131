package com.galtedex.app

/** Broadcast actions the app sends about its media state. */
object MediaStateEvents {
    const val ACTION_CACHE_CLEARED = "com.galtedex.app.CACHE_CLEARED"
}
