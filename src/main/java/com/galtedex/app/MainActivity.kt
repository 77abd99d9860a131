/*
 * Hosts the app's single activity and a Compose shell that switches between list, search,
 * local-video, favorites, history, settings, account, detail and player screens by a string route.
 * MainActivity sets up ad and store services in onCreate, then hands YueApp two pieces of shared
 * state: a counter that forces local-video lists to reread the store, and a one-shot notice shown
 * as a snackbar. YueApp keeps the current route plus a stack of earlier routes; navigate pushes,
 * back pops, and tab clears the stack. The remaining screens read LocalStore directly and bump a
 * version counter after each change, so their remembered lists are rebuilt. Small helpers format
 * durations and server timestamps and pull HTTP status codes out of media3 errors.
 */
package com.galtedex.app

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Slider
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.edit
import androidx.lifecycle.lifecycleScope
import androidx.media3.datasource.HttpDataSource
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlin.math.roundToInt
import kotlinx.coroutines.launch

/**
 * store must be assigned in onCreate before the picker can be launched, because the picker
 * callback reads it; registering the launcher as a field initializer meets the rule that result
 * launchers are registered before the activity starts.
 */
class MainActivity : ComponentActivity() {
    private lateinit var store: LocalStore
    /**
     * Bumped after each import or local change; screens key their remembered local-video list on
     * it, so any increment forces a reread of the store.
     */
    private val localVersion = mutableIntStateOf(0)
    /**
     * Pending snackbar text; YueApp shows it once and then resets it to null through the consumed
     * callback.
     */
    private val notice = mutableStateOf<String?>(null)
    // Several documents at once, each kept readable across restarts through a persistable grant.
    private val pick = registerForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris ->
        var imported = 0
        // A failed permission grant is swallowed, so the file is still offered to importVideo; a
        // false result from importVideo counts the URI as skipped.
        uris.forEach { uri ->
            runCatching { contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION) }
            if (importVideo(this, store, uri)) imported++
        }
        // A cancelled picker returns an empty list, so nothing is bumped or announced. Example:
        // five URIs with three imported gives a notice of three imported and two skipped; the
        // skipped clause is dropped when every URI imports.
        if (uris.isNotEmpty()) {
            localVersion.intValue += 1
            notice.value = "已导入 $imported 个视频" + if (imported < uris.size) "，跳过 ${uris.size - imported} 个非视频文件" else ""
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // Ad identifiers, ad location and a saved ad result are set up before the store and API
        // are created and before any composition runs.
        AdIdentifiers.attach(this)
        AdLocation.attach(this)
        YueAds.restoreResult(this)
        store = LocalStore(this)
        val api = YueRuntime.api(this)
        // Store operations are forwarded as events tagged with the series id; when api.accounts is
        // null the safe call drops them.
        store.onOperation = { operation, seriesId -> api.accounts?.event(operation, seriesId = seriesId) }
        // localVersion and notice are read inside setContent, so composition subscribes to them
        // and a change to either recomposes YueApp.
        setContent {
            YueApp(store, api, localVersion.intValue, notice.value, { pick.launch(arrayOf("video/*")) }, { notice.value = null }, { localVersion.intValue += 1 })
        }
    }
}

/**
 * route and the selected title survive activity recreation through rememberSaveable, while the
 * back stack and the play target use plain remember and start empty after recreation.
 */
