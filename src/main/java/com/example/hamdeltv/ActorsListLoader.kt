/*
 * Fetches up to 20 actors in one comma-joined request; exceptions yield an empty list.
 */
package com.example.hamdeltv

suspend fun loadActorsList(api: ApiService, actorsIds: List<Int>): List<ActorModel> {
    return try {
        val joinedIds = actorsIds.take(20).joinToString(",")
        api.getActors(joinedIds)
    } catch (e: Exception) {
        emptyList()
    }
}
