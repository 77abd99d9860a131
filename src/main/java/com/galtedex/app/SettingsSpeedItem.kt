/*
 * Renders a settings card of playback speed chips bound to a caller-owned speed state. Tapping a
 * chip updates that state, which moves the highlight to that chip. It also saves the value under
 * the "speed" preference key and logs a setting event when accounts is non-null.
 */
package com.galtedex.app

import android.content.SharedPreferences
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

class SettingsSpeedItem(
    private val prefs: SharedPreferences,
    private val api: YueApi,
    private val speed: MutableState<Float>
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        GlassPanel(Modifier.fillMaxWidth()) {
            Text("播放倍速", color = DarkText)
            Row(horizontalArrangement = Arrangement.spacedBy(5.dp), modifier = Modifier.horizontalScroll(rememberScrollState())) {
                // Selection uses exact float equality, so if speed holds a value outside this list
                // no chip is highlighted; labels use Float formatting, so 1f shows as "1.0×".
                listOf(0.75f, 1f, 1.25f, 1.5f, 2f).forEach { value ->
                    ChoiceChip(
                        text = "$value×",
                        selected = speed.value == value,
                        onClick = {
                            speed.value = value
                            prefs.edit().putFloat("speed", value).apply()
                            api.accounts?.event("setting_change", detail = "speed=$value")
                        }
                    )
                }
            }
        }
    }
}
