/*
 * Groups a media URL, MIME type, title, expiry instant and key as one value-compared record.
 */
package com.galtedex.app

import java.time.Instant

data class CastMedia(val url: String, val mime: String, val title: String, val expiresAt: Instant, val mediaKey: String)
