/*
 * Shows a phone-number input inside a lazy list item and writes each edit straight into
 * caller-owned state. The field is locked while busy is true, and every edit also clears any shown
 * error.
 */
package com.galtedex.app

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

@Composable
internal fun LazyItemScope.AccountScreenPhoneField(
    phone: MutableState<String>,
    challenge: MutableState<String>,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
) {
    // Pasting "138 0013 8000" stores "13800138000". The "+86 " prefix is only drawn and never
    // stored. Clearing challenge means a code fetched for the old number cannot be submitted.
    OutlinedTextField(
        value = phone.value,
        // Keep digits only, at most 11; a changed number invalidates the pending code.
        onValueChange = { phone.value = it.filter(Char::isDigit).take(11); challenge.value = ""; error.value = null },
        label = { Text("手机号码") },
        singleLine = true,
        enabled = !busy.value,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
        prefix = { Text("+86 ") },
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
    )
}
