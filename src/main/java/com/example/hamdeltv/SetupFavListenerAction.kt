/*
 * Sends a favorites request for the activity's movie with a bearer token.
 */
package com.example.hamdeltv

/** افزودن یا حذف از علاقه‌مندی‌ها */
class SetupFavListenerAction(private val isCurrentlyFav: Boolean, private val activity: DetailActivity, private val token: String) {
    suspend fun run() {
        try {
            // Flips the current state: a non-favorite is added and a favorite is removed.
            val method = if (!isCurrentlyFav) "add" else "remove"
            ApiClient.getService(activity).addToFavorites("Bearer $token", activity.movieId, method)
        } catch (e: Exception) {}
    }
}
