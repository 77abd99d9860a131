/*
 * Shows the login/register button for a list item and runs the login in a coroutine on the given
 * scope. Busy is raised before launch and cleared in finally, so the button stays disabled for the
 * whole request and becomes usable again on success or failure.
 */
package com.galtedex.app

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun LazyItemScope.LoginButtonItem(
    scope: CoroutineScope,
    accounts: AccountManager,
    phone: MutableState<String>,
    code: MutableState<String>,
    challenge: MutableState<String>,
    busy: MutableState<Boolean>,
    consent: MutableState<Boolean>,
    challengePhone: MutableState<String>,
    error: MutableState<String?>,
    info: MutableState<String?>,
) {
    Button(
        {
            busy.value = true
            error.value = null
            scope.launch {
                try {
                    accounts.login(phone.value, code.value, challenge.value)
                    // Code and challenge are cleared only after a successful login, so a failed
                    // attempt keeps them for a retry.
                    code.value = ""
                    challenge.value = ""
                    info.value = null
                } catch (e: Exception) {
                    error.value = accountMessage(e)
                } finally {
                    busy.value = false
                }
            }
        },
        Modifier
            .fillMaxWidth()
            .height(50.dp),
        !busy.value &&
            consent.value &&
            code.value.length == 6 &&
            challenge.value.isNotEmpty() &&
            phone.value == challengePhone.value,
        RoundedCornerShape(12.dp),
    ) {
        Text(if (busy.value) "处理中…" else "登录 / 注册")
    }
}
