/*
 * Keeps the app's on-device records in one SQLite database: imported local videos, playback
 * history, favorite series and recent searches. Local videos are tied to history by the key
 * "local:" plus their URI, so localVideos joins in saved progress and removeLocal deletes both
 * rows together. Writes that replace an entry use CONFLICT_REPLACE on the table's primary key,
 * which also refreshes the timestamp that the list queries sort by, newest first. Most mutating
 * methods first report an operation label through onOperation when a listener is set.
 */
package com.galtedex.app

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * Schema version 2 makes SQLiteOpenHelper call onUpgrade for databases created at version 1; the
 * database opens lazily on the first readableDatabase or writableDatabase access.
 */
class LocalStore(context: Context) : SQLiteOpenHelper(context, "galtedex.db", null, 2) {
    /**
     * Optional listener that gets an operation label and, for favorites, the series id (null
     * otherwise); it runs before the write, and saveProgress and rememberSearch do not call it.
     */
    var onOperation: ((String, String?) -> Unit)? = null

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE local_media(uri TEXT PRIMARY KEY, name TEXT NOT NULL, mime TEXT, added_at INTEGER NOT NULL)")
        // Fresh installs get cover_url here, so onUpgrade must add the same column with the same
        // default for older databases.
        db.execSQL("CREATE TABLE history(media_key TEXT PRIMARY KEY, series_id TEXT, episode_id TEXT, local_uri TEXT, title TEXT NOT NULL, position_ms INTEGER NOT NULL, duration_ms INTEGER NOT NULL, completed INTEGER NOT NULL, watched_at INTEGER NOT NULL, cover_url TEXT NOT NULL DEFAULT '')")
        db.execSQL("CREATE TABLE favorite(series_id TEXT PRIMARY KEY, title TEXT NOT NULL, created_at INTEGER NOT NULL)")
        db.execSQL("CREATE TABLE search_history(query TEXT PRIMARY KEY, searched_at INTEGER NOT NULL)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // The default of '' gives rows saved before the upgrade a non-null cover_url, so histories
        // reads "" for them.
        if (oldVersion < 2) db.execSQL("ALTER TABLE history ADD COLUMN cover_url TEXT NOT NULL DEFAULT ''")
    }

    fun addLocal(uri: String, name: String, mime: String?) {
        onOperation?.invoke("local_import", null)
        // Importing the same URI again replaces the row and resets added_at, which moves it to the
        // top of localVideos.
        writableDatabase.insertWithOnConflict("local_media", null, ContentValues().apply {
            put("uri", uri)
            put("name", name)
            put("mime", mime)
            put("added_at", System.currentTimeMillis())
        }, SQLiteDatabase.CONFLICT_REPLACE)
    }

    fun localVideos(): List<LocalVideo> {
        val result = mutableListOf<LocalVideo>()
        // Progress of a local file is stored in history under the key "local:<uri>"
        readableDatabase.rawQuery(
            "SELECT l.uri,l.name,l.mime,COALESCE(h.position_ms,0),COALESCE(h.duration_ms,0) FROM local_media l LEFT JOIN history h ON h.media_key='local:'||l.uri ORDER BY l.added_at DESC",
            null
        ).use { cursor ->
            while (cursor.moveToNext()) {
                // A file with no history row yields 0 for both progress fields through COALESCE,
                // e.g. a newly imported file reads positionMs 0, durationMs 0.
                result += LocalVideo(cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getLong(3), cursor.getLong(4))
            }
        }
        return result
    }

    fun removeLocal(uri: String) {
        onOperation?.invoke("local_remove", null)
        // The transaction keeps the two deletes together: if either throws, endTransaction runs
        // without the success mark and both are rolled back.
        writableDatabase.beginTransaction()
        try {
            writableDatabase.delete("local_media", "uri=?", arrayOf(uri))
            writableDatabase.delete("history", "media_key=?", arrayOf("local:$uri"))
            writableDatabase.setTransactionSuccessful()
        } finally {
            writableDatabase.endTransaction()
        }
    }

