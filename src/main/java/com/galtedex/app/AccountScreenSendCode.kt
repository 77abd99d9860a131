/*
 * Requests a code for the current phone number and records the returned challenge, the number it
 * was issued for and when resending is allowed. A failure becomes an error message, and busy is
 * cleared either way.
 */
package com.galtedex.app

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

internal suspend fun sendCode(
    accounts: AccountManager,
    phone: MutableState<String>,
    challenge: MutableState<String>,
    challengePhone: MutableState<String>,
    resendAt: MutableLongState,
    info: MutableState<String?>,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    try {
        challenge.value = accounts.sendCode(phone.value)
        challengePhone.value = phone.value
        // The resend time is an absolute epoch time in milliseconds, 60 seconds from now.
        resendAt.longValue = System.currentTimeMillis() + 60_000
        info.value = "验证码已发送，5 分钟内有效。"
    } catch (e: Exception) {
        error.value = accountMessage(e)
    } finally {
        busy.value = false
    }
}
