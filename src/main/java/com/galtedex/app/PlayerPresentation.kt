/*
 * Renders the video player screen in Compose. The top area holds an embedded ExoPlayer view with a
 * gesture layer, auto-hiding overlay controls, fullscreen and cast modes. Below it sits a
 * scrolling detail list, and dialogs and bottom sheets handle speed, quality and episodes.
 * PlayerPresentation keeps all UI state locally and takes playback facts (loading, playing,
 * position, duration, error, cast state) from its caller. User actions go back through the
 * callback parameters or straight to the player and cast controller. Every action bumps an
 * interaction counter so the auto-hide timer restarts, and restoreWindow resets the window changes
 * made for fullscreen when the screen leaves composition.
 */
package com.galtedex.app

import android.app.Activity
import android.content.Context
import android.content.pm.ActivityInfo
import android.os.Build
import android.view.LayoutInflater
import android.view.WindowManager
import android.widget.FrameLayout
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.displayCutoutPadding
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay

/**
 * The caller owns the ExoPlayer and reports loading, playing, position, duration and error on each
 * recomposition. This function decides what to show and which callback, player call or
 * castController call each control makes. desiredQuality is the id compared against
 * session.qualities to mark the chosen quality chip.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PlayerPresentation(
    api: YueApi,
    store: LocalStore,
    target: PlayTarget,
    player: ExoPlayer,
    title: String,
    loading: Boolean,
    playing: Boolean,
    position: Long,
    duration: Long,
    error: String?,
    session: PlaybackSession?,
    desiredQuality: String,
    castController: CastController,
    cast: CastState,
    castConnect: (DlnaDevice) -> Unit,
    castDisconnect: (Boolean) -> Unit,
    back: () -> Unit,
    retry: () -> Unit,
    quality: (String) -> Unit,
    selectEpisode: (Episode) -> Unit,
    openRelated: (String) -> Unit
) {
    // Null when the context is not an Activity, in which case the orientation, cutout and system
    // bar changes below are all skipped.
    val context = LocalContext.current
    val activity = context as? Activity
    // Remembered per context so one gesture view instance lives across recompositions. The
    // AndroidView factory adds it into the PlayerView, and VideoGestureSurface receives it too, so
    // both must see this same object.
    val gestureView = remember(context) { PlayerGestureView(context) }
    val series = target.series
    // These three flags use rememberSaveable so they outlive the configuration change that the
    // orientation requests below can cause. fillScreen starts true, so fullscreen opens in zoom
    // mode.
    var fullscreen by rememberSaveable { mutableStateOf(false) }
    var portraitFullscreen by rememberSaveable { mutableStateOf(false) }
    var fillScreen by rememberSaveable { mutableStateOf(true) }
    // Captured once per activity, before any fullscreen change, so leaving fullscreen or disposing
    // can put back the cutout mode that was in place. It is null when there is no activity or
    // window.
    val originalCutoutMode = remember(activity) { activity?.window?.attributes?.layoutInDisplayCutoutMode }
    // Kept as a raw state object as well as a delegate because episodeChunk receives the
    // MutableState itself. The same pattern applies to sheet, synopsis, speed, related and
    // interaction below, which are passed to helper functions.
    val controlsState = remember { mutableStateOf(true) }
    var controls by controlsState
    var locked by remember { mutableStateOf(false) }
    // Slider value while the user drags, null otherwise. While it is non-null it replaces the
    // reported position, so the thumb does not jump back on each position update.
    var dragging by remember { mutableStateOf<Float?>(null) }
    val sheetState = remember { mutableStateOf<String?>(null) }
    var sheet by sheetState
    var leaving by remember { mutableStateOf(false) }
    val synopsisOpenState = remember { mutableStateOf(false) }
    var synopsisOpen by synopsisOpenState
    // Re-read from the store whenever the series id changes. It is false for local videos that
    // have no series.
    val favorite = remember(series?.id) { mutableStateOf(series != null && store.isFavorite(series.id)) }
    val preferences = remember { context.getSharedPreferences("playback", Context.MODE_PRIVATE) }
    // Initial speed comes from the "playback" preferences under key "speed", defaulting to 1x. The
    // speed sheet writes the same key back.
    val speedState = remember { mutableFloatStateOf(preferences.getFloat("speed", 1f)) }
    var speed by speedState
    // Reset to an empty list whenever the series id changes, then filled by the related-loading
    // effect below.
    val relatedState = remember(series?.id) { mutableStateOf(emptyList<Series>()) }
    var related by relatedState
    // Only changes to this value matter. Each increment is a new key for the auto-hide effect,
    // which restarts its 4.5 s countdown.
    val interactionState = remember { mutableIntStateOf(0) }
    var interaction by interactionState

    // Shows the controls and bumps the counter. Even when the controls are already visible, the
    // counter change still restarts the hide countdown.
    fun touch() {
        controls = true
        interaction += 1
    }

    // Also unlocks, because the lock button and the controls overlay both depend on fullscreen and
    // locked. Leaving fullscreen while still locked would leave no visible controls and no way to
    // unlock.
    fun setFullscreen(enter: Boolean) {
        fullscreen = enter
        locked = false
        touch()
    }

    // While a cast device is connected, back first asks for confirmation through the leave dialog
    // instead of leaving at once.
    fun requestBack() {
        if (cast.device != null) leaving = true else back()
    }

    // The two handlers are never enabled together. In fullscreen, back exits fullscreen. Outside
    // fullscreen, back opens the leave dialog only while casting; otherwise system back falls
    // through to the next handler.
    BackHandler(enabled = !fullscreen && cast.device != null) { leaving = true }
    BackHandler(enabled = fullscreen) { setFullscreen(false) }
    // Reruns on every change of either flag. For example, fullscreen=true with
    // portraitFullscreen=false gives SENSOR_LANDSCAPE, draws behind the bars, extends into the
    // cutout and hides the bars. The rotate button then flips the result to SENSOR_PORTRAIT.
    LaunchedEffect(fullscreen, portraitFullscreen) {
        activity?.let { owner ->
            owner.requestedOrientation = when {
                !fullscreen -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                portraitFullscreen -> ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
                else -> ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            }
            // In fullscreen the content draws under the system bars. This is why the layout below
            // adds statusBarsPadding only outside fullscreen and adds cutout and navigation
            // padding only inside it.
            WindowCompat.setDecorFitsSystemWindows(owner.window, !fullscreen)
            // The attributes object is assigned back to the window so the new cutout mode is
            // applied.
            owner.window.attributes = owner.window.attributes.apply {
                layoutInDisplayCutoutMode = if (fullscreen) {
                    // LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS exists from API 30, so older releases
                    // use SHORT_EDGES instead.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS
                    } else {
                        WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
                    }
                } else {
                    originalCutoutMode ?: WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_DEFAULT
                }
            }
            val insets = WindowCompat.getInsetsController(owner.window, owner.window.decorView)
            // Status bar icons stay light because the area above them is black. Navigation bar
            // icons are dark only outside fullscreen, where the page below is white.
            insets.isAppearanceLightStatusBars = false
            insets.isAppearanceLightNavigationBars = !fullscreen
            // While the bars are hidden, a swipe from the edge shows them briefly without leaving
            // immersive mode.
            insets.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            if (fullscreen) insets.hide(WindowInsetsCompat.Type.systemBars()) else insets.show(WindowInsetsCompat.Type.systemBars())
        }
    }
    // Runs its dispose block once, when the screen leaves composition. It resets the window
    // whether or not fullscreen was active at that moment.
    DisposableEffect(Unit) { onDispose { restoreWindow(activity, originalCutoutMode) } }
    // Hide the controls after a few idle seconds of playback.
    LaunchedEffect(controls, playing, interaction, sheet, dragging, error) {
        // Hides the controls only while playing with no sheet, drag or error. Any key change
        // cancels the pending delay. For example, a tap bumps interaction, the countdown restarts,
        // and the controls hide 4.5 s later if nothing else changes. While paused they stay
        // visible.
        if (controls && playing && sheet == null && dragging == null && error == null) { delay(4500); controls = false }
    }
    // Loads related titles once per series id. For example, featured [A, B] plus recommendations
    // [B, C] with current series A yields [B, C]. The current series and LOCAL_SERIES_ID are
    // dropped, and at most 8 entries are kept.
    LaunchedEffect(series?.id) {
        if (series == null) return@LaunchedEffect
        try {
            val home = api.home()
            related = (home.featured + home.recommendations).distinctBy { it.id }
                .filter { it.id != series.id && it.id != YueApi.LOCAL_SERIES_ID }.take(8)
        } catch (e: CancellationException) {
            // Rethrown so that leaving composition or changing series cancels the coroutine,
            // rather than the generic catch below swallowing the cancellation.
            throw e
        } catch (e: Exception) {
            // Related titles are optional; the list stays as it is.
        }
    }
    // Recomputed on each recomposition. It is null without a series or a current episode, and a
    // null value hides the next-episode button.
    val nextEpisode = if (series != null) target.episode?.let { nextPlayableEpisode(series, it) } else null
    Column(Modifier.fillMaxSize().background(if (fullscreen) Color.Black else Color.White)) {
        // In fullscreen the video box takes all remaining height. Otherwise it keeps a 16:9 box
        // below the status bar padding.
        Box(
            Modifier
                .then(if (fullscreen) Modifier.weight(1f) else Modifier)
                .fillMaxWidth().background(Color.Black)
                .then(if (fullscreen) Modifier else Modifier.statusBarsPadding())
        ) {
            Box(if (fullscreen) Modifier.fillMaxSize() else Modifier.fillMaxWidth().aspectRatio(16f / 9f)) {
                // The factory runs once. It inflates the PlayerView, turns off its built-in
                // controller because Compose draws its own, keeps the screen on and keeps the last
                // frame across player resets. It also adds gestureView as a full-size child above
                // the video surface. update reruns on recomposition to reassign the player and the
                // resize mode.
                AndroidView(
                    factory = { viewContext ->
                        val playerView = LayoutInflater.from(viewContext)
                            .inflate(R.layout.yue_player_view, null, false) as PlayerView
                        playerView.useController = false
                        playerView.keepScreenOn = true
                        playerView.player = player
                        playerView.setKeepContentOnPlayerReset(true)
                        playerView.addView(
                            gestureView,
                            FrameLayout.LayoutParams(
                                FrameLayout.LayoutParams.MATCH_PARENT,
                                FrameLayout.LayoutParams.MATCH_PARENT
                            )
                        )
                        playerView
                    },
                    update = { playerView ->
                        playerView.player = player
                        playerView.resizeMode = if (fullscreen && fillScreen) {
                            // Zoom crops the video to fill the screen. It is used only when
                            // fullscreen and fillScreen are both true.
                            AspectRatioFrameLayout.RESIZE_MODE_ZOOM
                        } else {
                            // Fit letterboxes the video. It is used outside fullscreen and in
                            // fullscreen when fillScreen is off.
                            AspectRatioFrameLayout.RESIZE_MODE_FIT
                        }
                    },
                    modifier = Modifier.fillMaxSize()
                )

                // Gestures are read by the view placed inside the PlayerView.
                VideoGestureSurface(
                    player = player,
                    gestureView = gestureView,
                    gesturesEnabled = !locked && sheet == null && error == null && cast.device == null && cast.connecting == null,
                    resetKey = Triple(fullscreen, portraitFullscreen, target),
                    onTap = {
                        controls = !controls
                        interaction += 1
                    },
                    onGesture = {
                        controls = false
                        interaction += 1
                    },
                    audit = { event, detail ->
                        api.accounts?.event(event, seriesId = series?.id, detail = detail)
                    }
                )
                // Logs cast_open through accounts, which is skipped when accounts is null. It then
                // opens the cast sheet and re-shows the controls.
                fun openCast() {
                    api.accounts?.event(
                        "cast_open",
                        seriesId = target.series?.id
                    )
                    sheet = "cast"
                    touch()
                }

                // While casting, an overlay covers the video and opens the cast sheet on click.
                if (cast.device != null || cast.connecting != null) {
                    // Drawn after the AndroidView so it covers the video. Gestures are disabled in
                    // this state by the gesturesEnabled condition above. The first line shows the
                    // target name while connecting and the device name once connected; the second
                    // line changes when cast.unreachable is set.
                    Column(
                        modifier = Modifier
                            .fillMaxSize()
                            .background(Color(0xFF171A21))
                            .clickable { openCast() },
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.Center
                    ) {
                        AppIcon("cast", Modifier.size(38.dp), Coral)
                        Spacer(Modifier.height(8.dp))
                        Text(
                            if (cast.connecting != null) "正在连接 ${cast.connecting}" else "正在投屏到 ${cast.device?.name}",
                            color = Color.White,
                            fontSize = 14.sp
                        )
                        Text(
                            if (cast.unreachable) "连接中断 · 点击查看" else "点击管理投屏",
                            color = Color.LightGray,
                            fontSize = 12.sp
                        )
                    }
                }
                // The spinner is hidden whenever an error card or the cast overlay occupies the
                // same area.
                if (loading && error == null && cast.device == null && cast.connecting == null) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(30.dp).align(Alignment.Center),
                        color = Color.White,
                        strokeWidth = 2.dp
                    )
                }

                // Locking hides this whole overlay. In fullscreen, only the lock button below
                // stays visible.
                if (controls && !locked) {
                    // The gradient sits behind the top bar so white text stays readable over
                    // bright video.
                    Box(
                        Modifier.fillMaxWidth().height(70.dp).background(Brush.verticalGradient(listOf(Color(0xBB000000), Color.Transparent)))
                    )
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .align(Alignment.TopCenter)
                            .then(if (fullscreen) Modifier.displayCutoutPadding() else Modifier)
                            .padding(horizontal = 4.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Exits fullscreen first. Only outside fullscreen does it go through
                        // requestBack.
                        ActionIcon("back", if (fullscreen) "退出全屏" else "返回", Color.White) {
                            if (fullscreen) setFullscreen(false) else requestBack()
                        }
                        Text(
                            title,
                            Modifier.weight(1f),
                            color = Color.White,
                            fontSize = if (fullscreen) 16.sp else 13.sp,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                        // Local videos (target.local non-null) get no cast button.
                        if (target.local == null) {
                            ActionIcon("cast", "投屏", if (cast.device != null) Coral else Color.White) { openCast() }
                        }
                        if (fullscreen) {
                            // Toggles fillScreen, which the AndroidView update applies as ZOOM or
                            // FIT on the next recomposition.
                            TextButton(
                                onClick = { fillScreen = !fillScreen; touch() },
                                contentPadding = PaddingValues(horizontal = 8.dp)
                            ) {
                                Text(
                                    if (fillScreen) "完整画面" else "铺满屏幕",
                                    color = Color.White,
                                    fontSize = 12.sp
                                )
                            }
                            // Flipping this flag reruns the window effect, which switches between
                            // sensor landscape and sensor portrait.
                            ActionIcon("rotate", "切换横竖屏", Color.White) {
                                portraitFullscreen = !portraitFullscreen
                                touch()
                            }
                        }
                    }
                    Column(
                        Modifier
                            .fillMaxWidth()
                            .align(Alignment.BottomCenter)
                            .background(Brush.verticalGradient(listOf(Color.Transparent, Color(0xD9000000))))
                            .then(
                                if (fullscreen) {
                                    // Cutout and navigation padding apply only in fullscreen,
                                    // where the decor no longer fits the system windows.
                                    Modifier.displayCutoutPadding().navigationBarsPadding()
                                } else {
                                    Modifier
                                }
                            )
                            .padding(horizontal = if (fullscreen && !portraitFullscreen) 16.dp else 6.dp)
                    ) {
                        // Uses the drag value if present, else the position clamped into
                        // 0..max(duration, 1). For example, duration 0 gives range 0..1 and a
                        // position of 500 clamps to 1. The slider is then disabled because
                        // duration > 0 fails.
                        val slider = dragging ?: position.toFloat().coerceIn(0f, duration.coerceAtLeast(1).toFloat())
                        // While dragging, the label shows the drag target instead of the current
                        // position.
                        Text(
                            formatTime(dragging?.toLong() ?: position) + " / " + formatTime(duration),
                            Modifier.padding(horizontal = 8.dp),
                            color = Color.White,
                            fontSize = 11.sp
                        )
                        // onValueChange only records the drag value, and the seek happens once on
                        // release. When casting, the slider also needs the receiver to support
                        // seeking, report a position and be reachable.
                        Slider(
                            slider,
                            { value -> dragging = value; touch() },
                            Modifier.fillMaxWidth().height(30.dp).semantics { contentDescription = "播放进度" },
                            enabled = duration > 0 && !cast.busy && (cast.device == null || (cast.canSeek && cast.hasPosition && !cast.unreachable)),
                            valueRange = 0f..duration.coerceAtLeast(1).toFloat(),
                            onValueChangeFinished = {
                                dragging?.let {
                                    // Logs cast_seek or play_seek with the target position, then
                                    // seeks either the cast session or the local player. Clearing
                                    // dragging afterwards lets reported positions drive the thumb
                                    // again.
                                    api.accounts?.event(
                                        if (cast.device != null) "cast_seek" else "play_seek",
                                        seriesId = series?.id,
                                        position = it.toLong()
                                    )
                                    if (cast.device != null) castController.seek(it.toLong()) else player.seekTo(it.toLong())
                                }
                                dragging = null
                                touch()
                            },
                            colors = SliderDefaults.colors(thumbColor = Color.White, activeTrackColor = Coral, inactiveTrackColor = Color(0x88777777))
                        )
                        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                            // The event name comes from the cast and playing flags; for example,
                            // casting while playing logs cast_pause. When casting, castController
                            // toggles the state. Otherwise player.isPlaying, not the playing
                            // parameter, decides the branch.
                            ActionIcon(if (playing) "pause" else "play", if (playing) "暂停" else "播放", Color.White) {
                                api.accounts?.event(
                                    when {
                                        cast.device != null && playing -> "cast_pause"
                                        cast.device != null -> "cast_resume"
                                        playing -> "play_pause"
                                        else -> "play_resume"
                                    },
                                    seriesId = series?.id
                                )
                                if (cast.device != null) castController.toggle()
                                else if (player.isPlaying) {
                                    player.pause()
                                } else if (player.playbackState == Player.STATE_ENDED && target.local == null) {
                                    retry()
                                } else {
                                    if (player.playbackState == Player.STATE_ENDED) player.seekTo(0)
                                    player.play()
                                }
                                touch()
                            }
                            // Selection is ignored while the cast is busy, but the tap still
                            // re-shows the controls.
                            nextEpisode?.let { next -> ActionIcon("next", "下一集", Color.White) { if (!cast.busy) selectEpisode(next); touch() } }
                            Spacer(Modifier.weight(1f))
                            // The speed button is hidden while casting or connecting.
                            if (cast.device == null && cast.connecting == null) {
                                TextButton(onClick = { sheet = "speed"; touch() }, contentPadding = PaddingValues(horizontal = 8.dp)) {
                                    PlaybackSpeedLabel(speed)
                                }
                            }
                            // Shown only in landscape fullscreen when not casting and more than
                            // one quality exists. Outside fullscreen, the QualityRow in the detail
                            // list covers the same case with the same conditions.
                            if (cast.device == null && cast.connecting == null && fullscreen && !portraitFullscreen) session?.qualities?.takeIf { it.size > 1 }?.let {
                                TextButton(onClick = { sheet = "quality" }) {
                                    Text("清晰度", color = Color.White, fontSize = 12.sp)
                                }
                            }
                            if (series != null) {
                                TextButton(onClick = { sheet = "episodes"; touch() }, contentPadding = PaddingValues(horizontal = 8.dp)) {
                                    Text("选集", color = Color.White, fontSize = 12.sp)
                                }
                            }
                            ActionIcon(if (fullscreen) "fullscreen_exit" else "fullscreen", if (fullscreen) "退出全屏" else "全屏播放", Color.White) { setFullscreen(!fullscreen) }
                        }
                    }
                }
                // Shown in fullscreen whenever the controls are visible or the screen is locked,
                // so unlocking stays reachable while the rest of the overlay is hidden.
                if (fullscreen && (controls || locked)) {
                    Box(Modifier.align(Alignment.CenterStart).displayCutoutPadding().padding(8.dp)) {
                        ActionIcon("lock", if (locked) "解锁屏幕" else "锁定屏幕", if (locked) Coral else Color.White) {
                            locked = !locked
                            touch()
                        }
                    }
                }
                if (error != null) {
                    Column(
                        Modifier.align(Alignment.Center).padding(horizontal = 28.dp, vertical = 48.dp).background(Color(0xCC000000), RoundedCornerShape(10.dp)).padding(12.dp),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        // Long error texts are cut to two lines. The button calls retry, and its
                        // label differs for local videos.
                        Text(error, color = Color.White, maxLines = 2, fontSize = 12.sp)
                        TextButton(onClick = retry) { Text(if (target.local != null) "重新选择视频" else "重试", color = Coral) }
                    }
                }
            }
        }
        if (!fullscreen) {
            // The detail list appears only outside fullscreen and fills the height left under the
            // video.
            LazyColumn(
                Modifier.weight(1f).navigationBarsPadding(),
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(18.dp)
            ) {
                // Passes raw state objects so the item composables receive writable state instead
                // of plain values.
                lazyColumnContent(series, cast, session, target, synopsisOpenState, favorite, store, api, context, sheetState, speedState, selectEpisode, desiredQuality, quality, relatedState, openRelated)
            }
        }
    }
    if (synopsisOpen && series != null) {
        // A blank synopsis shows a placeholder text. The body scrolls so long synopses fit inside
        // the dialog.
        AlertDialog(
            onDismissRequest = { synopsisOpen = false },
            confirmButton = { TextButton(onClick = { synopsisOpen = false }) { Text("收起") } },
            title = { Text(series.title) },
            text = {
                Text(series.synopsis.ifBlank { "暂无简介" }, Modifier.verticalScroll(rememberScrollState()))
            }
        )
    }
    if (leaving) {
        // Opened by requestBack or the casting back handler. Confirming closes the dialog, calls
        // back() and sets sheet to "cast". Dismissing only closes the dialog and leaves the screen
        // as it is.
        AlertDialog(
            onDismissRequest = { leaving = false },
            confirmButton = {
                TextButton(onClick = { leaving = false; back(); sheet = "cast" }) { Text("继续投屏") }
            },
            dismissButton = { TextButton(onClick = { leaving = false }) { Text("返回本机播放") } },
            title = { Text("浏览其它页面？") },
            text = { Text("本机画面正在暂停并释放；当前正在投屏到电视。") }
        )
    }
    if (sheet == "cast") {
        // The cast sheet is its own composable. It receives whether the video is local, the
        // connect and disconnect callbacks, and an audit lambda that logs events with a position.
        // The trailing lambda closes it by clearing sheet.
        CastSheet(castController, cast, target.local != null, castConnect, castDisconnect, { event, detail, position ->
            api.accounts?.event(event, seriesId = series?.id, detail = detail, position = position)
        }) { sheet = null }
    }
    // Every other sheet value shares one bottom sheet. Any value other than "speed" or "quality"
    // gets the episode title.
    if (sheet != null && sheet != "cast") {
        ModalBottomSheet(onDismissRequest = { sheet = null }, containerColor = Color.White) {
            Text(
                when (sheet) { "speed" -> "播放倍速"; "quality" -> "播放画质"; else -> "选择剧集" },
                Modifier.padding(horizontal = 20.dp),
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold
            )
            // Episodes are laid out in rows of four, with the height capped at 350 dp. For
            // example, 10 episodes become rows of 4, 4 and 2.
            if (sheet == "episodes" && series != null) LazyColumn(Modifier.fillMaxWidth().heightIn(max = 350.dp), contentPadding = PaddingValues(20.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                items(series.episodes.chunked(4)) { chunk ->
                    episodeChunk(chunk, target, cast, selectEpisode, sheetState, controlsState, interactionState)
                }
            } else Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(20.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // Picking a speed logs the event, updates state, applies it to the player,
                // persists it under "speed", closes the sheet and re-shows the controls. The chip
                // check uses exact float equality, and the stored values come from this same list.
                if (sheet == "speed") listOf(0.75f, 1f, 1.25f, 1.5f, 2f).forEach { value ->
                    ChoiceChip("${value}×", speed == value) {
                        api.accounts?.event("play_speed", seriesId = series?.id, detail = value.toString())
                        speed = value; player.setPlaybackSpeed(value)
                        preferences.edit().putFloat("speed", value).apply(); sheet = null; touch()
                    }
                } else session?.qualities?.forEach { choice ->
                    ChoiceChip(choice.label, desiredQuality == choice.id) { quality(choice.id); sheet = null }
                }
            }
            Spacer(Modifier.height(16.dp))
        }
    }
}

/**
 * Undoes the fullscreen window setup. Orientation goes to UNSPECIFIED rather than any earlier
 * value. The cutout mode goes to the captured one, or DEFAULT when none was captured.
 */
