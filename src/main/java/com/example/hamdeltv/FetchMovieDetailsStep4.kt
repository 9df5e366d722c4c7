/*
 * Fetches posts for the movie's first genre off the main thread, drops the movie being shown, and
 * fills the similar row only when some remain.
 */
package com.example.hamdeltv

import android.view.View
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class FetchMovieDetailsStep4(private val activity: DetailActivity, private val movie: MovieModel, private val api: ApiService) {
    suspend fun run() {
        val list = withContext(Dispatchers.IO) {
            // A missing genre or any exception gives an empty list, so the row keeps its current
            // visibility.
            try { movie.genre?.firstOrNull()?.let { api.getPostsByGenre(it, 7).filter { m -> m.id != activity.movieId } } ?: emptyList() } catch (e: Exception) { emptyList() }
        }
        if (list.isNotEmpty()) {
            activity.layoutSimilar.visibility = View.VISIBLE
            activity.rvSimilar.adapter = MovieAdapter(list.toMutableList())
        }
    }
}
