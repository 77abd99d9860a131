/*
 * Helper functions that choose which episode to play, decide when playback counts as complete and
 * bound search text.
 */
package com.galtedex.app

/**
 * Resumes the first unfinished history entry for this series if its episode is still playable,
 * otherwise starts at the first playable episode. Returns null when the series rights are not
 * playable.
 */
fun chooseStartEpisode(series: Series, histories: List<History>): EpisodeChoice? {
    if (series.rightsStatus != "playable") return null
    val history = histories.firstOrNull { it.seriesId == series.id && !it.completed && it.episodeId != null }
    series.episodes.firstOrNull { it.id == history?.episodeId && it.playable }
        ?.let { return EpisodeChoice(it, true) }
    return series.episodes.firstOrNull { it.playable }?.let { EpisodeChoice(it, false) }
}

fun nextPlayableEpisode(series: Series, current: Episode): Episode? {
    if (series.rightsStatus != "playable") return null
    return series.episodes.firstOrNull { it.number == current.number + 1 && it.playable }
}

/**
 * Counts as complete when playback ended or is within 5 seconds of the end; for example, duration
 * 600000 and position 596000 leave 4000, so true. With zero duration only ended counts.
 */
fun shouldMarkCompleted(positionMs: Long, durationMs: Long, ended: Boolean): Boolean =
    ended || (durationMs > 0 && durationMs - positionMs.coerceAtLeast(0) <= 5_000)

/**
 * Counts code points, so the cut at 50 never splits a surrogate pair.
 */
fun limitSearchInput(text: String): String {
    if (text.codePointCount(0, text.length) <= 50) return text
    return text.substring(0, text.offsetByCodePoints(0, 50))
}

/**
 * Trims before limiting, and blank input gives null.
 */
fun submittedSearchQuery(text: String): String? = limitSearchInput(text.trim()).takeIf(String::isNotEmpty)