private fun restoreWindow(activity: Activity?, cutoutMode: Int?) {
    activity?.apply {
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        WindowCompat.setDecorFitsSystemWindows(window, true)
        window.attributes = window.attributes.apply {
            layoutInDisplayCutoutMode = cutoutMode ?: WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_DEFAULT
        }
        WindowCompat.getInsetsController(window, window.decorView)
            .show(WindowInsetsCompat.Type.systemBars())
    }
}

/**
 * Same effect as the local touch inside PlayerPresentation, for code that holds only the raw
 * controls and interaction states.
 */
internal fun touch(state: MutableState<Boolean>, counter: MutableIntState) {
    state.value = true
    counter.intValue += 1
}

/**
 * Always adds a header and an actions item. With a series, it also adds the episode row, a quality
 * row (when not casting and more than one quality exists) and related titles two per row; for
 * example, 5 related titles make rows of 2, 2 and 1. Without a series, it adds one note text
 * instead.
 */
internal fun LazyListScope.lazyColumnContent(series: Series?, cast: CastState, playback: PlaybackSession?, target: PlayTarget, synopsisOpen: MutableState<Boolean>, favorite: MutableState<Boolean>, store: LocalStore, api: YueApi, context: Context, sheet: MutableState<String?>, speed: MutableFloatState, selectEpisode: (Episode) -> Unit, qualityId: String, onQualityChange: (String) -> Unit, recommendations: MutableState<List<Series>>, openRelated: (String) -> Unit) {
    item { SeriesHeader(series, target, synopsisOpen) }
    item { Actions(series, favorite, store, target, cast, api, context, sheet, speed) }
    if (series != null) {
        item { EpisodesRow(series, sheet, target, cast, selectEpisode) }
        if (cast.device == null && cast.connecting == null && playback != null && playback.qualities.size > 1) {
            item { QualityRow(playback, qualityId, onQualityChange) }
        }
        // Reading the state here means that filling the related list later changes these items.
        val recommended = recommendations.value
        if (recommended.isNotEmpty()) {
            item { SectionHeading("相关推荐") }
            items(recommended.chunked(2)) { pair -> PosterGridRow(pair, openRelated) }
        }
    } else {
        item { Text("本地视频没有选集与推荐。", color = MutedText, fontSize = 13.sp) }
    }
}