    fun saveProgress(mediaKey: String, seriesId: String?, episodeId: String?, localUri: String?, title: String, position: Long, duration: Long, completed: Boolean, coverUrl: String = "") {
        // One row per mediaKey: saving again overwrites every column and refreshes watched_at, so
        // the entry moves to the front of histories.
        writableDatabase.insertWithOnConflict("history", null, ContentValues().apply {
            put("media_key", mediaKey); put("series_id", seriesId); put("episode_id", episodeId); put("local_uri", localUri)
            put("title", title); put("position_ms", position); put("duration_ms", duration); put("completed", if (completed) 1 else 0)
            put("watched_at", System.currentTimeMillis()); put("cover_url", coverUrl)
        }, SQLiteDatabase.CONFLICT_REPLACE)
    }

    fun histories(): List<History> {
        val result = mutableListOf<History>()
        readableDatabase.rawQuery("SELECT media_key,series_id,episode_id,local_uri,title,position_ms,duration_ms,completed,cover_url FROM history ORDER BY watched_at DESC", null).use { cursor ->
            while (cursor.moveToNext()) result += History(cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getString(3), cursor.getString(4), cursor.getLong(5), cursor.getLong(6), cursor.getInt(7) != 0, cursor.getString(8))
        }
        return result
    }

    fun removeHistory(key: String) { onOperation?.invoke("history_remove", null); writableDatabase.delete("history", "media_key=?", arrayOf(key)) }
    fun clearHistory() { onOperation?.invoke("history_clear", null); writableDatabase.delete("history", null, null) }

    /**
     * Returns the new state: true when the series was just added, false when it was just removed.
     */
    fun toggleFavorite(id: String, title: String): Boolean {
        if (isFavorite(id)) {
            onOperation?.invoke("favorite_remove", id)
            writableDatabase.delete("favorite", "series_id=?", arrayOf(id))
            return false
        }
        onOperation?.invoke("favorite_add", id)
        writableDatabase.insertWithOnConflict("favorite", null, ContentValues().apply { put("series_id", id); put("title", title); put("created_at", System.currentTimeMillis()) }, SQLiteDatabase.CONFLICT_REPLACE)
        return true
    }

    /**
     * moveToFirst is true only when at least one row matched the id.
     */
    fun isFavorite(id: String): Boolean = readableDatabase.rawQuery("SELECT 1 FROM favorite WHERE series_id=?", arrayOf(id)).use { it.moveToFirst() }
    fun favorites(): List<Pair<String, String>> = mutableListOf<Pair<String, String>>().apply {
        readableDatabase.rawQuery("SELECT series_id,title FROM favorite ORDER BY created_at DESC", null).use { while (it.moveToNext()) add(it.getString(0) to it.getString(1)) }
    }

    fun rememberSearch(query: String) {
        // A repeated query replaces its row with a new searched_at, so it moves to the front
        // instead of being stored twice; after an eleventh distinct query the oldest one is
        // deleted below.
        writableDatabase.insertWithOnConflict("search_history", null, ContentValues().apply { put("query", query); put("searched_at", System.currentTimeMillis()) }, SQLiteDatabase.CONFLICT_REPLACE)
        // Keep only the 10 most recent searches
        writableDatabase.execSQL("DELETE FROM search_history WHERE query NOT IN (SELECT query FROM search_history ORDER BY searched_at DESC LIMIT 10)")
    }
    fun searches(): List<String> = mutableListOf<String>().apply {
        // The LIMIT matches the trim in rememberSearch.
        readableDatabase.rawQuery("SELECT query FROM search_history ORDER BY searched_at DESC LIMIT 10", null).use { while (it.moveToNext()) add(it.getString(0)) }
    }
    fun removeSearch(query: String) { onOperation?.invoke("search_clear", null); writableDatabase.delete("search_history", "query=?", arrayOf(query)) }
    fun clearSearches() { onOperation?.invoke("search_clear", null); writableDatabase.delete("search_history", null, null) }

}
