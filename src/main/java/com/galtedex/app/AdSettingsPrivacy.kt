/*
 * Opens the privacy view of the configured ad SDK once YueAds.ensure returns true, then clears
 * privacyBusy either way.
 */
package com.galtedex.app

import android.content.Context

import androidx.compose.runtime.MutableState

import com.sigmob.windad.WindAds
import com.velrilio.sdk.WindMillAd

internal suspend fun adSettingsPrivacy(context: Context, privacyBusy: MutableState<Boolean>) {
    if (YueAds.ensure(context)) {
        // Provider sigmob uses WindAds; any other value uses WindMillAd.
        if (AdConfiguration.current.provider == "sigmob") {
            WindAds.sharedAds().openPrivacyView(context)
        } else {
            WindMillAd.sharedAds().openPrivacyView(context)
        }
    }
    setPrivacyBusy(privacyBusy, false)
}
