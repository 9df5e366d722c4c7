package com.example.hamdeltv

import android.content.Context

/** Favourites: the local state on the device, and the user's list on the server. */
class FavoritesManager(context: Context) {
    private val prefs = context.getSharedPreferences("favorites", Context.MODE_PRIVATE)

    fun isFavorite(id: Int): Boolean = prefs.getStringSet("ids", emptySet())!!.contains(id.toString())

    fun setFavorite(id: Int, favorite: Boolean) {
        val ids = prefs.getStringSet("ids", emptySet())!!.toMutableSet()
        if (favorite) ids.add(id.toString()) else ids.remove(id.toString())
        prefs.edit().putStringSet("ids", ids).apply()
    }

    companion object {
        suspend fun getFavorites(context: Context, token: String): List<MovieModel> =
            ApiClient.getService(context).getFavorites("Bearer $token")
    }
}
