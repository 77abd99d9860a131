/*
 * Renders one list row holding a numeric code field and a send-code button, both driven by state
 * holders the caller owns and passes in. Typing writes the filtered digits into codeState.
 * Pressing the button marks the row busy, clears both messages and launches sendCode in the given
 * scope, handing it the phone, challenge, cooldown, message and busy states. Whether the button is
 * enabled is recomputed on every recomposition from busyState, remainingState, phoneState and
 * consentState.
 */
package com.galtedex.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun LazyItemScope.AccountCodeItem(
    codeState: MutableState<String>,
    scope: CoroutineScope,
    challengeState: MutableState<String>,
    accounts: AccountManager,
    phoneState: MutableState<String>,
    challengePhoneState: MutableState<String>,
    resendAtState: MutableLongState,
    busyState: MutableState<Boolean>,
    errorState: MutableState<String?>,
    infoState: MutableState<String?>,
    remainingState: MutableIntState,
    consentState: MutableState<Boolean>,
) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The field is disabled while busyState is true, so the code cannot be edited during a
        // request.
        OutlinedTextField(
            value = codeState.value,
            onValueChange = { value ->
                // Keep digits only, at most six of them
                codeState.value = buildString {
                    // For example, pasting "12-34 56 7" keeps "1234567", and take(6) then cuts it
                    // to "123456".
                    for (element in value) {
                        if (element.isDigit()) {
                            append(element)
                        }
                    }
                }.take(6)
            },
            modifier = Modifier.weight(1f),
            enabled = !busyState.value,
            label = { Text("验证码") },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
            singleLine = true,
            shape = RoundedCornerShape(12.dp)
        )
        // Busy and the messages change synchronously before the launch, so the button disables on
        // the next recomposition. The trailing Unit makes the lambda return Unit instead of the
        // Job from launch.
        val onClick = {
            busyState.value = true
            errorState.value = null
            infoState.value = null
            scope.launch {
                sendCode(
                    accounts,
                    phoneState,
                    challengeState,
                    challengePhoneState,
                    resendAtState,
                    infoState,
                    errorState,
                    busyState
                )
            }
            Unit
        }
        // Sending is allowed once the cooldown is over, the number is an 11-digit mobile number and consent is given
        var enabled = false
        if (!busyState.value && remainingState.intValue == 0) {
            // matches needs the whole string to fit. "13812345678" passes, while "12812345678"
            // fails on its second digit and any 12-digit input fails on length.
            enabled = Regex("1[3-9][0-9]{9}").matches(phoneState.value) && consentState.value
        }
        TextButton(
            onClick = onClick,
            enabled = enabled
        ) {
            // The label shows the seconds left and goes back to the request text at zero.
            AccountScreenResendLabel(remainingState)
        }
    }
}
