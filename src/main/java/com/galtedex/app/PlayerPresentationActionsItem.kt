/*
 * Renders a row of player action buttons inside a lazy list item. Each button appears only when
 * its own condition holds, and acts by writing shared state or by launching an intent. The
 * favorite button stores the result of store.toggleFavorite in favorite. The cast and speed
 * buttons only set sheet to a key, "cast" or "speed", for whatever else reads that state. The cast
 * and share buttons also report an event through api.accounts when it is non-null.
 */
package com.galtedex.app

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun LazyItemScope.Actions(
    series: Series?, favorite: MutableState<Boolean>,
    store: LocalStore, target: PlayTarget, cast: CastState,
    api: YueApi, context: Context,
    sheet: MutableState<String?>, speed: MutableFloatState
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp),
        horizontalArrangement = Arrangement.SpaceAround,
        verticalAlignment = Alignment.Top
    ) {
        // Favoriting needs a series id, so the button is hidden without a series. The state takes
        // the store's returned value instead of being negated locally.
        if (series != null) PlayerAction(
            "favorite", if (favorite.value) "已收藏" else "收藏",
            if (favorite.value) Coral else DarkText
        ) { favorite.value = store.toggleFavorite(series.id, series.title) }
        // Casting is offered only when target.local is null, and the button turns Coral while
        // cast.device is set.
        if (target.local == null) PlayerAction(
            "cast", if (cast.device == null) "投屏" else "投屏中",
            if (cast.device == null) DarkText else Coral
        ) {
            api.accounts?.event("cast_open", seriesId = series?.id)
            sheet.value = "cast"
        }
        // Speed is hidden while a device is set or connecting. The label prints the float
        // directly, so a speed of 1.0 shows as "1.0×".
        if (cast.device == null && cast.connecting == null) PlayerAction(
            "history", "倍速 ${speed.floatValue}×"
        ) { sheet.value = "speed" }
        if (series != null) PlayerAction("share", "分享") {
            api.accounts?.event("share", seriesId = series.id)
            val intent = Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"
                putExtra(
                    Intent.EXTRA_TEXT,
                    "我正在悦映集看《${series.title}》\n" +
                            "https://app.example/download/latest.apk"
                )
            }
            // Wrapping the intent in createChooser asks the system to show an app picker for the
            // share.
            context.startActivity(Intent.createChooser(intent, "分享影视"))
        }
    }
}
