/*
 * Keeps the user's ad consent and personalization choices in the "ads_privacy" preferences, and
 * starts one of two ad SDKs once consent is given, picking it by the resolved provider. ensure
 * runs on the main thread, so it and the main-thread completeInit callback are where the shared
 * `ready` flag and the pending `initialization` deferred get written. Callers watch four
 * StateFlows for status text, and recordResult saves the last three of them so that restoreResult
 * can bring them back after a restart.
 */
package com.galtedex.app

import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.sigmob.windad.WindAds
import com.velrilio.sdk.WindMillAd
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object YueAds {
    private val main = Handler(Looper.getMainLooper())
    private val mutableStatus = MutableStateFlow("尚未请求广告")
    private val mutableResult = MutableStateFlow("尚未尝试开屏广告")
    private val mutableIdentifier = MutableStateFlow("OAID · 尚未读取")
    private val mutableRequest = MutableStateFlow("尚无请求配置记录")
    /**
     * Set only inside completeInit; once true, ensure returns at once and setPersonalized starts
     * forwarding the flag to the SDK.
     */
    private var ready = false
    /**
     * Holds the in-flight initialization so that overlapping ensure calls await the same SDK start
     * instead of starting a second one.
     */
    private var initialization: CompletableDeferred<Boolean>? = null
    val status: StateFlow<String> = mutableStatus.asStateFlow()
    val lastResult: StateFlow<String> = mutableResult.asStateFlow()
    val lastIdentifier: StateFlow<String> = mutableIdentifier.asStateFlow()
    val lastRequest: StateFlow<String> = mutableRequest.asStateFlow()
    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences("ads_privacy", Context.MODE_PRIVATE)

    /**
     * Missing keys fall back to the default texts; the request fallback marks records saved before
     * the personalization line existed.
     */
    fun restoreResult(context: Context) {
        mutableResult.value = prefs(context).getString("last_splash_result", null)
            ?: "尚未尝试开屏广告"
        mutableIdentifier.value = prefs(context).getString("last_identifier_status", null)
            ?: "OAID · 尚未读取"
        mutableRequest.value = prefs(context).getString("last_request_config", null)
            ?: "App \n开屏 \n个性化：旧记录未记录"
    }

    /**
     * The timestamp uses month-day and 24-hour time with no year, and the identifier and request
     * lines are re-read from the current state, not from the caller.
     */
    fun recordResult(context: Context, message: String) {
        val time = SimpleDateFormat("MM-dd HH:mm:ss", Locale.CHINA).format(Date())
        mutableResult.value = "$time · $message"
        mutableIdentifier.value = AdIdentifiers.summary
        val resolved = AdConfiguration.current
        mutableRequest.value =
            "${resolved.provider} App ${resolved.appId}\n开屏 ${resolved.splashId} · ${resolved.environment}\n${AdConfiguration.origin} · ${resolved.revision}\n个性化：${if (personalized(context)) "开启" else "关闭"}"
        prefs(context).edit()
            .putString("last_splash_result", mutableResult.value)
            .putString("last_identifier_status", mutableIdentifier.value)
            .putString("last_request_config", mutableRequest.value)
            .apply()
    }

    /**
     * Counts as configured when the endpoint lookup for "adConfig" gives a non-blank value; every
     * consent and init path checks this first.
     */
    val configured: Boolean
        get() = endpoint("adConfig", "https://config.example/ad-admin/public/v3/config").isNotBlank()

    // Falls back to the legacy consent key; only an explicit refusal there carries over.
    fun decision(context: Context) =
        prefs(context).getInt("consent_tobid_v1", if (prefs(context).getInt("consent_v1", 0) == 2) PrivacyConsentPolicy.DISABLED else PrivacyConsentPolicy.UNDECIDED)
    /**
     * Only an explicit ENABLED passes; both UNDECIDED and DISABLED deny.
     */
    fun allowed(context: Context) = decision(context) == PrivacyConsentPolicy.ENABLED
    fun personalized(context: Context) = prefs(context).getBoolean("personalized", false)

    /**
     * The preference is always stored, but the live SDK is told only when it is initialized and
     * consent is enabled.
     */
    fun setPersonalized(context: Context, value: Boolean) {
        prefs(context).edit().putBoolean("personalized", value).apply()
        if (ready && allowed(context)) {
            if (AdConfiguration.current.provider == "sigmob") {
                WindAds.sharedAds().setPersonalizedAdvertisingOn(value)
            } else {
                WindMillAd.sharedAds().setPersonalizedAdvertisingOn(value)
            }
        }
    }

    /**
     * A refusal also wipes telemetry and identifiers, forces location off and marks the first
     * location prompt as done, so that prompt is not shown again.
     */
    fun decide(context: Context, value: Boolean) {
        prefs(context).edit().putInt("consent_tobid_v1", if (value) PrivacyConsentPolicy.ENABLED else PrivacyConsentPolicy.DISABLED).apply()
        if (!value) {
            AdTelemetry.clear(context)
            AdIdentifiers.clear()
            AdLocation.choose(context, AdLocationPolicy.OFF)
            AdLocation.finishFirstPrompt(context)
        }
    }

    fun acceptCombinedPrivacy(context: Context, personalizedChoice: Boolean = false) {
        val current = decision(context)
        // Does nothing once a choice exists, so a later combined acceptance never overrides an
        // earlier decision.
        if (!configured || PrivacyConsentPolicy.hasAdChoice(current)) return
        setPersonalized(context, personalizedChoice)
        AdLocation.choose(context, AdLocationPolicy.OFF)
        decide(context, PrivacyConsentPolicy.afterAcceptance(current) == PrivacyConsentPolicy.ENABLED)
    }

    /**
     * Turns consent on even over an earlier refusal, always with personalization and location off.
     */
    fun enableOrdinaryAds(context: Context) {
        if (!configured) return
        setPersonalized(context, false)
        AdLocation.choose(context, AdLocationPolicy.OFF)
        decide(context, true)
    }

    fun report(message: String) { mutableStatus.value = message }

    suspend fun ensure(
        context: Context,
        waitMillis: Long = 10_000,
        trace: AdTelemetry.Attempt? = null,
    ): Boolean = withContext(Dispatchers.Main.immediate) {
        val app = context.applicationContext
        if (!configured) return@withContext false
        if (!allowed(app) || !AdIdentifiers.isForeground()) return@withContext false
        if (ready) return@withContext true
        val startedAt = SystemClock.elapsedRealtime()
        val resolvedConfig = AdConfiguration.resolve(app)
        trace?.emit("config_loaded")
        if (!resolvedConfig.enabled) {
            report(AdConfiguration.failure ?: "开屏已由平台暂停，已继续使用")
            return@withContext false
        }
        // Consent and foreground are checked again after config resolution and identifier
        // preparation, because either can change before the SDK starts.
        if (!allowed(app) || !AdIdentifiers.isForeground()) return@withContext false
        AdIdentifiers.prepare(app)
        if (!allowed(app) || !AdIdentifiers.isForeground()) return@withContext false
        // A completed deferred here means an earlier attempt failed, since success would have
        // returned above, so a fresh attempt is started.
        val deferred = initialization?.takeIf { !it.isCompleted } ?: CompletableDeferred<Boolean>().also {
            initialization = it
            trace?.emit("init_start")
            report("正在初始化广告服务")
            try {
                if (resolvedConfig.provider == "sigmob") {
                    DirectSigmob.initialize(app, resolvedConfig) { ok ->
                        completeInit(it, trace, ok, if (ok) "Sigmob 广告服务初始化成功" else "Sigmob 初始化失败")
                    }
                } else {
                    TobidSupport.initialize(app, resolvedConfig.appId) { code ->
                        completeInit(it, trace, code == 0, if (code == 0) "ToBid 广告服务初始化成功" else "ToBid 初始化失败（$code）")
                    }
                }
            } catch (_: Exception) {
                // A synchronous throw from either SDK's initialize is reported as a failed init
                // instead of escaping ensure.
                completeInit(it, trace, false, "广告服务暂不可用")
            }
        }
        // For example, with waitMillis 10000 and 3000 ms spent before this point, 7000 ms remain;
        // the floor of 1 still lets an already completed deferred return its value.
        val remaining = (waitMillis - (SystemClock.elapsedRealtime() - startedAt))
            .coerceAtLeast(1)
        // A timeout leaves the deferred pending, so a later ensure call can still await the same
        // initialization.
        withTimeoutOrNull(remaining) { deferred.await() } ?: false.also { report("广告初始化超时") }
    }

    private fun completeInit(
        deferred: CompletableDeferred<Boolean>,
        trace: AdTelemetry.Attempt?,
        success: Boolean,
        message: String,
    ) {
        // SDK callbacks are moved to the main thread, and the completed check ignores any repeat
        // callback.
        main.post {
            if (deferred.isCompleted) return@post
            ready = success
            trace?.emit(
                if (success) "init_success" else "init_fail",
                if (success) 0 else -1,
            )
            report(message)
            deferred.complete(success)
        }
    }

    fun testUserId(context: Context): String? = null
}
