package com.example.hamdeltv

import com.google.gson.annotations.SerializedName

/** A WordPress "rendered" field such as title.rendered or content.rendered. */
data class RenderedText(@SerializedName("rendered") val rendered: String?)

data class MovieModel(
    @SerializedName("id") val id: Int,
    @SerializedName("title") val title: RenderedText?,
    @SerializedName("content") val content: RenderedText?,
    @SerializedName("modified") val modified: String?,
    @SerializedName("featured_media") val featuredMediaId: Int?,
    @SerializedName("featured_image_url") val posterUrl: String?,
    @SerializedName("categories") val categories: List<Int>?,
    @SerializedName("genre") val genre: List<Int>?,
    @SerializedName("actors") val actors: List<Int>?,
    @SerializedName("acf") val acf: MovieAcf?,
    @SerializedName("user_progress") var userProgress: UserProgress? = null,
    @SerializedName("watch_history") val watchHistoryList: List<HistoryItem>? = null
) {
    val safeActors: List<Int> get() = actors ?: emptyList()
}

data class MovieAcf(
    @SerializedName("film_poster_id_2") val filmPosterId_2: String?,
    @SerializedName("slider_image_2_id") val sliderImage2Id: String?,
    @SerializedName("cover_trailer_id") val coverTrailerId: String?,
    @SerializedName("background_image") val backgroundImage: String?,
    @SerializedName("story") val story: String?,
    @SerializedName("is_duble") val isDuble: Boolean?,
    @SerializedName("is_subtitle") val isSubtitle: Boolean?,
    @SerializedName("imdb_rating") val imdbRating: String?,
    @SerializedName("year") val year: String?,
    @SerializedName("time") val time: String?,
    @SerializedName("is_music") val isMusic: Boolean?,
    @SerializedName("serial_data") val serialData: List<SeasonModel>?,
    @SerializedName("music_data") val musicData: List<MusicTrackModel>?,
    @SerializedName("online_link") val onlineLink: String?
) {
    fun getSafeOnlineLink(): String = onlineLink?.trim() ?: ""
}

data class SeasonModel(
    @SerializedName("season_name") val seasonName: String?,
    @SerializedName("episodes") val episodes: List<EpisodeModel>?
)

data class EpisodeModel(
    @SerializedName("id") val id: Int?,
    @SerializedName("episode_name") val episodeName: String?,
    @SerializedName("link") val link: String?
) {
    val safeLink: String get() = link?.trim() ?: ""
}

data class MusicTrackModel(
    @SerializedName("name") val name: String?,
    @SerializedName("link") val link: String?
) {
    fun getOnlineLink(): String? = link
}

data class UserProgress(
    @SerializedName("position") val position: Long,
    @SerializedName("duration") val duration: Long
)

/** One watched item: key is the movie or episode key, postId the post it belongs to. */
data class HistoryItem(
    @SerializedName("key") val key: String?,
    @SerializedName("position") val position: Long,
    @SerializedName("duration") val duration: Long,
    @SerializedName("post_id") val postId: Int,
    @SerializedName("progress") val progress: UserProgress? = null
)

data class ActorModel(
    @SerializedName("id") val id: Int,
    @SerializedName("name") val name: String?,
    @SerializedName("image") val image: String?
) {
    fun getSafeImage(): String = image ?: ""
}

/** A taxonomy term: genres and categories alike. */
data class GenreModel(
    @SerializedName("id") val id: Int,
    @SerializedName("name") val name: String
)

typealias CategoryModel = GenreModel
typealias CategoryResponse = GenreModel

data class CategoryPageResponse(
    @SerializedName("categories") val categories: List<CategoryResponse>?,
    @SerializedName("totalPages") val totalPages: Int?,
    @SerializedName("total_pages") val total_pages: Int?
)

data class ArchiveResponse(
    @SerializedName("posts") val posts: List<MovieModel>
)

data class MediaResponse(@SerializedName("source_url") val sourceUrl: String?)

data class CommentModel(
    @SerializedName("author_name") val authorName: String?,
    @SerializedName("date") val date: String?,
    @SerializedName("content") val content: RenderedText?
)

data class PostCommentRequest(
    @SerializedName("post") val postId: Int,
    @SerializedName("content") val content: String
)

data class NotificationModel(
    @SerializedName("id") val id: Int,
    @SerializedName("date") val date: String?,
    @SerializedName("title") val title: RenderedText?,
    @SerializedName("content") val content: RenderedText?
)

data class UserProfile(
    @SerializedName("name") val name: String?,
    @SerializedName("email") val email: String?,
    @SerializedName("active_device_count") val activeDeviceCount: Int?
)

/** daysRemaining comes as a number (Gson reads it as Double) or as a string. */
data class VipStatusResponse(
    @SerializedName("is_vip") val isVip: Boolean,
    @SerializedName("days_remaining") val daysRemaining: Any?
)

data class AppVersionResponse(
    @SerializedName("version_code") val versionCode: Int,
    @SerializedName("download_url") val downloadUrl: String,
    @SerializedName("force_update") val forceUpdate: Boolean,
    @SerializedName("message") val message: String?
)

data class SendOtpRequest(@SerializedName("mobile") val mobile: String)

data class VerifyOtpRequest(
    @SerializedName("mobile") val mobile: String,
    @SerializedName("code") val code: String,
    @SerializedName("device_id") val deviceId: String,
    @SerializedName("device_name") val deviceName: String
)

data class LoginRequest(
    @SerializedName("username") val username: String,
    @SerializedName("password") val password: String,
    @SerializedName("device_id") val deviceId: String,
    @SerializedName("device_name") val deviceName: String
)

data class LoginResponse(
    @SerializedName("token") val token: String?,
    @SerializedName("user_display_name") val displayName: String?,
    @SerializedName("user_email") val email: String?,
    @SerializedName("message") val message: String?
)

data class DeviceModel(
    @SerializedName("device_id") val deviceId: String,
    @SerializedName("device_name") val name: String?,
    @SerializedName("device_type") val type: String?,
    @SerializedName("last_login") val date: String?,
    @SerializedName("is_current") val isCurrent: Boolean?
)
