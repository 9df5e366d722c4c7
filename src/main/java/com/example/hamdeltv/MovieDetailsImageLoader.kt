/*
 * Resolves a movie's poster and background image URLs and writes them into the two caller-supplied
 * refs instead of returning them. An id containing "http" is used as the URL itself, and any other
 * id is looked up through getMediaDetail. If that lookup throws, the ref keeps whatever value it
 * had before.
 */
package com.example.hamdeltv

suspend fun loadMovieImages(
    movie: MovieModel,
    api: ApiService,
    finalPosterUrl: kotlin.jvm.internal.Ref.ObjectRef<String>,
    backgroundUrl: kotlin.jvm.internal.Ref.ObjectRef<String?>
) {
    // 1. دریافت آی‌دی پوستر
    val posterId = movie.acf?.filmPosterId_2 ?: movie.featuredMediaId?.toString()
    if (!posterId.isNullOrEmpty()) {
        if (posterId.contains("http")) {
            finalPosterUrl.element = posterId
        } else {
            try {
                val posterMedia = api.getMediaDetail(posterId)
                finalPosterUrl.element = posterMedia.sourceUrl ?: ""
            } catch (e: Exception) {
            }
        }
    }

    // 2. دریافت تصویر پس‌زمینه
    var sBgId = movie.acf?.sliderImage2Id
    // The background id falls back from slider image to cover trailer to featured media id.
    if (sBgId.isNullOrEmpty()) sBgId = movie.acf?.coverTrailerId
    if (sBgId.isNullOrEmpty()) sBgId = movie.featuredMediaId?.toString()

    // جلوگیری از لود کردن مجدد همان عکس پوستر
    if (!sBgId.isNullOrEmpty() && sBgId != posterId) {
        if (sBgId.contains("http")) {
            backgroundUrl.element = sBgId
        } else {
            try {
                val bgMedia = api.getMediaDetail(sBgId)
                backgroundUrl.element = bgMedia.sourceUrl
            } catch (e: Exception) {
            }
        }
    }
}
