package com.galtedex.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

// Renders the screen that belongs to the current route; unknown routes render nothing.
private class YueAppRouteContent(
    private val api: YueApi,
    private val seriesIdState: MutableState<String>,
    private val routeState: MutableState<String>,
    private val store: LocalStore,
    private val localVersion: Int,
    private val onImport: () -> Unit,
    private val onLocalChanged: () -> Unit,
    private val stack: SnapshotStateList<String>,
    private val playTargetState: MutableState<PlayTarget?>,
) {
    /**
     * Reading routeState.value and playTargetState.value inside this composable subscribes it to
     * both, so writing either state recomposes and swaps or refreshes the screen without any
     * explicit call.
     */
    @Composable
    operator fun invoke() {
        // Routes are plain strings matched exactly. "home" and "short" share one catalog screen
        // and differ only in preset. "browse" gets a no-op onBrowse because it is already that
        // screen, and it is the only catalog route with load-more and a back action. "mine" and
        // "account" call requireNotNull on api.accounts, so reaching them with no accounts throws
        // IllegalArgumentException. Other routes, such as "local" playback, skip the event when
        // accounts is null.
        when (routeState.value) {
            "home", "short" -> CatalogScreen(
                api = api,
                onSelect = homeSelect(api, seriesIdState, stack, routeState),
                onLocal = { navigate(stack, routeState, "local") },
                onHistory = { navigate(stack, routeState, "history") },
                onBrowse = { navigate(stack, routeState, "browse") },
                onSearch = { navigate(stack, routeState, "search") },
                preset = if (routeState.value == "short") "short_drama" else "all",
            )

            "detail" -> WatchScreen(
                api = api,
                store = store,
                seriesId = seriesIdState.value,
                onBack = watchBack(stack, routeState),
                onSeriesChange = { seriesIdState.value = it },
            )

            "local" -> LocalScreen(
                store = store,
                refreshKey = localVersion,
                onImport = onImport,
                onPlay = {
                    api.accounts?.event("local_play")
                    playTargetState.value = PlayTarget(it)
                    navigate(stack, routeState, "player")
                },
                onChanged = onLocalChanged,
                onBack = localBack(stack, routeState),
            )

            "player" -> {
                // The "player" route needs a target. If none is set, this returns from invoke and
                // the route renders nothing rather than a player without a target.
                val target = playTargetState.value ?: return
                // onTarget replaces playTargetState in place, so a new target re-renders this
                // screen without touching the stack or route. onNext goes through the same
                // seriesId, stack and route states that the other selectors use.
                PlayerScreen(
                    api = api,
                    store = store,
                    target = target,
                    onBack = playerBack(stack, routeState),
                    onImport = onImport,
                    onTarget = { playTargetState.value = it },
                    onNext = playerNext(api, seriesIdState, stack, routeState),
                )
            }

            "browse" -> CatalogScreen(
                api = api,
                onSelect = browseSelect(api, seriesIdState, stack, routeState),
                onLocal = { navigate(stack, routeState, "local") },
                onHistory = { navigate(stack, routeState, "history") },
                onBrowse = {},
                onSearch = { navigate(stack, routeState, "search") },
                enableLoadMore = true,
                onBack = catalogBack(stack, routeState),
            )

            "search" -> SearchScreen(
                api = api,
                store = store,
                onSelect = searchSelect(api, seriesIdState, stack, routeState),
                onBrowse = { navigate(stack, routeState, "browse") },
                onBack = searchBack(stack, routeState),
            )

            "rank" -> RankingsScreen(
                api = api,
                onSelect = rankSelect(api, seriesIdState, stack, routeState),
                onSearch = { navigate(stack, routeState, "search") },
            )

            "favorites" -> FavoritesScreen(
                store = store,
                onBack = favoritesBack(stack, routeState),
                onSelect = favoritesSelect(api, seriesIdState, stack, routeState),
            )

            "history" -> HistoryScreen(
                store = store,
                onBack = historyBack(stack, routeState),
                onSelect = historySelect(store, api, playTargetState, stack, routeState, seriesIdState),
            )

            "mine" -> MineScreen(
                store = store,
                onFavorites = { navigate(stack, routeState, "favorites") },
                onHistory = { navigate(stack, routeState, "history") },
                onLocal = { navigate(stack, routeState, "local") },
                onSettings = { navigate(stack, routeState, "settings") },
                onBrowse = { navigate(stack, routeState, "browse") },
                onSelect = mineSelect(store, api, playTargetState, stack, routeState, seriesIdState),
                accounts = requireNotNull(api.accounts),
                onAccount = { navigate(stack, routeState, "account") },
            )

            "account" -> AccountScreen(
                accounts = requireNotNull(api.accounts),
                store = store,
                onSelect = accountPlay(store, api, playTargetState, stack, routeState, seriesIdState),
                onBack = accountBack(stack, routeState),
            )

            "settings" -> SettingsScreen(
                api = api,
                onBack = settingsBack(stack, routeState),
            )
        }
    }
}
