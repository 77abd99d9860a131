/*
 * Rewrites playback URLs for the fallback API host and saves user-picked videos in the local
 * store.
 */
package com.galtedex.app

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns

fun routePlaybackUrl(url: String, apiBaseUrl: String): String {
    val productionMedia = "https://api.example/v1/media/"
    val fallbackBase = "https://mirror.example/app-api"
    // Rewrites only when the mirror base is active and the URL lies under the production media
    // path, keeping the rest of the path.
    if (apiBaseUrl != fallbackBase || !url.startsWith(productionMedia)) return url
    return fallbackBase + "/v1/media/" + url.removePrefix(productionMedia)
}

fun importVideo(context: Context, store: LocalStore, uri: Uri): Boolean {
  val type = context.contentResolver.getType(uri)
  // A null MIME type is accepted; only a known non-video type rejects the URI.
  if (type != null && !type.startsWith("video/")) return false
  val name = context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
    ?.use { cursor ->
      if (cursor.moveToFirst()) cursor.getString(0) else null
    } ?: "本地视频"
  store.addLocal(uri.toString(), name, type)
  return true
}
