/*
 * Hands off to the activity to load comments for its current movie id.
 */
package com.example.hamdeltv

class FetchMovieDetailsStep5(private val activity: DetailActivity) {
    fun run() { activity.loadComments(activity.movieId) }
}
