package com.galtedex.app

import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/** A named icon, drawn as a plain placeholder shape in the tint. */
@Composable
internal fun AppIcon(name: String, modifier: Modifier = Modifier, tint: Color = LocalContentColor.current) {
    Box(modifier.size(24.dp).padding(3.dp).background(tint, if (name == "back" || name == "chevron") RoundedCornerShape(2.dp) else CircleShape))
}

@Composable
internal fun ActionIcon(name: String, description: String, tint: Color, onClick: () -> Unit) {
    Box(
        Modifier.size(44.dp).clickable(role = Role.Button, onClick = onClick).semantics { contentDescription = description },
        contentAlignment = Alignment.Center
    ) { AppIcon(name, Modifier.size(24.dp), tint) }
}

private val covers = ConcurrentHashMap<String, ImageBitmap>()

/** Drops the covers kept in memory. */
internal fun clearCoverCache() = covers.clear()

/** A cover from its URL; a plain placeholder shows until it has loaded or when it cannot. */
@Composable
internal fun Poster(url: String, modifier: Modifier = Modifier) {
    val image by produceState(covers[url], url) {
        if (value == null && url.startsWith("http")) value = withContext(Dispatchers.IO) {
            runCatching {
                val connection = URL(url).openConnection() as HttpURLConnection
                connection.connectTimeout = 10_000; connection.readTimeout = 15_000
                try { connection.inputStream.use { BitmapFactory.decodeStream(it) }?.asImageBitmap() } finally { connection.disconnect() }
            }.getOrNull()?.also { covers[url] = it }
        }
    }
    Box(modifier.background(PageGray)) {
        image?.let { Image(it, null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop) }
    }
}

@Composable
internal fun PosterImage(url: String, modifier: Modifier, label: String) {
    Poster(url, modifier.semantics { contentDescription = label })
}

@Composable
internal fun LocalVideoIcon(modifier: Modifier) {
    Box(modifier.background(PageGray), contentAlignment = Alignment.Center) { AppIcon("play", Modifier.size(32.dp), MutedText) }
}

/** A plain brand screen; calls onFinished once after a short while. */
@Composable
internal fun BrandSplash(onFinished: () -> Unit) {
    val finished by rememberUpdatedState(onFinished)
    LaunchedEffect(Unit) { delay(1200); finished() }
    Box(Modifier.fillMaxSize().background(Coral), contentAlignment = Alignment.Center) {
        Text("悦映集", color = Color.White, fontSize = 34.sp, fontWeight = FontWeight.ExtraBold)
    }
}

@Composable
internal fun GlassPanel(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    Column(modifier.clip(RoundedCornerShape(14.dp)).background(PageGray).padding(16.dp), content = content)
}

@Composable
internal fun ScreenTitle(title: String, subtitle: String, backLabel: String, onBack: () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        TextButton(onBack, Modifier.semantics { contentDescription = "返回" }) { Text(backLabel, color = DarkText, fontSize = 22.sp) }
        Column(Modifier.padding(start = 6.dp)) {
            Text(title, fontSize = 24.sp, fontWeight = FontWeight.ExtraBold, color = DarkText)
            Text(subtitle, fontSize = 13.sp, color = MutedText)
        }
    }
}

@Composable
internal fun SectionHeading(title: String, more: String? = null, onMore: (() -> Unit)? = null) {
    Row(Modifier.fillMaxWidth().padding(bottom = 10.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(title, Modifier.weight(1f), fontSize = 17.sp, fontWeight = FontWeight.Bold, color = DarkText)
        if (more != null) Text(more, Modifier.clickable(enabled = onMore != null) { onMore?.invoke() }, fontSize = 13.sp, color = MutedText)
    }
}

@Composable
internal fun ProfileRow(icon: String, title: String, onClick: () -> Unit) {
    Row(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 14.dp), verticalAlignment = Alignment.CenterVertically) {
        AppIcon(icon, Modifier.size(22.dp), DarkText)
        Text(title, Modifier.weight(1f).padding(start = 12.dp), color = DarkText, fontSize = 15.sp)
        AppIcon("chevron", Modifier.size(16.dp), MutedText)
    }
}

@Composable
internal fun PrimaryAction(title: String, onClick: () -> Unit, modifier: Modifier = Modifier, enabled: Boolean = true) {
    Button(onClick, modifier.height(42.dp), enabled = enabled, colors = ButtonDefaults.buttonColors(Coral)) { Text(title) }
}

@Composable
internal fun StatePanel(title: String, message: String, actionLabel: String, onAction: () -> Unit) {
    GlassPanel(Modifier.fillMaxWidth()) {
        Text(title, fontSize = 17.sp, fontWeight = FontWeight.Bold, color = DarkText)
        Text(message, Modifier.padding(vertical = 8.dp), color = MutedText, fontSize = 13.sp)
        PrimaryAction(actionLabel, onAction)
    }
}

@Composable
internal fun ChoiceChip(text: String, selected: Boolean, onClick: () -> Unit) {
    Box(
        Modifier.clip(RoundedCornerShape(16.dp)).background(if (selected) Coral else PageGray).clickable(onClick = onClick).padding(horizontal = 14.dp, vertical = 7.dp)
    ) { Text(text, color = if (selected) Color.White else DarkText, fontSize = 13.sp) }
}

@Composable
internal fun FeaturedCard(series: Series, onClick: () -> Unit) {
    Column(Modifier.fillMaxWidth().clickable(onClick = onClick).semantics(mergeDescendants = true) {}) {
        PosterImage(series.coverUrl, Modifier.fillMaxWidth().aspectRatio(1.6f).clip(RoundedCornerShape(12.dp)), series.title)
        Text(series.title, Modifier.padding(top = 8.dp), fontSize = 18.sp, fontWeight = FontWeight.ExtraBold, color = DarkText, maxLines = 1, overflow = TextOverflow.Ellipsis)
        Text(series.genres, fontSize = 13.sp, color = MutedText, maxLines = 1)
    }
}

@Composable
internal fun SeriesCard(series: Series, onClick: () -> Unit) {
    Row(Modifier.fillMaxWidth().clickable(onClick = onClick).semantics(mergeDescendants = true) {}, verticalAlignment = Alignment.Top) {
        PosterImage(series.coverUrl, Modifier.width(78.dp).height(104.dp).clip(RoundedCornerShape(8.dp)), series.title)
        Column(Modifier.weight(1f).padding(start = 12.dp)) {
            Text(series.title, fontSize = 16.sp, fontWeight = FontWeight.Bold, color = DarkText, maxLines = 2, overflow = TextOverflow.Ellipsis)
            Spacer(Modifier.height(4.dp))
            Text(series.genres, fontSize = 13.sp, color = MutedText, maxLines = 1)
            if (series.episodeCount > 0) Text("全 ${series.episodeCount} 集", fontSize = 12.sp, color = MutedText)
        }
    }
}

@Composable
internal fun PosterGridRow(row: List<Series>, onOpenRelated: (String) -> Unit) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        row.forEach { series ->
            Column(Modifier.weight(1f).clickable { onOpenRelated(series.id) }) {
                PosterImage(series.coverUrl, Modifier.fillMaxWidth().aspectRatio(0.75f).clip(RoundedCornerShape(8.dp)), series.title)
                Text(series.title, Modifier.padding(top = 4.dp), fontSize = 12.sp, color = DarkText, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
        repeat(3 - row.size) { Spacer(Modifier.weight(1f)) }
    }
}
