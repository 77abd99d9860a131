/*
 * Renders the consent row: a checkbox bound to consentState beside two lines of text, the second
 * of them clickable. Both states belong to the caller. This item only writes them, and nothing
 * here sets privacyState back to false.
 */
package com.galtedex.app

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.sp

@Composable
internal fun LazyItemScope.ConsentItem(
    consentState: MutableState<Boolean>,
    privacyState: MutableState<Boolean>,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The new checked value is written straight back, and the same consentState also gates the
        // send-code button in AccountCodeItem.
        Checkbox(
            checked = consentState.value,
            onCheckedChange = { checked ->
                consentState.value = checked
            }
        )
        Column {
            Text(
                text = "我已阅读并同意",
                color = MutedText,
                fontSize = 13.sp
            )
            // Tapping the link opens the privacy notice
            Text(
                text = "账号与数据使用说明",
                modifier = Modifier.clickable {
                    // The value is only ever set to true here, so closing the notice is up to
                    // whatever reads privacyState.
                    privacyState.value = true
                },
                color = Coral,
                fontSize = 13.sp
            )
        }
    }
}
