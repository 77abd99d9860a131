/*
 * A zero-argument callback that hands one fixed video to the play function.
 */
package com.galtedex.app

internal class LocalVideoPlayAction(
    private val play: (LocalVideo) -> Unit,
    private val video: LocalVideo
) : Function0<Unit> {
    override operator fun invoke() {
        play(video)
    }
}
