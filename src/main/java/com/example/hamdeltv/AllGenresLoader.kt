/*
 * Fetches every genre, returning an empty list if the call throws.
 */
package com.example.hamdeltv

suspend fun loadAllGenres(api: ApiService): List<GenreModel> {
    return try {
        api.getAllGenres()
    } catch (e: Exception) {
        emptyList()
    }
}
