/*
 * Logs out through the account manager and stores any Exception as a message. The busy flag is
 * always cleared afterwards.
 */
package com.galtedex.app

import androidx.compose.runtime.MutableState

internal suspend fun logoutAccount(
    accounts: AccountManager,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    try {
        accounts.logout()
    } catch (exception: Exception) {
        error.value = accountMessage(exception)
    } finally {
        busy.value = false
    }
}
