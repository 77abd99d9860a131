/*
 * Initializes and then starts the Sigmob ad SDK, reporting the result through a callback run on
 * the main thread. A custom controller denies most device data, while location and OAID come from
 * AdLocation and AdIdentifiers. Starting is attempted only after initialization succeeds and
 * YueAds allows ads.
 */
package com.galtedex.app

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.sigmob.windad.OnInitializationListener
import com.sigmob.windad.OnStartListener
import com.sigmob.windad.WindAdOptions
import com.sigmob.windad.WindAds
import com.sigmob.windad.WindCustomController

object DirectSigmob {
  /**
   * done gets true only after both init and start succeed, and each failure path posts false to
   * the main looper.
   */
  fun initialize(context: Context, config: SdkAdConfiguration, done: (Boolean) -> Unit) {
    val ads = WindAds.sharedAds()
    val handler = Handler(Looper.getMainLooper())
    ads.setDebugEnable(false)
    YueAds.testUserId(context)?.let(WindAds::setUserId)
    ads.setPersonalizedAdvertisingOn(YueAds.personalized(context))
    ads.setProgrammaticRecommend(true)
    ads.setSensorStatus(false)
    ads.init(
      context,
      WindAdOptions(config.appId, config.appKey).setCustomController(
        object : WindCustomController() {
          override fun isCanUseLocation() = false
          override fun isCanUseAndroidId() = false
          override fun isCanUseAppList() = false
          override fun isCanUseSimOperator() = false
          override fun isCanUseSpaceSize() = false
          override fun getLocation() = AdLocation.snapshot(context)
          override fun isCanUseOaid() = AdIdentifiers.sdkMayReadOaid(context)
          override fun getDevOaid() = AdIdentifiers.snapshot(context)
        }
      ),
      object : OnInitializationListener {
        // Guards against the success callback starting the SDK twice.
        private var started = false

        override fun onInitializationSuccess() {
          // Posting moves the started check onto the main thread, so the flag is read and written
          // on one thread.
          handler.post {
            if (started) return@post
            started = true
            // Checked when init completes, so the SDK is not started if YueAds disallows ads at
            // that moment.
            if (!YueAds.allowed(context)) {
              done(false)
              return@post
            }
            ads.start(
              object : OnStartListener {
                override fun onStartSuccess() {
                  handler.post {
                    // Records that the SDK has started before reporting success.
                    AdIdentifiers.sdkStarted(context)
                    done(true)
                  }
                }

                override fun onStartFail(error: String?) {
                  handler.post { done(false) }
                }
              },
            )
          }
      }

        override fun onInitializationFail(error: String?) {
          handler.post { done(false) }
        }
      },
    )
  }
}
