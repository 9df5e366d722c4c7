/*
 * Starts whole screens under Robolectric against the reset stub backend, passing input through
 * intent extras and reading results back from views. Network answers come on other threads, so
 * checks poll with waitFor, which idles the main looper between tries. Most checks compare the
 * visible text that texts() gathers in layout order. offline() points the app at a closed port to
 * make requests fail, and Backend.start() points it back.
 */
package com.example.hamdeltv

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    @Before fun setUp() { Backend.start() }

    private fun <T : Activity> start(c: Class<T>, vararg extras: Pair<String, Any>): T {
        val i = Intent(context(), c)
        // Only Int and String extras are handled; any other value fails the String cast with a
        // ClassCastException.
        extras.forEach { (k, v) -> if (v is Int) i.putExtra(k, v) else i.putExtra(k, v as String) }
        return Robolectric.buildActivity(c, i).setup().get()
    }

    private fun Activity.rv(id: Int) = findViewById<RecyclerView>(id)

    @Test fun searchShowsResultsIgnoresBlankAndSaysNoResult() {
        val a = start(SearchActivity::class.java)
        val rv = a.rv(R.id.rvSearch)
        val empty = a.findViewById<TextView>(R.id.txtSearchEmpty)
        val matrix = listOf("The Matrix", "Matrix Reloaded")
        a.type(R.id.etSearch, "matrix"); a.click(R.id.btnSearchAction)
        waitFor { texts(rv) == matrix }
        // A blank query must not search: no spinner shows, the previous results stay and the empty
        // message stays hidden.
        a.type(R.id.etSearch, "   "); a.click(R.id.btnSearchAction)
        assertEquals(View.GONE, a.findViewById<View>(R.id.progressSearch).visibility)
        assertEquals(matrix, texts(rv))
        assertEquals(View.GONE, empty.visibility)
        // A search that answers after a newer one started adds nothing to the newer list.
        a.type(R.id.etSearch, "matrix"); a.click(R.id.btnSearchAction)
        a.type(R.id.etSearch, "inception"); a.click(R.id.btnSearchAction)
        waitFor { a.findViewById<View>(R.id.progressSearch).visibility == View.GONE }
        // After the spinner hides, a short real wait and one more idle give a late answer to the
        // first search time to land before the check.
        Thread.sleep(300); shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("Inception"), texts(rv))
        // A query with no match shows the empty message and clears the list.
        a.type(R.id.etSearch, "zzz"); a.click(R.id.btnSearchAction)
        waitFor { empty.visibility == View.VISIBLE }
        assertEquals("نتیجه‌ای یافت نشد", empty.text.toString())
        assertEquals(emptyList<String>(), texts(rv))
    }

    @Test fun archiveByCategoryGenreActorAndPagedType() {
        fun grid(vararg e: Pair<String, Any>) = start(ArchiveActivity::class.java, *e).rv(R.id.rvArchive)
        val cat = start(ArchiveActivity::class.java, "EXTRA_TYPE" to "CAT", "EXTRA_ID" to 5617, "EXTRA_TITLE" to "ایرانی")
        assertEquals("ایرانی", cat.findViewById<TextView>(R.id.txtArchiveTitle).text.toString())
        // Category 5617 holds 8 posts, the same count the CAT row gets in PublicCallsTest.
        waitFor { cat.rv(R.id.rvArchive).adapter!!.itemCount == 8 }
        assertEquals(listOf("شهرزاد", "جدایی نادر از سیمین"), texts(cat.rv(R.id.rvArchive)).take(2))
        val genre = grid("EXTRA_GENRE_ID" to 32)
        waitFor { genre.adapter!!.itemCount == 6 }
        assertEquals(listOf("Tom & Jerry", "مارمولک"), texts(genre).take(2))
        val actor = grid("EXTRA_TYPE" to "ACTOR", "EXTRA_ID" to 902)
        waitFor { texts(actor) == listOf("Squid Game", "Parasite", "The Host", "Memories of Murder") }
        val movies = grid("EXTRA_TYPE" to "POST_TYPE", "EXTRA_ID" to 14)
        // The first page of post type 14 shows 20 of its 24 posts.
        waitFor { movies.adapter!!.itemCount == 20 }
        // A later page that fails is asked again on the next scroll.
        offline()
        // The scroll to the end asks for page 2 while offline, so that request fails.
        movies.scrollBy(0, 100_000)
        Backend.start()
        // Backend.start() has restored the base URL, and scrolling back and forth triggers the
        // retry until all 24 posts show.
        waitFor { movies.scrollBy(0, -1); movies.scrollBy(0, 1); movies.adapter!!.itemCount == 24 }
        offline()
        grid("EXTRA_TYPE" to "CAT", "EXTRA_ID" to 5617)
        waitFor { ShadowToast.getTextOfLatestToast() == "خطا در دریافت اطلاعات" }
    }

    @Test fun genresGridOpensGenreArchive() {
        val a = start(GenresActivity::class.java)
        val rv = a.rv(R.id.rvGenres)
        waitFor { texts(rv) == listOf("اکشن", "درام", "کمدی", "علمی تخیلی") }
        // Three columns; child 2 is the third genre, whose id is 32.
        assertEquals(3, (rv.layoutManager as GridLayoutManager).spanCount)
        rv.getChildAt(2).performClick()
        val next = shadowOf(a).nextStartedActivity
        assertEquals(ArchiveActivity::class.java.name, next.component!!.className)
        assertEquals(32, next.getIntExtra("EXTRA_GENRE_ID", -1))
        assertEquals("کمدی", next.getStringExtra("EXTRA_TITLE"))
    }

    @Test fun historyAsksToSignInThenShowsServerHistoryWithLocalProgress() {
        val guest = start(HistoryActivity::class.java).findViewById<TextView>(R.id.txtHistoryEmpty)
        assertEquals("لطفاً وارد حساب کاربری شوید", texts(guest).single())
        signIn()
        val auth = "Bearer ${ApiClient.userToken}"
        runBlocking {
            // Server history holds 101 at 60000/120000 and then 103 at 0/0, and the local record
            // puts 103 at 30000/120000. The test expects 103's title first as the later entry. Its
            // bar shows 25 (30000 of 120000, from the local record), and 101's bar shows 50 (60000
            // of 120000).
            ApiClient.getService(context()).addToHistory(auth, 101, 60_000, 120_000, null)
            ApiClient.getService(context()).addToHistory(auth, 103, 0, 0, null)
        }
        HistoryManager(context()).addToHistory("103", 30_000, 120_000, 103)
        val rv = start(HistoryActivity::class.java).rv(R.id.rvHistory)
        waitFor { texts(rv) == listOf("Interstellar", "Inception") }
        val bars = (0..1).map { rv.getChildAt(it).findViewById<ProgressBar>(R.id.progressItem) }
        assertEquals(listOf(View.VISIBLE, View.VISIBLE), bars.map { it.visibility })
        assertEquals(listOf(25, 50), bars.map { it.progress })
    }

    @Test fun notificationsNewestFirstAndErrorText() {
        val rv = start(NotificationActivity::class.java).rv(R.id.rvNotifications)
        // The two notifications are expected newest first.
        waitFor { rv.childCount == 2 }
        assertEquals(listOf("فصل دوم شهرزاد", "به‌روزرسانی جدید"),
            (0..1).map { rv.getChildAt(it).findViewById<TextView>(R.id.txtNotifTitle).text.toString() })
        // Offline, the screen shows its error text in the empty view instead of a list.
        offline()
        val empty = start(NotificationActivity::class.java).findViewById<TextView>(R.id.txtNotifEmpty)
        waitFor { texts(empty) == listOf("خطا در دریافت اعلان‌ها") }
    }

    @Test fun playerActivityFinishesAtOnce() {
        // Started with no extras, PlayerActivity is already finishing once setup returns.
        assertTrue(start(PlayerActivity::class.java).isFinishing)
    }
}
