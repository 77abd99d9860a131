/*
 * Shows a panel with the account's phone number, a verified label and a privacy-policy button;
 * tapping the button only sets the shared privacy flag, leaving it to the flag's observers to
 * react.
 */
package com.galtedex.app

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

@Composable
internal fun LazyItemScope.PhoneVerifiedItem(
    state: State<AccountState>,
    privacy: MutableState<Boolean>,
) {
    GlassPanel(Modifier.fillMaxWidth()) {
        // A null phone renders as an empty line instead of failing.
        Text(state.value.phone.orEmpty(), color = DarkText, fontSize = 25.sp, fontWeight = FontWeight.Bold)
        Text("手机号已验证", color = MutedText, fontSize = 13.sp)
        TextButton({ privacy.value = true }) { Text("隐私政策") }
    }
}