@Composable
fun YueApp(store: LocalStore, api: YueApi, localVersion: Int, notice: String?, onImport: () -> Unit, onNoticeConsumed: () -> Unit, onLocalChanged: () -> Unit) { 
    val route=rememberSaveable{mutableStateOf("home")}; val history=remember{mutableStateListOf<String>()}; val selected=rememberSaveable{mutableStateOf("")}; val target=remember{mutableStateOf<PlayTarget?>(null)};val launchedFrame=rememberSaveable{mutableStateOf(true)};val snackbar=remember{SnackbarHostState()} 
    val restoredTabState=rememberSaveableStateHolder()
    val tabs = listOf("home","short","rank","mine")
    // navigate ignores a move to the current route, so repeated taps push no duplicates; back on
    // an empty stack falls to home; tab discards the stack, so a tab switch starts with nothing to
    // go back to.
    fun navigate(next:String){if(route.value!=next){history+=route.value;route.value=next}}; fun back(){route.value=history.removeLastOrNull()?:"home"}; fun tab(next:String){history.clear();route.value=next} 
    fun detail(title:String){api.accounts?.event("series_open",seriesId=title);selected.value=title;navigate("detail")} 
    // A local entry plays only if its URI still matches an imported video; otherwise the tap does
    // nothing. A non-local entry opens detail by series id, and an entry with neither does
    // nothing.
    fun openHistory(item:History){if(item.localUri!=null){store.localVideos().firstOrNull{it.uri==item.localUri}?.let{video -> 
        api.accounts?.event("local_play"); target.value=PlayTarget(local = video); navigate("player")}}else item.seriesId?.let(::detail)} 
    // Runs on first composition and again on each route change, logging one page view per visit.
    LaunchedEffect(route.value){api.accounts?.event("page_view", route.value)}
    // Because target is not saveable, a restored player route has no target and the player branch
    // would draw nothing; this sends it to the local list instead.
    LaunchedEffect(route.value,target.value){if(route.value=="player"&&target.value==null)route.value="local"}
    // On tab routes the handler is disabled, so system back falls through to the activity's
    // default behaviour.
    BackHandler(enabled=route.value !in tabs){back()} 
    // showSnackbar suspends until the snackbar is dismissed, and only then is the notice cleared;
    // a different notice arriving meanwhile restarts the effect and replaces the one on screen.
    LaunchedEffect(notice){notice?.let{snackbar.showSnackbar(it);onNoticeConsumed()}} 
    MaterialTheme(colorScheme=lightColorScheme(primary=Coral,onPrimary=Color.White,background=Color.White,surface=Color.White,onSurface=DarkText,surfaceVariant=PageGray)){
        Box(Modifier.fillMaxSize().background(Color.White)){
            // Detail and player draw under the system bars, while every other route gets
            // safe-drawing padding. Window insets are zeroed, so the content padding reflects only
            // the bottom bar.
            Scaffold(modifier=if(route.value=="detail"||route.value=="player")Modifier.fillMaxSize() else Modifier.fillMaxSize().safeDrawingPadding(),containerColor=Color.White,contentWindowInsets=WindowInsets(0,0,0,0),bottomBar={
                if(route.value in tabs)BottomNav(route.value,::tab)
            },snackbarHost={SnackbarHostContent(snackbar)()}) { padding ->
                when(route.value){ 
                    "home"->restoredTabState.SaveableStateProvider("home"){ContentList("首页",api,"home",Modifier.padding(padding),::detail,{navigate("search")},{navigate("browse")})} 
                    "short"->restoredTabState.SaveableStateProvider("short"){ContentList("短剧",api,"short_drama",Modifier.padding(padding),::detail,{navigate("search")},{navigate("browse")})} 
                    "rank"->restoredTabState.SaveableStateProvider("rank"){ContentList("排行榜",api,"rank",Modifier.padding(padding),::detail,{navigate("search")})}
                    "browse"->restoredTabState.SaveableStateProvider("browse"){ContentList("分类片库",api,"",Modifier.padding(padding),::detail,{navigate("search")},onBack={back()})}
                    "search"->restoredTabState.SaveableStateProvider("search"){SearchScreen(api,store,Modifier.padding(padding),::detail,{navigate("browse")},{back()})} 
                    "local"->restoredTabState.SaveableStateProvider("local"){LocalScreen(store,localVersion,onImport,{api.accounts?.event("local_play");target.value=PlayTarget(local = it);navigate("player")},onLocalChanged,{back()})}
                    "favorites"->restoredTabState.SaveableStateProvider("favorites"){FavoritesScreen(store,{back()},::detail)}
                    "history"->restoredTabState.SaveableStateProvider("history"){HistoryScreen(store,{back()},::openHistory)}
                    "settings"->restoredTabState.SaveableStateProvider("settings"){SettingsScreen(api,{back()})}
                    "mine"->restoredTabState.SaveableStateProvider("mine"){MineScreen(store,localVersion,api,{route.value=it;history+="mine"},::openHistory)} 
                    "account"->restoredTabState.SaveableStateProvider("account"){AccountScreen(requireNotNull(api.accounts),store,::openHistory,{back()})}
                    "detail"->DetailScreen(selected.value,api,Modifier.padding(padding),store,{back()},{target.value=it;navigate("player")},{navigate(it)})
                    "player"->target.value?.let{PlayerScreen(api,store,it,back={back()},reselect=onImport,nextEpisode={next->target.value=next},openRelated=::detail)}
                } 
            }
            // StartupAds receives true only after the splash has finished, and requireNotNull
            // throws here if accounts is null.
            StartupAds(requireNotNull(api.accounts),!launchedFrame.value) 
            // Drawn last in the Box, so it covers the Scaffold; its flag is saveable, so the
            // splash does not replay after recreation.
            if(launchedFrame.value)BrandSplash{launchedFrame.value=false}
        }}
}

