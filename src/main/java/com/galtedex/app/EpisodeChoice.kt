package com.galtedex.app

/**
 * The episode to start with; resumed is true when it comes from unfinished history.
 */
data class EpisodeChoice(val episode: Episode, val resumed: Boolean)
