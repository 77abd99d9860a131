/*
 * Lazily builds one shared YueApi under a lock, attaching an AccountManager to it before caching
 * it.
 */
package com.galtedex.app

import android.content.Context

object YueRuntime {
    private var instance: YueApi? = null

    @Synchronized
    fun api(context: Context): YueApi {
        return instance ?: YueApi(endpoint("api", "https://backend.example/api"), context.applicationContext.cacheDir).also {
            AccountManager(context.applicationContext, it)
            instance = it
        }
    }
}
