package com.galtedex.app

/**
 * Forwards the back action to YueApp.back with the captured stack and route.
 */
internal class BackRef11(private val stack: androidx.compose.runtime.snapshots.SnapshotStateList<String>, private val route: androidx.compose.runtime.MutableState<String>) : Function0<Unit> { override fun invoke() = YueApp.back(stack, route) }
