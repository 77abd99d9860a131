package com.galtedex.app

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.velrilio.sdk.WMAdConfig
import com.velrilio.sdk.WMCustomController
import com.velrilio.sdk.WindMillAd

/** Starts the mediation SDK for provider "tobid"; the counterpart of [DirectSigmob]. */
object TobidSupport {
  fun initialize(context: Context, appId: String, done: (Int) -> Unit) {
    val ads = WindMillAd.sharedAds()
    val handler = Handler(Looper.getMainLooper())
    ads.setPersonalizedAdvertisingOn(YueAds.personalized(context))
    ads.init(
      context,
      appId,
      WMAdConfig(
        object : WMCustomController() {
          // The same refusals as the direct Sigmob path: location, Android ID, app list and sensor.
          override fun isCanUseLocation() = false
          override fun isCanUseAndroidId() = false
          override fun isCanUseAppList() = false
          override fun isCanUseSensor() = false
          override fun getLocation() = AdLocation.snapshot(context)
          override fun isCanUseOaid() = AdIdentifiers.sdkMayReadOaid(context)
          override fun getDevOaid() = AdIdentifiers.snapshot(context)
        }
      ),
    ) { code ->
      // The result is posted to the main looper, so done always runs there.
      handler.post {
        if (code == 0) AdIdentifiers.sdkStarted(context)
        done(code)
      }
    }
  }
}
