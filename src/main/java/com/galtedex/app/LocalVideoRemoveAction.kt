package com.galtedex.app

import androidx.compose.runtime.MutableState

/**
 * Click handler that only stores the video in the confirmation state and does not remove it
 * itself.
 */
internal class LocalVideoRemoveAction(
    private val video: LocalVideo,
    private val confirmRemoveState: MutableState<LocalVideo?>
) : Function0<Unit> {
    override operator fun invoke() {
        // Ask for confirmation before removing this video
        confirmRemoveState.value = video
    }
}
