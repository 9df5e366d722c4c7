/*
 * Calls the app's data-loading functions and action classes directly, without driving whole
 * screens, against the stub backend that setUp resets before every test. Tests that need a token
 * sign in through the login screen first. They then run the suspend calls inside runBlocking and
 * compare the returned post ids, profile fields and the views those calls fill. In detailCalls the
 * order matters: the favourite toggles and the comment dialog run before FetchMovieDetailsStep5,
 * so the comment list it loads already holds the new comment. The codec test needs no backend.
 */
package com.example.hamdeltv

import android.app.Dialog
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.view.View
import android.widget.TextView
import androidx.media3.common.MimeTypes
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil
import androidx.recyclerview.widget.RecyclerView
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.MediaCodecInfoBuilder.CodecCapabilitiesBuilder
import org.robolectric.shadows.ShadowMediaCodecList
import org.robolectric.shadows.ShadowToast
import stubs.StubServer

@RunWith(RobolectricTestRunner::class)
class PublicCallsTest {
    private lateinit var server: StubServer
    /**
     * A getter, so ApiClient.getService is called again on every use instead of once per test.
     */
    private val api get() = ApiClient.getService(context())

    @Before fun setUp() { server = Backend.start() }

    private fun main() = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private fun ids(l: List<MovieModel>) = l.map { it.id }

    @Test fun detailCalls() {
        signIn()
        val token = ApiClient.userToken!!
        // movieId is set only after setup has run; the loading steps below are then driven by
        // hand, in order.
        val d = Robolectric.buildActivity(DetailActivity::class.java).setup().get().apply { movieId = 101 }
        runBlocking {
            val movie = api.getMovieDetails(101)
            showMovieActors(movie, d, api)
            showMovieGenres(movie, d, api)
            FetchMovieDetailsStep4(d, movie, api).run()
            // With false the action leaves 101 in the favourites, and with true it empties them
            // again, as the two getFavorites checks show.
            SetupFavListenerAction(false, d, token).run()
            assertEquals(listOf(101), ids(api.getFavorites("Bearer $token")))
            SetupFavListenerAction(true, d, token).run()
            assertEquals(emptyList<Int>(), ids(api.getFavorites("Bearer $token")))
            val dialog = Dialog(d).apply { show() }
            ShowAddCommentDialogAction(d, dialog, 101, "عالی بود").run()
            assertFalse(dialog.isShowing)
            assertEquals("ثبت شد", ShadowToast.getTextOfLatestToast())
        }
        // This runs outside runBlocking and its answers arrive on other threads, so the checks
        // below poll with waitFor, which idles the main looper.
        FetchMovieDetailsStep5(d).run()
        val comments = d.findViewById<RecyclerView>(R.id.rvComments)
        waitFor { comments.adapter?.itemCount == 3 }
        waitFor { texts(comments).containsAll(listOf("عالی بود", "پایانش را دوست داشتم.", "فیلم فوق‌العاده‌ای بود.")) }
        assertEquals(View.VISIBLE, d.layoutActors.visibility)
        waitFor { texts(d.rvActors) == listOf("Keanu Reeves") }
        waitFor { texts(d.rvDetailGenres) == listOf("اکشن", "علمی تخیلی") }
        // Clicking the second genre must open ArchiveActivity for that genre's id, 33.
        d.rvDetailGenres.getChildAt(1).performClick()
        val next = shadowOf(d).nextStartedActivity
        assertEquals(ArchiveActivity::class.java.name, next.component!!.className)
        assertEquals(33, next.getIntExtra("EXTRA_GENRE_ID", -1))
        assertEquals(View.VISIBLE, d.layoutSimilar.visibility)
        assertEquals(6, d.rvSimilar.adapter!!.itemCount)
        waitFor { texts(d.rvSimilar).take(2) == listOf("Squid Game", "The Matrix") }
    }

