package com.galtedex.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CancellationException

/**
 * The series page: loads the series, shows it with its episodes and plays from the resumed or
 * first playable episode.
 */
@Composable
fun DetailScreen(
    seriesId: String,
    api: YueApi,
    modifier: Modifier,
    store: LocalStore,
    onBack: () -> Unit,
    onPlay: (PlayTarget) -> Unit,
    onNavigate: (String) -> Unit,
) {
    var series by remember(seriesId) { mutableStateOf<Series?>(null) }
    var failure by remember(seriesId) { mutableStateOf<Throwable?>(null) }
    var reload by remember { mutableIntStateOf(0) }
    var favorite by remember(seriesId) { mutableStateOf(store.isFavorite(seriesId)) }
    LaunchedEffect(seriesId, reload) {
        failure = null
        try {
            series = api.detail(seriesId)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            failure = e
        }
    }
    Column(modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding()) {
        Row(Modifier.padding(horizontal = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            ActionIcon("back", "返回", DarkText, onBack)
            Text(series?.title ?: "", Modifier.weight(1f), color = DarkText, fontSize = 17.sp, fontWeight = FontWeight.Bold, maxLines = 1)
        }
        val shown = series
        val error = failure
        when {
            shown == null && error != null -> Box(Modifier.padding(16.dp)) {
                StatePanel("加载失败", messageFor(error), "重试") { reload += 1 }
            }
            shown == null -> Box(Modifier.fillMaxWidth().padding(32.dp), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
            else -> {
                val choice = remember(shown) { chooseStartEpisode(shown, store.histories()) }
                LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
                    item {
                        Row(verticalAlignment = Alignment.Top) {
                            PosterImage(shown.coverUrl, Modifier.width(96.dp).height(128.dp).clip(RoundedCornerShape(8.dp)), shown.title)
                            Column(Modifier.padding(start = 12.dp).weight(1f)) {
                                Text(shown.title, color = DarkText, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                                if (shown.genres.isNotBlank()) Text(shown.genres, color = MutedText, fontSize = 13.sp)
                                seriesBadge(shown)?.let { badge ->
                                    Text(badge, Modifier.padding(top = 6.dp).background(PageGray, RoundedCornerShape(7.dp)).padding(horizontal = 10.dp, vertical = 5.dp), color = MutedText, fontSize = 12.sp)
                                }
                            }
                        }
                    }
                    item {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            if (choice != null) {
                                PrimaryAction(if (choice.resumed) "继续播放 第 ${choice.episode.number} 集" else "播放", { onPlay(PlayTarget(series = shown, episode = choice.episode)) })
                            } else {
                                Text(unplayableReason(shown), Modifier.weight(1f), color = MutedText, fontSize = 14.sp)
                            }
                            Spacer(Modifier.weight(1f))
                            PlayerAction("favorite", if (favorite) "已收藏" else "收藏", if (favorite) Coral else DarkText) {
                                favorite = store.toggleFavorite(shown.id, shown.title)
                            }
                        }
                    }
                    item { Text(shown.synopsis.ifBlank { "暂无简介" }, color = DarkText, fontSize = 14.sp) }
                    item { SectionHeading("选集", "全 ${shown.episodes.size} 集") }
                    // Episodes play only when the series can be played at all.
                    items(shown.episodes.chunked(4)) { row ->
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            row.forEach { episode ->
                                EpisodeButton(episode, episode.id == choice?.episode?.id, Modifier.weight(1f)) {
                                    if (choice != null) onPlay(PlayTarget(series = shown, episode = episode))
                                }
                            }
                            repeat(4 - row.size) { Spacer(Modifier.weight(1f)) }
                        }
                    }
                }
            }
        }
    }
}

// Why a series offers no episode to play.
private fun unplayableReason(series: Series): String = when (series.rightsStatus) {
    "playable" -> "暂无可播放的剧集。"
    "region_blocked" -> messageFor(ApiFailure("REGION_BLOCKED", null))
    else -> messageFor(ApiFailure("RIGHTS_EXPIRED", null))
}
