/*
 * Wraps two splash-ad SDKs behind one interface so callers can load, check readiness, show into a
 * container and destroy without knowing which SDK is used. The factory chooses the SDK from the
 * configured provider string. Each driver registers one SDK listener that first records a
 * telemetry event through the shared attempt trace and then forwards the event to the caller's
 * Listener. Callers are expected to call load, wait for loaded, show into a container, and finally
 * destroy.
 */
package com.galtedex.app

import android.app.Activity
import android.widget.FrameLayout
import com.sigmob.windad.Splash.WindSplashAD
import com.sigmob.windad.Splash.WindSplashADListener
import com.sigmob.windad.Splash.WindSplashAdRequest
import com.sigmob.windad.WindAdError
import com.velrilio.sdk.WMAdSourceStatusListener
import com.velrilio.sdk.WindMillError
import com.velrilio.sdk.models.AdInfo
import com.velrilio.sdk.splash.WMSplashAd
import com.velrilio.sdk.splash.WMSplashAdListener
import com.velrilio.sdk.splash.WMSplashAdRequest

/** Provider boundary for the splash slot; each driver translates its SDK's
 * native callbacks into [SplashDriver.Listener] calls. */
internal interface SplashDriver {
    /**
     * Both drivers call failed with showing false for load failures and true for show failures,
     * and with code -1 when the SDK passes a null error.
     */
    interface Listener {
        fun loaded()
        fun presented()
        fun failed(code: Int, showing: Boolean, message: String?)
        fun clicked()
        /**
         * skipped is true only in the sigmob driver's skip callback; the other driver always
         * passes false.
         */
        fun closed(skipped: Boolean)
    }

    fun isReady(): Boolean
    fun load()
    fun show(host: FrameLayout)
    fun destroy()