/**
 * Each tab is a route, an icon name and a label; the selected route gets dark tint and bold text,
 * the others muted tint and normal weight.
 */
@Composable
internal fun BottomNav(selected: String, onSelect: (String) -> Unit) {
    Column(Modifier.background(Color.White)) {
        HorizontalDivider(
            color = SoftLine
        )
        Row(
            Modifier
                .fillMaxWidth()
                .height(62.dp)
        ) {
            val labels = listOf(
                Triple("home", "home", "首页"),
                Triple("short", "short", "短剧"),
                Triple("rank", "rank", "排行榜"),
                Triple("mine", "user", "我的")
            )
            // Equal weights split the row into four equally wide targets, and the label doubles as
            // the accessibility description.
            labels.forEach { (tabRoute, icon, label) ->
                val tint = if (tabRoute == selected) DarkText else MutedText
                Column(
                    Modifier
                        .weight(1f)
                        .fillMaxHeight()
                        .clickable { onSelect(tabRoute) }
                        .semantics { contentDescription = label },
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Center
                ) {
                    AppIcon(icon, Modifier.size(24.dp), tint)
                    Spacer(Modifier.height(4.dp))
                    Text(
                        label,
                        color = tint,
                        fontSize = 11.sp,
                        fontWeight = if (tabRoute == selected) FontWeight.Bold else FontWeight.Normal
                    )
                }
            }
        }
    }
}
/**
 * Negative input is clamped to zero and sub-second remainders are dropped. Example: 3,725,000 ms
 * is 3725 s, printed as 1:02:05; 65,000 ms is 65 s, printed as 01:05. Hours appear only from 3600
 * s on.
 */
internal fun formatTime(ms: Long): String { val seconds = ms.coerceAtLeast(0) / 1000; return if (seconds >= 3600) "%d:%02d:%02d".format(seconds / 3600, (seconds / 60) % 60, seconds % 60) else "%02d:%02d".format(seconds / 60, seconds % 60) }
/**
 * Parses an ISO-8601 instant and shows it in the device's time zone as year-month-day hour:minute;
 * any parse failure returns the input unchanged.
 */
