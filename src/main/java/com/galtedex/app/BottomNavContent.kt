package com.galtedex.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

class BottomNavContent(
    private val tabs: List<String>,
    private val route: MutableState<String>,
    private val stack: SnapshotStateList<String>
) {
    @Composable
    operator fun invoke() {
        // The bottom bar is shown only on top-level tab routes. Pushed detail routes hide it.
        if (route.value in tabs) BottomNav(route.value) { tab(stack, route, it) }
    }
}
