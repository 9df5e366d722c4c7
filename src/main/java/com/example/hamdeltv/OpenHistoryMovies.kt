/*
 * Fetches the user's watch history and attaches locally saved playback progress.
 */
package com.example.hamdeltv

suspend fun openHistoryMovies(api: ApiService, token: String, historyManager: HistoryManager): List<MovieModel> {
    val historyList = api.getUserHistory("Bearer $token")
    return historyList.map {
        val id = it.id.toString()
        val pos = historyManager.getSavedPosition(id)
        val dur = historyManager.getDuration(id)
        // Items without a positive saved position are returned unchanged.
        if (pos > 0) it.copy(userProgress = UserProgress(pos, dur)) else it
    }
}
