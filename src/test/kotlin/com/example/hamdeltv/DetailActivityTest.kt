/*
 * Tests the detail screen under Robolectric against a server started fresh before each test. It
 * covers movie metadata and lists, favourites, comments, the play button's three states, series
 * episodes with progress, music playlists, local versus server progress, and the order in which
 * back closes layers. Each test first fetches the post's details from the API, then opens the
 * screen with extras built from them. Extension helpers read views, the inline player's current
 * media and the started activities. They also wait for RecyclerView rows to be bound before
 * touching them.
 */
package com.example.hamdeltv

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.widget.EditText
import android.widget.TextView
import androidx.media3.common.Player
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.RecyclerView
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.StubServer

@RunWith(RobolectricTestRunner::class)
class DetailActivityTest {
    private lateinit var server: StubServer
    @Before fun setUp() { server = Backend.start() }

    private fun api() = ApiClient.getService(context())
    private fun auth() = "Bearer ${ApiClient.userToken}"

    /** Opens the detail screen with the extras MovieAdapter puts for this post. */
    private fun open(id: Int): DetailActivity {
        // runBlocking fetches the details synchronously, so the extras match what the server
        // returns for this id.
        val m = runBlocking { api().getMovieDetails(id) }
        val i = Intent(context(), DetailActivity::class.java).putExtra("EXTRA_ID", m.id)
            .putExtra("EXTRA_TITLE", m.title?.rendered).putExtra("EXTRA_POSTER_URL", m.posterUrl).putExtra("EXTRA_MODIFIED", m.modified)
        return Robolectric.buildActivity(DetailActivity::class.java, i).setup().get()
    }

    /**
     * Grants the demo account 30 days of VIP on the server, launches MainActivity, and waits until
     * the stored session reports VIP.
     */
    private fun vip() {
        server.setVip("demo", 30)
        Robolectric.buildActivity(MainActivity::class.java).setup()
        waitFor { SessionManager(context()).isVip() }
    }

    private fun Activity.v(id: Int) = findViewById<View>(id)
    private fun Activity.tv(id: Int) = findViewById<TextView>(id).text.toString()
    private fun Activity.rv(id: Int) = findViewById<RecyclerView>(id)
    private fun Activity.player(): Player = findViewById<PlayerView>(R.id.inlinePlayerView).player!!
    /**
     * Gives the string "null" when no item is loaded, because toString is called on a nullable
     * URI.
     */
    private fun Activity.uri() = player().currentMediaItem?.localConfiguration?.uri.toString()
    private fun Activity.started() = shadowOf(this).nextStartedActivity?.component?.className
    /**
     * Rows exist only after layout, so this waits until the position has a bound view holder.
     */
    private fun RecyclerView.at(i: Int): View {
        waitFor { findViewHolderForAdapterPosition(i) != null }
        return findViewHolderForAdapterPosition(i)!!.itemView
    }
    /**
     * Finds episode e inside the nested episode list of season row s.
     */
    private fun Activity.episode(s: Int, e: Int) = rv(R.id.rvSeasons).at(s).findViewById<RecyclerView>(R.id.rvEpisodes).at(e)
    private fun link(path: String) = server.siteUrl + "files/" + path

    @Test fun detailShowsTheMovie() {
        val a = open(101)
        val comments = a.rv(R.id.rvComments)
        // Each list is fed separately, so all of them are awaited before reading. Six comment
        // texts mean two comments, each showing a name, a date and a body.
        waitFor { texts(a.rvActors).isNotEmpty() && texts(a.rvDetailGenres).size == 2 && texts(comments).size == 6 && texts(a.rvSimilar).size > 1 }
        assertEquals(listOf("Inception", "2010", "148 دقیقه", "8.8"), listOf(R.id.txtTitleDetail, R.id.txtYear, R.id.txtTime, R.id.txtImdb).map { a.tv(it) })
        assertTrue(a.tv(R.id.txtDescription).startsWith("کاب در رویاهای دیگران نفوذ می‌کند تا ایده‌ای بکارد."))
        // This post shows the subtitle badge and the IMDb block but not the dub badge.
        assertEquals(listOf(GONE, VISIBLE, VISIBLE), listOf(R.id.txtBadgeDub, R.id.txtBadgeSub, R.id.layoutImdb).map { a.v(it).visibility })
        // The adapter holds 12 similar items, although only the laid-out rows are read as texts.
        assertEquals(12, a.rvSimilar.adapter!!.itemCount)
        assertEquals(listOf("Squid Game", "The Matrix"), texts(a.rvSimilar).take(2))
        assertEquals(listOf("اکشن", "علمی تخیلی"), texts(a.rvDetailGenres))
        assertEquals(listOf("سارا", "2024-06-26T12:00:00", "پایانش را دوست داشتم.", "مهمان", "2024-06-25T09:00:00", "فیلم فوق‌العاده‌ای بود."), texts(comments))
        assertEquals(listOf("Keanu Reeves"), texts(a.rvActors))
        // Tapping an actor opens an overlay grid of that actor's works inside the same activity.
        // Tapping a work there starts a new DetailActivity with that work's id and title.
        a.rvActors.at(0).performClick()
        assertEquals(VISIBLE, a.v(R.id.overlayContainer).visibility)
        assertEquals("آثار Keanu Reeves", a.tv(R.id.txtOverlayTitle))
        val grid = a.rv(R.id.rvOverlayGrid)
        waitFor { texts(grid) == listOf("Inception", "The Matrix", "Matrix Reloaded", "John Wick") }
        grid.at(1).performClick()
        val next = shadowOf(a).nextStartedActivity
        assertEquals(DetailActivity::class.java.name, next.component?.className)
        assertEquals(102, next.getIntExtra("EXTRA_ID", 0))
        assertEquals("The Matrix", next.getStringExtra("EXTRA_TITLE"))
    }

