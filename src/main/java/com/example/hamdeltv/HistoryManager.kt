package com.example.hamdeltv

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/**
 * Watch progress stored on the device: a position and duration per key (a movie id or an
 * episode key), and the watched posts, oldest first, one entry per post.
 */
class HistoryManager(context: Context) {
    private val prefs = context.getSharedPreferences("watch_history", Context.MODE_PRIVATE)
    private val gson = Gson()

    fun getSavedPosition(key: String): Long = prefs.getLong("pos_$key", 0L)

    fun getDuration(key: String): Long = prefs.getLong("dur_$key", 0L)

    fun addToHistory(key: String, position: Long, duration: Long, movieId: Int) {
        val items = getHistory().filter { it.postId != movieId } +
            HistoryItem(key, position, duration, movieId, UserProgress(position, duration))
        prefs.edit()
            .putLong("pos_$key", position)
            .putLong("dur_$key", duration)
            .putString("items", gson.toJson(items))
            .apply()
    }

    fun getHistory(): List<HistoryItem> {
        val json = prefs.getString("items", null) ?: return emptyList()
        return gson.fromJson(json, object : TypeToken<List<HistoryItem>>() {}.type)
    }
}
