/*
 * Loads one archive page of movies by listing type, twenty per page.
 */
package com.example.hamdeltv

suspend fun loadArchiveData(type: String, api: ApiService, id: Int, page: Int): List<MovieModel> {
    // Most-viewed ignores id and page; unknown types return nothing.
    return when (type) {
        "MOST_VIEWED_HISTORY" -> api.getMostViewedPosts()
        "CAT" -> api.getPostsByCategory(id, 20, page)
        "GENRE" -> api.getPostsByGenre(id, 20, page)
        "POST_TYPE" -> api.getPostsByType(id, 20, page)
        else -> emptyList()
    }
}