internal fun formatServerTime(value: String): String = try { Instant.parse(value).atZone(ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")) } catch (_: Exception) { value }

// Walks at most 8 levels of the cause chain looking for an HTTP response code.
internal fun httpStatus(error: Throwable?): Int? {
    // Each pass checks one link and steps to its cause; a null error or cause leaves current null,
    // and the remaining passes find nothing. Example: a wrapper whose cause carries response code
    // 404 returns 404 on the second pass. The cap also bounds a cyclic cause chain.
    var current = error
    repeat(8) {
        val candidate = current
        if (candidate is HttpDataSource.InvalidResponseCodeException) return candidate.responseCode
        current = candidate?.cause
    }
    return null
}

/**
 * The list is read from the store only when version changes, so the caller must bump version after
 * an import or delete; onChanged is how deletions here request that.
 */
@Composable
internal fun LocalScreen(store: LocalStore, version: Int, onImport: () -> Unit, onPlay: (LocalVideo) -> Unit, onChanged: () -> Unit, onBack: () -> Unit) {
    val videos = remember(version) { 
        store.localVideos() 
    }
    // Holds the video awaiting delete confirmation; a non-null value shows the dialog, and every
    // dialog action resets it.
    val pendingDelete = remember { mutableStateOf<LocalVideo?>(null) }
    LazyColumn(contentPadding = PaddingValues(top=20.dp,bottom=20.dp), verticalArrangement = Arrangement.spacedBy(15.dp)) {
        item{ Row(Modifier.fillMaxWidth(),verticalAlignment=Alignment.CenterVertically){ Box(Modifier.size(44.dp).clickable(onClick=onBack),contentAlignment=Alignment.CenterStart){AppIcon("back",Modifier.size(24.dp),DarkText)}
            Text("本地视频",fontSize=24.sp,fontWeight=FontWeight.ExtraBold,letterSpacing=0.6.sp,modifier=Modifier.padding(start=14.dp)) 
        }}
        item{ Row(Modifier.fillMaxWidth(),horizontalArrangement=Arrangement.spacedBy(8.dp),verticalAlignment=Alignment.CenterVertically){ Button(onClick=onImport,contentPadding=PaddingValues(horizontal=12.dp,vertical=3.dp),modifier=Modifier.weight(1f).height(42.dp),colors=ButtonDefaults.buttonColors(Coral)){Text("导入本地视频")} 
        }}
        item{Text("可多选导入本地视频，重新安装后原位置文件可能需要重新选择。",color=MutedText,lineHeight=20.sp)} 
        // Shown only when nothing is imported; the import button above stays available either way.
        if(videos.isEmpty()) item{Box(Modifier.fillMaxWidth().height(140.dp).clip(RoundedCornerShape(14.dp)).border(1.dp,SoftLine,RoundedCornerShape(14.dp)));Text("还没有导入本地视频",color=MutedText,modifier=Modifier.padding(26.dp))}
        // URIs are the item keys, so the store must not list the same URI twice, since LazyColumn
        // rejects duplicate keys.
        items(videos,key={it.uri}){video -> 
            Row(Modifier
                .fillMaxWidth()
                .clickable{onPlay(video)}
                .padding(vertical=7.dp)
                .semantics{contentDescription="播放${video.name}"},
                verticalAlignment=Alignment.CenterVertically){
                Column(Modifier.weight(1f)){
                    Text(video.name,fontWeight=FontWeight.Bold,maxLines=2,overflow=TextOverflow.Ellipsis)
                }
                // The delete target sits inside the row with its own clickable, so tapping it
                // opens the dialog instead of playing.
                Box(
                    Modifier
                        .size(44.dp)
                        .clickable { pendingDelete.value = video }
                        .semantics { contentDescription = "删除${video.name}" },
                    contentAlignment = Alignment.CenterEnd
                ) { AppIcon("trash", Modifier.size(21.dp), CleanEmpty) }
            }
        }
        item{Row(Modifier.fillMaxWidth(),horizontalArrangement=Arrangement.Center,verticalAlignment=Alignment.CenterVertically){Image(painterResource(R.drawable.copyright_line),"版权声明",Modifier.width(24.dp).height(24.dp)).also{Spacer(Modifier.width(4.dp))};Text("版权声明",color=MutedText,fontSize=14.sp)}}
    }
    // Confirming removes the video from the store, calls onChanged so the parent bumps the version
    // and this list is reread, then closes the dialog.
    pendingDelete.value?.let { video ->
        AlertDialog(
            onDismissRequest = { pendingDelete.value = null },
            title = { Text("确定删除此视频？") },
            text = { Text("删除后将无法在影集中获取此视频，确定删除吗？") },
            confirmButton = { TextButton({store.removeLocal(video.uri);onChanged();pendingDelete.value=null}){Text("确定")} },
            dismissButton = { TextButton({pendingDelete.value=null}){Text("取消")} }
        )
    }
}

/**
 * Keeps its own version counter rather than the parent's; bumping it after a toggle rereads the
 * store, so the rows reflect the change.
 */
@Composable
internal fun FavoritesScreen(store: LocalStore, onBack: () -> Unit, onOpen: (String) -> Unit) {
    val version = remember { mutableIntStateOf(0) }
    // Each entry is a pair of series id and title. That one series id is excluded, as in the
    // history screen. The key is the first element, so it must be unique.
    val favorites = remember(version.intValue) { store.favorites().filter { it.first != YueApi.LOCAL_SERIES_ID } }
    LazyColumn(contentPadding = PaddingValues(top = 20.dp, bottom = 20.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.size(44.dp).clickable(onClick = onBack), contentAlignment = Alignment.CenterStart) { AppIcon("back", Modifier.size(24.dp), DarkText) }
                Text("收藏列表", fontSize = 24.sp, fontWeight = FontWeight.ExtraBold, letterSpacing = 0.6.sp, modifier = Modifier.padding(start = 14.dp))
            }
        }
        if (favorites.isEmpty()) item { Text("还没有收藏短剧", color = MutedText, modifier = Modifier.fillMaxWidth().padding(top = 60.dp)) }
        items(favorites, key = { it.first }) { (id, title) ->
            Row(
                Modifier
                    .fillMaxWidth()
                    .clickable { onOpen(id) }
                    .semantics { contentDescription = "打开$title" },
                verticalAlignment = Alignment.Top
            ) {
                Poster("", Modifier.width(104.dp).height(140.dp).clip(RoundedCornerShape(8.dp)))
                Column(Modifier.weight(1f).padding(start = 14.dp), verticalArrangement = Arrangement.SpaceBetween) {
                    Text(title, fontSize = 16.sp, fontWeight = FontWeight.ExtraBold, color = DarkText, maxLines = 2, overflow = TextOverflow.Ellipsis, lineHeight = 22.sp)
                    Text("点击继续观看", fontSize = 13.sp, color = MutedText)
                }
                // The heart toggles the favorite for this id and title, while the rest of the row
                // opens detail by id.
                Box(Modifier.size(44.dp).clickable {
                    store.toggleFavorite(id, title)
                    version.intValue += 1
                }.semantics { contentDescription = "取消收藏 $title" }, contentAlignment = Alignment.Center) { AppIcon("heart_filled", Modifier.size(20.dp), Coral) }
            }
        }
    }
}