    @Test fun favouriteToggleReachesTheServer() {
        signIn()
        val a = open(101)
        // Reads the server's favourite ids afresh on each call.
        val favs = { runBlocking { api().getFavorites(auth()) }.map { it.id } }
        assertEquals("افزودن به علاقه‌مندی", a.tv(R.id.txtFavLabel))
        // The label and the local favourite state change at once on tap. The server list is
        // awaited because it updates asynchronously.
        a.click(R.id.btnFavContainer)
        assertEquals("حذف از علاقه‌مندی", a.tv(R.id.txtFavLabel))
        assertTrue(FavoritesManager(a).isFavorite(101))
        waitFor { favs() == listOf(101) }
        a.click(R.id.btnFavContainer)
        assertEquals("افزودن به علاقه‌مندی", a.tv(R.id.txtFavLabel))
        assertFalse(FavoritesManager(a).isFavorite(101))
        waitFor { favs().isEmpty() }
    }

    @Test fun addComment() {
        // Signed out, the add-comment button only shows a login toast.
        open(101).click(R.id.btnAddCommentContainer)
        assertEquals("وارد شوید", ShadowToast.getTextOfLatestToast())
        signIn()
        val a = open(101)
        val comments = a.rv(R.id.rvComments)
        waitFor { comments.adapter?.itemCount == 2 }
        a.click(R.id.btnAddCommentContainer)
        val d = ShadowDialog.getLatestDialog()
        val text = d.findViewById<EditText>(R.id.etCommentContent)
        // A blank comment leaves the dialog open. Idling the main looper makes sure any click
        // handling has run before the check.
        text.setText("   ")
        d.findViewById<View>(R.id.btnSubmitComment).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(d.isShowing)
        text.setText("نظر تازه")
        d.findViewById<View>(R.id.btnSubmitComment).performClick()
        // After a real submit, the dialog closes and the new comment joins the two existing ones,
        // making three.
        waitFor { !d.isShowing && "نظر تازه" in texts(comments) }
        assertEquals(3, comments.adapter!!.itemCount)
    }

    @Test fun playMovie() {
        var a = open(101)
        // The play button's label moves through three states. Signed out, it leads to login.
        // Signed in without VIP, it leads to the plans page. With VIP, it plays inline.
        waitFor { a.tv(R.id.txtPlayText) == "ورود به حساب" }
        a.click(R.id.btnPlay)
        assertEquals(LoginActivity::class.java.name, a.started())
        signIn()
        a = open(101)
        waitFor { a.tv(R.id.txtPlayText) == "خرید اشتراک" }
        a.click(R.id.btnPlay)
        assertEquals(VipWebViewActivity::class.java.name, a.started())
        vip()
        // Local history of 60_000 ms out of 600_000 ms for post 101 makes playback resume at
        // 60_000 ms.
        HistoryManager(context()).addToHistory("101", 60_000, 600_000, 101)
        a = open(101)
        waitFor { a.tv(R.id.txtPlayText) == "پخش فیلم" }
        a.click(R.id.btnPlay)
        assertEquals(VISIBLE, a.v(R.id.inlinePlayerContainer).visibility)
        assertEquals(link("movie-101.mp4"), a.uri())
        assertEquals("Inception", a.tv(R.id.txtInlinePlayerTitle))
        assertEquals(60_000L, a.player().currentPosition)
        val view = a.findViewById<PlayerView>(R.id.inlinePlayerView)
        // Three zoom taps cycle the resize mode through 3, 4 and 0, which are
        // AspectRatioFrameLayout's FILL, ZOOM and FIT.
        assertEquals(listOf(3, 4, 0), (1..3).map { a.click(R.id.btnPlayerZoom); view.resizeMode })
        a.click(R.id.btnPlayerLock)
        // Locking hides both control bars and leaves only the unlock button.
        assertEquals(listOf(GONE, GONE, VISIBLE), listOf(R.id.layoutTopPlayer, R.id.layoutBottomPlayer, R.id.btnUnlockPlayer).map { a.v(it).visibility })
        a.click(R.id.btnUnlockPlayer)
        a.click(R.id.btnPlayerFullscreen)
        assertEquals(GONE, a.v(R.id.mainCoordinator).visibility)
        // The first back press leaves fullscreen and restores the page; the second closes the
        // player.
        a.click(R.id.btnBackInlinePlayer)
        assertEquals(VISIBLE, a.v(R.id.mainCoordinator).visibility)
        a.click(R.id.btnBackInlinePlayer)
        assertEquals(GONE, a.v(R.id.inlinePlayerContainer).visibility)
    }