/**
 * Shows an icon above a label with a minimum width of 52 dp. The label is muted unless the color
 * is Coral, in which case the label takes the accent color too.
 */
@Composable
internal fun PlayerAction(icon: String, label: String, color: Color = DarkText, onClick: () -> Unit) {
    Column(
        modifier = Modifier
            .widthIn(min = 52.dp)
            .clickable(onClick = onClick)
            .padding(vertical = 8.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        AppIcon(icon, Modifier.size(27.dp), color)
        Spacer(Modifier.height(7.dp))
        Text(label, color = if (color == Coral) color else MutedText, fontSize = 12.sp)
    }
}

// Episode selector button: shows the episode number, or "正片" for the main feature.
@Composable
internal fun EpisodeButton(
    episode: Episode,
    selected: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    // Unplayable episodes are not clickable and show muted text. A selected episode gets a dark
    // background with white text. Number 0 shows the main-feature label whatever its title is.
    Box(
        modifier
            .widthIn(min = 64.dp)
            .heightIn(min = 44.dp)
            .clip(RoundedCornerShape(9.dp))
            .background(if (selected) DarkText else PageGray)
            .clickable(enabled = episode.playable, onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 13.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = if (episode.title == "正片" || episode.number == 0) "正片" else episode.number.toString(),
            color = if (selected) Color.White else if (episode.playable) DarkText else MutedText,
            fontSize = 14.sp,
            maxLines = 1
        )
    }
}