/**
 * Like the favorites screen, it rereads the store through a local version counter after each
 * removal or clear.
 */
@Composable
internal fun HistoryScreen(store: LocalStore, onBack: () -> Unit, onOpen: (History) -> Unit) {
    val version = remember { mutableIntStateOf(0) }
    val confirmClear = remember { mutableStateOf(false) }
    val history = remember(version.intValue) { store.histories().filter { it.seriesId != YueApi.LOCAL_SERIES_ID } }
    LazyColumn(contentPadding = PaddingValues(top = 20.dp, bottom = 20.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.size(44.dp).clickable(onClick = onBack), contentAlignment = Alignment.CenterStart) { AppIcon("back", Modifier.size(24.dp), DarkText) }
                Text("播放历史", fontSize = 24.sp, fontWeight = FontWeight.ExtraBold, letterSpacing = 0.6.sp, modifier = Modifier.padding(start = 14.dp))
            }
        }
        // The clear-all row appears only when there is something to clear, and it opens a
        // confirmation instead of clearing at once.
        if (history.isNotEmpty()) item {
            Row(Modifier.fillMaxWidth().clickable { confirmClear.value = true }.padding(vertical = 6.dp).semantics { contentDescription = "清空播放历史" }, verticalAlignment = Alignment.CenterVertically) {
                Text("清空历史", color = DarkText, modifier = Modifier.weight(1f))
                Box(Modifier.size(48.dp), contentAlignment = Alignment.CenterEnd) { AppIcon("trash", Modifier.size(21.dp), CleanEmpty) }
            }
        }
        if (history.isEmpty()) item { Text("还没有播放记录", color = MutedText, modifier = Modifier.fillMaxWidth().padding(top = 60.dp)) }
        // mediaKey is both the list key and the removal key, so each entry needs its own.
        items(history, key = { it.mediaKey }) { item ->
            val isLocal = item.localUri != null
            val rowDescription = if (isLocal) "播放${item.title}" else "打开${item.title}"
            Row(
                Modifier
                    .fillMaxWidth()
                    .clickable { onOpen(item) }
                    .semantics { contentDescription = rowDescription },
                verticalAlignment = Alignment.Top
            ) {
                // Local entries show a fixed icon instead of a cover and use play wording in their
                // descriptions; others show the stored cover and open wording.
                if (isLocal) LocalVideoIcon(Modifier.width(104.dp).height(140.dp).clip(RoundedCornerShape(8.dp)))
                else Poster(item.coverUrl, Modifier.width(104.dp).height(140.dp).clip(RoundedCornerShape(8.dp)))
                Column(Modifier.weight(1f).padding(start = 14.dp), verticalArrangement = Arrangement.SpaceBetween) {
                    Text(item.title, fontSize = 16.sp, fontWeight = FontWeight.ExtraBold, color = DarkText, maxLines = 2, overflow = TextOverflow.Ellipsis, lineHeight = 22.sp)
                    // A finished entry says so; otherwise the saved position and duration are shown.
                    Text(if (item.completed) "已看完" else "看到 ${formatTime(item.positionMs)} / ${formatTime(item.durationMs)}", fontSize = 13.sp, color = DarkText)
                    if (isLocal) Text("点击继续观看", fontSize = 13.sp, color = MutedText)
                }
                Box(Modifier.size(48.dp).clickable { store.removeHistory(item.mediaKey); version.intValue += 1 }.semantics { contentDescription = "删除 $rowDescription" }, contentAlignment = Alignment.CenterEnd) { AppIcon("trash", Modifier.size(21.dp), CleanEmpty) }
            }
        }
    }
    // Confirming clears every history entry in the store and bumps the counter, so the empty state
    // shows.
    if (confirmClear.value) AlertDialog(
        onDismissRequest = { confirmClear.value = false },
        title = { Text("是否清空所有历史记录？") },
        text = { Text("清空后播放进度无法找回") },
        confirmButton = { TextButton({ store.clearHistory(); version.intValue += 1; confirmClear.value = false }) { Text("确定") } },
        dismissButton = { TextButton({ confirmClear.value = false }) { Text("取消") } }
    )
}

