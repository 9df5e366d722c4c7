package com.example.hamdeltv

import android.content.Intent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun showMovieGenres(movie: MovieModel, activity: DetailActivity, api: ApiService) {
    val genreIds = movie.genre ?: emptyList()

    // Returning early skips fetching the full genre list.
    if (genreIds.isEmpty()) return

    // گرفتن لیست تمام ژانرهای موجود برای پیدا کردن اسم بر اساس ID
    val allGenres = withContext(Dispatchers.IO) { loadAllGenres(api) }
    // IDs missing from the full list are dropped; with no matches the adapter is never set.
    val matchedGenres = allGenres.filter { it.id in genreIds }

    if (matchedGenres.isNotEmpty()) {
        activity.rvDetailGenres.adapter = DetailGenreAdapter(matchedGenres, { selectedGenre ->
            // کلیک روی ژانر: باز کردن صفحه آرشیو با ژانر انتخابی
            val intent = Intent(activity, ArchiveActivity::class.java)
            intent.putExtra("EXTRA_GENRE_ID", selectedGenre.id)
            intent.putExtra("EXTRA_TITLE", "ژانر: ${selectedGenre.name}")
            activity.startActivity(intent)
        }, {
        })
    }
}
