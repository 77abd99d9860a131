/*
 * Handles SplashDriver callbacks by posting each one onto handler, then updating the shared
 * AdAttempt and the Compose states it shares with the screen. A load shows the ad only while the
 * attempt is still loading, no show was requested, the activity is resumed, ads are allowed and
 * the driver is ready. Any other outcome of a load finishes the attempt with a message.
 * Presentation switches the attempt to showing and stops the load timeout, while failure, skip and
 * close all end through finish.
 */
package com.galtedex.app

import android.app.Activity
import android.os.Handler
import android.widget.FrameLayout

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.lifecycle.Lifecycle

import kotlinx.coroutines.Job

internal class SplashListener(
    private val handler: Handler,
    private val attempt: AdAttempt,
    private val lifecycle: Lifecycle,
    private val activity: Activity,
    private val showRequested: MutableState<Boolean>,
    private val finished: State<() -> Unit>,
    private val ad: MutableState<SplashDriver?>,
    private val trace: AdTelemetry.Attempt,
    private val container: MutableState<FrameLayout?>,
    private val displayAllowed: State<Boolean>,
    private val loadTimeout: MutableState<Job?>,
    private val shown: MutableState<Boolean>,
) : SplashDriver.Listener {
    override fun loaded() {
        handler.post {
            // Late or repeated load callbacks are ignored once the stage leaves LOADING or a show
            // was already requested.
            if (attempt.stage == AdAttempt.Stage.LOADING &&
                !isShowRequested(showRequested)
            ) {
                if (!lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED) ||
                    !YueAds.allowed(activity)
                ) {
                    finish(attempt, activity, finished, "已取消广告展示")
                } else {
                    YueAds.report("广告加载成功")
                    // A null driver counts as not ready and finishes the attempt.
                    if (splashDriver(ad)?.isReady() == true) {
                        showIfReady(
                            attempt,
                            lifecycle,
                            activity,
                            trace,
                            container,
                            displayAllowed,
                            ad,
                            showRequested,
                            finished,
                        )
                    } else {
                        finish(attempt, activity, finished, "广告素材尚未就绪")
                    }
                }
            }
        }
    }

    override fun presented() {
        handler.post {
            // A repeated presented callback while already SHOWING does nothing.
            if (attempt.stage == AdAttempt.Stage.SHOWING) {
                return@post
            }
            // attempt.show receives whether the activity is resumed and display is allowed; when
            // it returns false the ad is destroyed and finished runs directly, with no finish
            // message.
            if (attempt.show(
                    lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED) &&
                        isDisplayAllowed(displayAllowed),
                )
            ) {
                loadTimeoutJob(loadTimeout)?.cancel()
                setShown(shown, true)
                YueAds.report("广告展示成功")
                YueAds.recordResult(activity, "广告展示成功")
            } else {
                splashDriver(ad)?.destroy()
                splashFinished(finished)()
            }
        }
    }

    override fun failed(code: Int, showing: Boolean, message: String?) {
        handler.post {
            // Stops the load timeout job before finishing; when showing is true a display-failure
            // prefix precedes the AdFailure.message text.
            loadTimeoutJob(loadTimeout)?.cancel()
            val prefix = if (showing) "展示失败：" else ""
            finish(attempt, activity, finished, prefix + AdFailure.message(code, message))
        }
    }

    override fun clicked() {
        handler.post {
            YueAds.report("广告被点击")
        }
    }

    override fun closed(skipped: Boolean) {
        handler.post {
            val message = if (skipped) "广告已跳过" else "广告已关闭"
            finish(attempt, activity, finished, message)
        }
    }
}
