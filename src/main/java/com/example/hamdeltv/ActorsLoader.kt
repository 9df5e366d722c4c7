package com.example.hamdeltv

import android.view.View
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun showMovieActors(movie: MovieModel, activity: DetailActivity, api: ApiService) {
    val actorsIds = movie.safeActors

    // اگر لیست شناسه بازیگران خالی بود، هیچ کاری انجام نده
    if (actorsIds.isEmpty()) return

    // دریافت اطلاعات بازیگران با پاس دادن api
    val actorsList = withContext(Dispatchers.IO) { loadActorsList(api, actorsIds) }

    // The actors section is shown only when actors come back; an empty or failed fetch leaves its
    // visibility unchanged.
    if (actorsList.isNotEmpty()) {
        // نمایش بخش بازیگران روی صفحه
        activity.layoutActors.visibility = View.VISIBLE
        activity.rvActors.adapter = ActorsAdapter(actorsList) { actor, _ ->
            // کلیک روی آواتار: باز شدن صفحه آرشیو اختصاصی در اورلی
            activity.openActorArchiveInOverlay(actor)
        }
    }
}