    @Test fun seriesEpisodesShowProgressAndPlay() {
        signIn()
        // One episode gets server history and another gets local history. The assertions below
        // expect a progress fill on exactly those two episodes.
        runBlocking { api().addToHistory(auth(), 20112, 30_000, 120_000, null) }
        HistoryManager(context()).addToHistory("20121", 10_000, 100_000, 201)
        val a = open(201)
        val seasons = a.rv(R.id.rvSeasons)
        waitFor { texts(seasons).size == 6 }
        // Season headers and episode names come back as one flat list in display order.
        assertEquals(listOf("فصل ۱", "قسمت ۱", "قسمت ۲", "فصل ۲", "قسمت ۱", "قسمت ۲"), texts(seasons))
        val fills = listOf(0 to 0, 0 to 1, 1 to 0, 1 to 1).map { (s, e) -> a.episode(s, e).findViewById<View>(R.id.viewProgressFill).visibility }
        assertEquals(listOf(GONE, VISIBLE, VISIBLE, GONE), fills)
        a.episode(1, 1).performClick()
        assertEquals(VISIBLE, a.v(R.id.inlinePlayerContainer).visibility)
        assertEquals(link("s201-e22.mp4"), a.uri())
        assertEquals("فصل ۲ - قسمت ۲", a.tv(R.id.txtInlinePlayerTitle))
    }

    @Test fun musicPlaysThePlaylistFromTheTappedTrack() {
        var a = open(301)
        // Music tracks fill the rvSeasons list; without VIP, tapping one opens the plans page.
        waitFor { texts(a.rv(R.id.rvSeasons)) == listOf("ترانه یک", "ترانه دو", "ترانه سه") }
        a.rv(R.id.rvSeasons).at(1).performClick()
        assertEquals(VipWebViewActivity::class.java.name, a.started())
        signIn()
        vip()
        a = open(301)
        a.rv(R.id.rvSeasons).at(1).performClick()
        val p = a.player()
        waitFor { a.tv(R.id.txtInlinePlayerTitle) == "ترانه دو" }
        // The player receives the whole playlist of three items and starts at the tapped index, 1.
        assertEquals(listOf(3, 1), listOf(p.mediaItemCount, p.currentMediaItemIndex))
        assertEquals(link("track-2.mp3"), a.uri())
        // Tapping the playlist controls moves on to the next track, 2 to 3.
        a.click(R.id.layoutPlaylistControls)
        waitFor { a.tv(R.id.txtInlinePlayerTitle) == "ترانه سه" }
        assertEquals(link("track-3.mp3"), a.uri())
    }

    @Test fun localMovieProgressBeforeTheServers() {
        signIn()
        // Both movies have server history at 300_000 of 600_000, which is 50 %. Movie 101 also has
        // local history at 120_000, which is 20 %. The expected bar for 101 is 20 %, so local
        // progress is used before the server's.
        runBlocking { for (id in listOf(101, 102)) api().addToHistory(auth(), id, 300_000, 600_000, null) }
        HistoryManager(context()).addToHistory("101", 120_000, 600_000, 101)
        for ((id, percent) in listOf(101 to 20, 102 to 50)) {
            val a = open(id)
            val bar = a.v(R.id.viewMovieProgress)
            val play = a.v(R.id.btnPlay)
            // The bar width is compared with integer math; for example, a 400 px play button
            // expects an 80 px bar at 20 %.
            waitFor { bar.visibility == VISIBLE && play.width > 0 && bar.layoutParams.width == play.width * percent / 100 }
        }
    }

    /**
     * Back closes layers innermost first. A locked player stays locked, then fullscreen exits,
     * then the player closes, then the actor overlay closes. Only after that does the activity
     * finish.
     */
    @Test fun backOrder() {
        val a = open(201)
        val back = a.onBackPressedDispatcher
        a.rvActors.at(0).performClick()
        a.episode(0, 0).performClick()
        a.click(R.id.btnPlayerLock)
        // While the player is locked, back changes nothing visible.
        back.onBackPressed()
        assertEquals(listOf(VISIBLE, VISIBLE), listOf(R.id.inlinePlayerContainer, R.id.btnUnlockPlayer).map { a.v(it).visibility })
        a.click(R.id.btnUnlockPlayer)
        a.click(R.id.btnPlayerFullscreen)
        back.onBackPressed()
        assertEquals(listOf(VISIBLE, VISIBLE), listOf(R.id.mainCoordinator, R.id.inlinePlayerContainer).map { a.v(it).visibility })
        back.onBackPressed()
        assertEquals(listOf(GONE, VISIBLE), listOf(R.id.inlinePlayerContainer, R.id.overlayContainer).map { a.v(it).visibility })
        back.onBackPressed()
        assertEquals(GONE, a.v(R.id.overlayContainer).visibility)
        assertFalse(a.isFinishing)
        back.onBackPressed()
        assertTrue(a.isFinishing)
    }
}
