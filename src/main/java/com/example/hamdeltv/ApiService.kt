package com.example.hamdeltv

import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * The site's REST API, relative to ConfigManager's base URL ("<site>/wp-json/wp/v2/").
 * auth is the "Bearer <token>" header value.
 */
interface ApiService {

    // --- posts ---
    @GET("posts")
    suspend fun getRecentPosts(@Query("per_page") perPage: Int = 20): List<MovieModel>

    @GET("posts")
    suspend fun getMostViewedPosts(@Query("orderby") orderBy: String = "views", @Query("per_page") perPage: Int = 20): List<MovieModel>

    @GET("posts")
    suspend fun getPostsByCategory(@Query("categories") categoryId: Int, @Query("per_page") perPage: Int = 20, @Query("page") page: Int = 1): List<MovieModel>

    @GET("posts")
    suspend fun getPostsByGenre(@Query("genre") genreId: Int, @Query("per_page") perPage: Int = 20, @Query("page") page: Int = 1): List<MovieModel>

    @GET("posts")
    suspend fun getPostsByType(@Query("type") typeId: Int, @Query("per_page") perPage: Int = 20, @Query("page") page: Int = 1): List<MovieModel>

    @GET("posts")
    suspend fun getPostsByActor(@Query("actors") actorId: Int, @Query("per_page") perPage: Int = 20, @Query("page") page: Int = 1): List<MovieModel>

    @GET("posts")
    suspend fun getMoviesByActor(@Query("actors") actorId: Int, @Query("per_page") perPage: Int = 20): List<MovieModel>

    /** genreIds: ids joined by ",". */
    @GET("posts")
    suspend fun getMoviesByGenre(@Query("genre") genreIds: String, @Query("per_page") perPage: Int = 20): List<MovieModel>

    @GET("posts")
    suspend fun searchPosts(@Query("search") query: String, @Query("per_page") perPage: Int = 20): List<MovieModel>

    @GET("posts")
    suspend fun getNotificationList(@Query("categories") categoryId: Int = 5956, @Query("per_page") perPage: Int = 20): List<NotificationModel>

    @GET("posts/{id}")
    suspend fun getMovieDetails(@Path("id") id: Int, @Header("Authorization") auth: String? = ApiClient.userToken?.let { "Bearer $it" }): MovieModel

    // --- pages of 20 posts ---
    @GET("archive")
    suspend fun getRecentMovies(@Query("page") page: Int): ArchiveResponse

    @GET("archive")
    suspend fun getMoviesByCategory(@Query("category") categoryId: Int, @Query("page") page: Int): ArchiveResponse

    @GET("archive")
    suspend fun getArchive(@Query("post_type") postType: String, @Query("page") page: Int): ArchiveResponse

    // --- taxonomies and media ---
    @GET("categories")
    suspend fun getSubCategories(@Query("parent") parentId: Int, @Query("per_page") perPage: Int = 100): List<CategoryModel>

    @GET("categories/paged")
    suspend fun getCategories(@Query("page") page: Int): CategoryPageResponse

    @GET("genre")
    suspend fun getAllGenres(@Query("per_page") perPage: Int = 100): List<GenreModel>

    @GET("genre")
    suspend fun getGenres(@Query("include") ids: String): List<GenreModel>

    @GET("actors")
    suspend fun getActors(@Query("include") ids: String): List<ActorModel>

    @GET("media/{id}")
    suspend fun getMedia(@Path("id") id: Int): MediaResponse

    @GET("media/{id}")
    suspend fun getMediaDetail(@Path("id") id: String): MediaResponse

    // --- comments ---
    @GET("comments")
    suspend fun getComments(@Query("post") postId: Int): List<CommentModel>

    @FormUrlEncoded
    @POST("comments")
    suspend fun postComment(@Header("Authorization") auth: String, @Field("post") postId: Int, @Field("content") content: String): CommentModel

    @POST("comments")
    suspend fun sendComment(@Header("Authorization") auth: String, @Body request: PostCommentRequest): CommentModel

    // --- the user's favourites and history ---
    @FormUrlEncoded
    @POST("favorites")
    suspend fun addFavorite(@Header("Authorization") auth: String, @Field("post_id") postId: Int, @Field("action") action: String = "add"): SimpleResponse

    @FormUrlEncoded
    @POST("favorites")
    suspend fun removeFavorite(@Header("Authorization") auth: String, @Field("post_id") postId: Int, @Field("action") action: String = "remove"): SimpleResponse

    /** action: "add" or "remove". */
    @FormUrlEncoded
    @POST("favorites")
    suspend fun addToFavorites(@Header("Authorization") auth: String, @Field("post_id") postId: Int, @Field("action") action: String): SimpleResponse

    @GET("favorites")
    suspend fun getFavorites(@Header("Authorization") auth: String): List<MovieModel>

    @FormUrlEncoded
    @POST("history")
    suspend fun addToHistory(@Header("Authorization") auth: String, @Field("post_id") postId: Int, @Field("position") position: Long, @Field("duration") duration: Long, @Field("episode_id") episodeId: Int?): SimpleResponse

    @GET("history")
    suspend fun getUserHistory(@Header("Authorization") auth: String): List<MovieModel>

    // --- account ---
    @GET("users/me")
    suspend fun getUserProfile(@Header("Authorization") auth: String): UserProfile

    @GET("vip/status")
    suspend fun getVipStatus(@Header("Authorization") auth: String): VipStatusResponse

    @POST("auth/register")
    suspend fun registerUser(@Body request: RegisterRequest): SimpleResponse

    @POST("auth/otp/send")
    suspend fun sendOtp(@Body request: SendOtpRequest): SimpleResponse

    @POST("auth/otp/verify")
    suspend fun verifyOtp(@Body request: VerifyOtpRequest): LoginResponse

    @POST("auth/login")
    suspend fun loginUser(@Body request: LoginRequest): LoginResponse

    /** With a token, or with the credentials of a login refused for the device limit. */
    @FormUrlEncoded
    @POST("devices")
    suspend fun getDevices(@Header("Authorization") auth: String?, @Field("username") user: String?, @Field("password") pass: String?): List<DeviceModel>

    @FormUrlEncoded
    @POST("devices/delete")
    suspend fun deleteDevice(@Header("Authorization") auth: String?, @Field("username") user: String?, @Field("password") pass: String?, @Field("device_id") deviceId: String): SimpleResponse

    // --- app version ---
    @GET("app/version")
    suspend fun checkUpdate(@Query("platform") platform: String = "mobile"): AppVersionResponse
}