/**
 * Toggles and speed are read from the playback preferences once, when the screen enters
 * composition, and each change is written back at once through the KTX edit block, which applies
 * asynchronously by default.
 */
@Composable
internal fun SettingsScreen(api: YueApi, onBack: () -> Unit) {
    val context = LocalContext.current
    val prefs = remember { context.getSharedPreferences("playback", Context.MODE_PRIVATE) }; val allow=remember{mutableStateOf(prefs.getBoolean("allowCellular",true))}; val auto=remember{mutableStateOf(prefs.getBoolean("autoNext",true))}; val speed=remember{mutableStateOf(prefs.getFloat("speed",1f))}; val clearing=remember{mutableStateOf(false)}; val lifecycle=LocalLifecycleOwner.current
    LazyColumn(contentPadding=PaddingValues(top=20.dp,bottom=20.dp),verticalArrangement=Arrangement.spacedBy(14.dp)){
        item{Row(verticalAlignment = Alignment.CenterVertically){Box(Modifier.size(44.dp).clickable(onClick=onBack),contentAlignment=Alignment.CenterStart){AppIcon("back",Modifier.size(24.dp),DarkText)}
            Text("设置",fontSize=24.sp,fontWeight=FontWeight.ExtraBold,letterSpacing=0.6.sp,modifier=Modifier.padding(start=14.dp))
        }}
        // Both switches default to on when no value has been stored yet.
        item{Row(Modifier.height(38.dp),verticalAlignment=Alignment.CenterVertically){Text("使用流量播放",modifier=Modifier.weight(1f));Switch(allow.value,{allow.value=it;prefs.edit{putBoolean("allowCellular",it)}})}}
        item{Row(Modifier.height(38.dp),verticalAlignment=Alignment.CenterVertically){Text("播放完自动进入下一集",modifier=Modifier.weight(1f));Switch(auto.value,{auto.value=it;prefs.edit{putBoolean("autoNext",it)}})}}
        item { Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) { Text("默认播放速度", Modifier.weight(1f)); Text("%.2fx".format(speed.value), color = MutedText) }
            // The slider has 21 stops 0.05 apart (19 steps between the ends); the handler also
            // clamps and rounds to the nearest 0.05 before saving. Example: 1.234 times 20 is
            // 24.68, which rounds to 25, so 1.25 is saved and shown as 1.25x.
            Slider(speed.value, { speed.value = (it.coerceIn(0.5f, 1.5f) * 20).roundToInt() / 20f; prefs.edit { putFloat("speed", speed.value) } }, valueRange = 0.5f..1.5f, steps = 19) } }
        item{AdPrivacySettings()}
        item{HorizontalDivider(color=SoftLine)}
        // The row is disabled while a clear is running, so repeated taps cannot start overlapping
        // clears.
        item{Row(Modifier.fillMaxWidth().height(28.dp).clickable(!clearing.value){
            // The broadcast is limited to this app's own package and is sent only when clearCache
            // succeeds. The clearing flag is reset whether it succeeds or fails. The clear outlives
            // this screen but ends with the activity.
            clearing.value=true; lifecycle.lifecycleScope.launch { runCatching { api.clearCache() }.onSuccess { context.sendBroadcast(Intent(MediaStateEvents.ACTION_CACHE_CLEARED).setPackage(context.packageName)) }; clearing.value=false } },verticalAlignment=Alignment.CenterVertically){Text("清除缓存",modifier=Modifier.weight(1f));Text(if(clearing.value)"清理中..." else "缓存大小：视频1MB/文件",color=MutedText)}}
        item{Row(Modifier.height(38.dp),verticalAlignment=Alignment.CenterVertically){Text("微信客服",modifier=Modifier.weight(1f));Text("kefu_demo01",color=DarkText,fontWeight=FontWeight.Bold)}}
        item{Row(Modifier.height(28.dp),verticalAlignment=Alignment.CenterVertically){Image(painterResource(R.drawable.about_line),"关于",Modifier.size(24.dp));Text("  关于",fontWeight=FontWeight.Medium)}}
    }
}