    companion object {
        // Only the exact string "sigmob" selects the first driver; any other provider value,
        // unknown ones included, falls through to the second driver.
        fun create(
            activity: Activity,
            config: SdkAdConfiguration,
            host: FrameLayout,
            trace: AdTelemetry.Attempt,
            listener: Listener,
        ): SplashDriver = when (config.provider) {
            "sigmob" -> object : SplashDriver {
                // These are vars because the listener is built before the ad exists; they return
                // null until the also block below binds them to the created ad.
                var ecpmReader: () -> String? = { null }
                var creativeReader: () -> String? = { null }

                // The request is kept as a field so record can read its loadId on each event.
                val request = WindSplashAdRequest(
                    config.splashId,
                    YueAds.testUserId(activity),
                    null,
                ).apply { setFetchDelay(3) }

                // Readers are bound to the created ad so telemetry can query it lazily.
                val ad = WindSplashAD(request, object : WindSplashADListener {
                    override fun onSplashAdLoadSuccess(placement: String?) {
                        record("load_success", placement)
                        listener.loaded()
                    }

                    override fun onSplashAdLoadFail(error: WindAdError?, placement: String?) {
                        record("load_fail", placement, error?.errorCode ?: -1)
                        listener.failed(error?.errorCode ?: -1, false, error?.message)
                    }

                    override fun onSplashAdShow(placement: String?) {
                        record("impression", placement)
                        listener.presented()
                    }

                    override fun onSplashAdShowError(error: WindAdError?, placement: String?) {
                        record("show_fail", placement, error?.errorCode ?: -1)
                        listener.failed(error?.errorCode ?: -1, true, error?.message)
                    }

                    override fun onSplashAdClick(placement: String?) {
                        record("click", placement)
                        listener.clicked()
                    }

                    override fun onSplashAdSkip(placement: String?) {
                        record("skip", placement)
                        listener.closed(true)
                    }

                    override fun onSplashAdClose(placement: String?) {
                        record("close", placement)
                        listener.closed(false)
                    }
                }).also { created ->
                    ecpmReader = { runCatching { created.ecpm }.getOrNull() }
                    creativeReader = { runCatching { created.windAdMetaData?.adId }.getOrNull() }
                }

                // Passes the constant 9 as the network field, because this driver has no
                // per-source info; the creative and ecpm values are read when the event fires, not
                // when the ad is created.
                fun record(type: String, placement: String?, code: Int = 0) {
                    trace.emit(
                        type,
                        code,
                        9,
                        placement,
                        request.loadId,
                        creativeReader(),
                        ecpmReader(),
                    )
                }

                override fun isReady() = ad.isReady

                override fun load() = ad.loadAd()

                // Shows into the host passed here, which may differ from the one given to create.
                override fun show(host: FrameLayout) = ad.show(host)

                override fun destroy() = ad.destroy()
            }

            else -> object : SplashDriver {
                // Width and height are read from the host once, at construction; a view that has
                // not been laid out yet reports 0 for both.
                val ad = WMSplashAd(
                    activity,
                    WMSplashAdRequest(
                        config.splashId, null,
                        mapOf<String, Any>(
                            "ad_key_width" to host.width,
                            "ad_key_height" to host.height,
                        ),
                    ),
                )

                // Listeners are registered in init, before any load call, so no load or bidding
                // callback can be missed.
                init {
                    ad.setSplashAdListener(object : WMSplashAdListener {
                        override fun onSplashAdSuccessLoad(id: String?) {
                            // Load callbacks carry no AdInfo, so these events are recorded with
                            // network -1 and null placement, load, offer and ecpm fields.
                            record("load_success", null)
                            listener.loaded()
                        }

                        override fun onSplashAdFailToLoad(error: WindMillError?, placement: String?) {
                            record("load_fail", null, error?.errorCode ?: -1)
                            listener.failed(error?.errorCode ?: -1, false, error?.message)
                        }

                        override fun onSplashAdSuccessPresent(info: AdInfo?) {
                            record("impression", info)
                            listener.presented()
                        }

                        override fun onSplashAdFailToPresent(error: WindMillError?, placement: String?) {
                            record("show_fail", null, error?.errorCode ?: -1)
                            listener.failed(error?.errorCode ?: -1, true, error?.message)
                        }

                        override fun onSplashAdClicked(info: AdInfo?) {
                            record("click", info)
                            listener.clicked()
                        }

                        // This SDK listener has no skip callback, so this driver only ever reports
                        // closed(false).
                        override fun onSplashClosed(info: AdInfo?) {
                            record("close", info)
                            listener.closed(false)
                        }
                    })
                    // Bidding and per-source load events are only recorded to telemetry; none of
                    // them reach the caller's Listener.
                    ad.setAdSourceStatusListener(object : WMAdSourceStatusListener {
                        override fun onAdSourceBiddingStart(info: AdInfo?) {
                            record("bid_start", info)
                        }

                        override fun onAdSourceBiddingSuccess(info: AdInfo?) {
                            record("bid_success", info)
                        }

                        override fun onAdSourceBiddingFailed(info: AdInfo?, error: WindMillError?) {
                            record("bid_fail", info, error?.errorCode ?: -1)
                        }

                        override fun onAdSourceLoadStart(info: AdInfo?) {
                            record("source_load_start", info)
                        }

                        override fun onAdSourceLoadSuccess(info: AdInfo?) {
                            record("source_load_success", info)
                        }

                        override fun onAdSourceLoadFailed(info: AdInfo?, error: WindMillError?) {
                            record("source_load_fail", info, error?.errorCode ?: -1)
                        }
                    })
                }

                // Each field comes from the AdInfo when present; a null info gives network -1 and
                // null for every other field.
                fun record(type: String, info: AdInfo?, code: Int = 0) {
                    trace.emit(
                        type,
                        code,
                        info?.networkId ?: -1,
                        info?.networkPlacementId,
                        info?.loadId,
                        info?.offerId,
                        info?.geteCPM(),
                    )
                }

                override fun isReady() = ad.isReady

                // Loads without displaying; display happens only when show calls showAd.
                override fun load() = ad.loadAdOnly()

                override fun show(host: FrameLayout) = ad.showAd(host)

                override fun destroy() = ad.destroy()
            }
        }
    }
}
