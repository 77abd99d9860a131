/*
 * Labels the resend button, showing the seconds left while the countdown is positive and otherwise
 * the prompt to request a code.
 */
package com.galtedex.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState

@Composable
internal fun RowScope.AccountScreenResendLabel(
    remaining: MutableIntState,
) {
    Text(if (remaining.intValue > 0) "${remaining.intValue}s 后重发" else "获取验证码")
}
