/*
 * Maps a home row's type to the matching API call and returns that row's movies.
 */
package com.example.hamdeltv

suspend fun fetchRowData(row: HomeRowModel, api: ApiService, activity: MainActivity): List<MovieModel> {
    // Unknown row types yield an empty list; only CAT, GENRE and POST_TYPE pass row.id.
    return when (row.type) {
        // Only the recent row hides posts from the notification category
        "RECENT" -> api.getRecentPosts()
            .filter { movie -> movie.categories?.contains(activity.notificationCategoryId) != true }
        "MOST_VIEWED_HISTORY" -> api.getMostViewedPosts()
        "CAT" -> api.getPostsByCategory(row.id)
        "GENRE" -> api.getPostsByGenre(row.id)
        "POST_TYPE" -> api.getPostsByType(row.id)
        else -> emptyList()
    }
}