    @Test fun mainActivityCalls() {
        signIn()
        val token = ApiClient.userToken!!
        val m = main()
        runBlocking {
            fun row(id: Int, type: String) = HomeRowModel(id, "", type)
            assertEquals(listOf(202, 107, 108, 109, 110, 111, 112, 119), ids(fetchRowData(row(5617, "CAT"), api, m)))
            assertEquals(listOf(104, 111, 112, 113, 121, 122), ids(fetchRowData(row(32, "GENRE"), api, m)))
            assertEquals(listOf(201, 202), ids(fetchRowData(row(248, "POST_TYPE"), api, m)))
            assertEquals(listOf(117, 201, 113), ids(fetchRowData(row(0, "MOST_VIEWED_HISTORY"), api, m)).take(3))
            // Page 2 of post type 14: ScreensTest sees 20 of its 24 posts on the first page, so
            // the second page holds the last four, 121 to 124.
            assertEquals(listOf(121, 122, 123, 124), ids(loadArchiveData("POST_TYPE", api, 14, 2)))
            assertEquals(listOf(202, 107), ids(loadArchiveData("CAT", api, 5617, 1)).take(2))
            assertEquals(listOf(104, 111, 112, 113, 121, 122), ids(loadArchiveData("GENRE", api, 32, 1)))
            assertEquals(117, loadArchiveData("MOST_VIEWED_HISTORY", api, 0, 1).first().id)
            assertEquals(listOf(5001, 5002), setupSubCategories(api, 4997).map { it.id })
            assertEquals(listOf("اکشن", "درام", "کمدی", "علمی تخیلی"), loadAllGenres(api).map { it.name })
            // The update's relative path comes back from the backend as an absolute URL under
            // siteUrl.
            val update = checkForUpdateInfo(m)!!
            assertEquals(12, update.versionCode)
            assertEquals(server.siteUrl + "files/app-update.apk", update.downloadUrl)
            assertEquals(UserProfile("کاربر نمونه", "demo@example.com", 1), updateUserProfile(m, token))
            api.addToHistory("Bearer $token", 102, 10, 100, null)
            api.addToHistory("Bearer $token", 103, 20, 100, null)
            // The server has 102 at 10/100 and then 103 at 20/100, written later, and the local
            // record puts 102 at 40/100. The test expects 103 first, and 102 showing the local
            // 40/100 rather than the server's 10/100.
            HistoryManager(context()).addToHistory("102", 40, 100, 102)
            val history = openHistoryMovies(api, token, HistoryManager(context()))
            assertEquals(listOf(103, 102), ids(history))
            assertEquals(listOf(UserProgress(20, 100), UserProgress(40, 100)), history.map { it.userProgress })
        }
    }

    @Test fun recentRowDropsNotificationPosts() = runBlocking {
        // The recent posts include 401 and 402, but the RECENT row must leave them out, giving
        // 201, 202 and 301 and then 101 to 115.
        assertTrue(ids(api.getRecentPosts()).containsAll(listOf(401, 402)))
        assertEquals(listOf(201, 202, 301) + (101..115), ids(fetchRowData(HomeRowModel(0, "", "RECENT"), api, main())))
    }

    @Test fun actorsListSendsOnlyTheFirst20Ids() = runBlocking {
        // 901 and the 19 ids 1001 to 1019 fill the first 20 places, which puts 902 and 903 at
        // places 21 and 22; only 901 coming back shows that those two were not sent.
        val ids = listOf(901) + (1001..1019) + listOf(902, 903) + (1020..1022)
        assertEquals(25, ids.size)
        assertEquals(listOf(901), loadActorsList(api, ids).map { it.id })
    }

    @Test fun movieImagesFallBack() = runBlocking {
        suspend fun images(m: MovieModel): List<String?> {
            val poster = Ref.ObjectRef<String>()
            val bg = Ref.ObjectRef<String?>()
            loadMovieImages(m, api, poster, bg)
            // Both URLs are compared without the siteUrl plus uploads/ prefix, and a missing image
            // stays null.
            return listOf(poster.element, bg.element).map { it?.removePrefix(server.siteUrl + "uploads/") }
        }
        val m101 = api.getMovieDetails(101)
        assertEquals(listOf("poster-101.jpg", "slider-101.jpg"), images(m101))
        assertEquals(listOf("poster-107.jpg", "cover-107.jpg"), images(api.getMovieDetails(107)))
        // With the second slider image id removed, the background falls back to m101.jpg while the
        // poster stays the same.
        assertEquals(listOf("poster-101.jpg", "m101.jpg"), images(m101.copy(acf = m101.acf!!.copy(sliderImage2Id = null))))
        assertEquals(listOf("m102.jpg", null), images(api.getMovieDetails(102)))
    }

    @Test fun codecSelectorPutsAndroidAndGoogleHevcDecodersFirst() {
        fun add(mime: String, vararg names: String) = names.forEach {
            val caps = CodecCapabilitiesBuilder.newBuilder().setMediaFormat(MediaFormat.createVideoFormat(mime, 1920, 1080))
                .setColorFormats(intArrayOf(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible)).build()
            ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(it).setCapabilities(caps).build())
        }
        add(MimeTypes.VIDEO_H265, "OMX.qcom.video.decoder.hevc", "c2.android.hevc.decoder", "OMX.vendor.hevc.decoder", "OMX.google.hevc.decoder")
        add(MimeTypes.VIDEO_H264, "OMX.qcom.video.decoder.avc", "c2.android.avc.decoder")
        // MediaCodecUtil caches its decoder lists, so the cache is cleared here to make it see the
        // codecs just added.
        MediaCodecUtil.clearDecoderInfoCache()
        fun names(mime: String) = CustomCodecSelector().getDecoderInfos(mime, false, false).map { it.name }
        // For HEVC the c2.android and OMX.google decoders move ahead, each group keeping its
        // registration order; the AVC list keeps its order unchanged.
        assertEquals(listOf("c2.android.hevc.decoder", "OMX.google.hevc.decoder", "OMX.qcom.video.decoder.hevc", "OMX.vendor.hevc.decoder"), names(MimeTypes.VIDEO_H265))
        assertEquals(listOf("OMX.qcom.video.decoder.avc", "c2.android.avc.decoder"), names(MimeTypes.VIDEO_H264))
    }
}
