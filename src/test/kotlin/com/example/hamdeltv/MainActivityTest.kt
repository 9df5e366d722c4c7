/*
 * Tests MainActivity under Robolectric against a server started fresh before each test. It covers
 * home rows and their "more" tiles, the section menus, archive paging, genres, profile, history,
 * favourites, the notification badge, the update dialog, back handling and the VIP header. Helpers
 * read only attached RecyclerView children, in adapter order. They settle layout by idling the
 * main looper and drawing the window. Assertions compare whole lists of texts, so titles and order
 * are checked together.
 */
package com.example.hamdeltv

import android.app.DownloadManager
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Environment
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.RecyclerView
import java.io.File
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.StubServer

/**
 * The tall 411 by 1200 dp screen lets all four home rows lay out at once so that rows() can read
 * them.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1200dp")
class MainActivityTest {
    private lateinit var server: StubServer

    @Before fun setUp() { server = Backend.start() }

    private fun launch(intent: Intent? = null) = Robolectric.buildActivity(MainActivity::class.java, intent).setup()

    private fun <T> await(expected: T, actual: () -> T) {
        // runCatching swallows a waitFor timeout, so the assertEquals below reports the expected
        // and actual values instead.
        runCatching { waitFor { actual() == expected } }
        assertEquals(expected, actual())
    }

    /** Awaits expected, then checks that nothing arriving late changes it. */
    private fun <T> awaitStill(expected: T, actual: () -> T) {
        await(expected, actual)
        // The half-second sleep plus an idle give late responses time to arrive before the value
        // is read again.
        Thread.sleep(500)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(expected, actual())
    }

    /**
     * Children being removed have a negative adapter position and are dropped. The rest are sorted
     * because child order need not match adapter order.
     */
    private fun RecyclerView.items() = (0 until childCount).map(::getChildAt)
        .filter { getChildAdapterPosition(it) >= 0 }.sortedBy(::getChildAdapterPosition)

    private fun RecyclerView.titles() = items().flatMap(::texts)

    private fun RecyclerView.tap(t: String) = items().first { t in texts(it) }.performClick()

    private fun MainActivity.grid() = findViewById<RecyclerView>(R.id.rvArchiveGrid)

    private fun MainActivity.home() = findViewById<RecyclerView>(R.id.rvHomeVertical)

    private fun MainActivity.rows() = home().items().map {
        texts(it.findViewById(R.id.txtRowTitle)) + it.findViewById<RecyclerView>(R.id.rvRowList).titles().take(3)
    }

    /** This screen's newest dialog (a screen left from an earlier test may still show its own). */
    private fun MainActivity.dialog() =
        ShadowDialog.getShownDialogs().lastOrNull { (it.context as ContextWrapper).baseContext === this }

    private fun MainActivity.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Drains all queued started intents and returns the class of the first, so leftovers never
     * leak into a later check.
     */
    private fun MainActivity.started() =
        generateSequence { shadowOf(this).nextStartedActivity }.toList().firstOrNull()?.component?.className

    /**
     * Two rounds of advancing the looper two seconds and drawing the window into a 1x1 bitmap let
     * pending layout and scrolling finish.
     */
    private fun MainActivity.settle() = repeat(2) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        window.decorView.draw(Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)))
    }

    /** Scrolls a home row to its end and taps its "more" tile. */
    private fun MainActivity.more(row: Int) {
        val list = home().items()[row].findViewById<RecyclerView>(R.id.rvRowList)
        // Scrolls to the last item and settles on each try, until the "more" tile is laid out.
        waitFor { list.scrollToPosition(list.adapter!!.itemCount - 1); settle(); "مشاهده همه" in list.titles() }
        list.tap("مشاهده همه")
    }

    private fun MainActivity.archive() = listOf(text(R.id.txtArchiveTitle)) + grid().titles().take(2)

    @Test fun homeRowsMoreAndMenuRows() {
        signIn()
        HistoryManager(context()).run { addToHistory("101", 1, 2, 101); addToHistory("113", 1, 2, 113) }
        val a = launch().get()
        val more = "مشاهده همه"
        // Each row reads as its title followed by its first three items. The third and fourth rows
        // end in the "more" tile.
        await(listOf(
            listOf("آخرین به‌روزرسانی‌ها", "Squid Game", "شهرزاد", "آلبوم پاپ نمونه"),
            listOf("فیلم & سریال برگزیده", "Inception", "The Matrix", "Interstellar"),
            listOf("سریال‌های محبوب", "Squid Game", "شهرزاد", more),
            listOf("پربازدیدترین‌ها", "Inception", "Parasite", more))) { a.rows() }
        a.home().items()[2].findViewById<RecyclerView>(R.id.rvRowList).tap(more)
        await(listOf(true, "سریال‌های محبوب", "Squid Game", "شهرزاد")) {
            listOf(a.shown(R.id.layoutArchive), a.text(R.id.txtArchiveTitle)) + a.grid().titles()
        }
        a.click(R.id.btnMenuMusic_Mobile)
        await(listOf(listOf("موسیقی پاپ", "آلبوم پاپ نمونه"))) { a.rows().map { it.take(2) } }
        a.click(R.id.btnMenuNations_Mobile)
        await(listOf(listOf("ایرانی", "شهرزاد"), listOf("کره‌ای", "Squid Game"))) { a.rows().map { it.take(2) } }
        // Each row's "more" follows the row bound to a reused row view.
        a.more(1)
        await(listOf("کره‌ای", "Squid Game", "Parasite")) { a.archive() }
        a.click(R.id.btnMenuHome_Mobile)
        // Waits until all four home rows have items again before tapping a "more" tile.
        await(4) { a.rows().count { it.size > 1 } }
        a.more(1)
        await(listOf("فیلم & سریال برگزیده", "Inception", "The Matrix")) { a.archive() }
        a.click(R.id.btnMenuHome_Mobile)
        await(4) { a.rows().count { it.size > 1 } }
        a.more(3)
        await(listOf("پربازدیدترین‌ها", "Memories of Murder", "Squid Game")) { a.archive() }
        // This archive loads no further page: after scrolling to the end, it stays at 20 items
        // through a two-second wait.
        a.grid().scrollBy(0, 100_000)
        runCatching { waitFor(2_000) { a.grid().adapter!!.itemCount > 20 } }
        assertEquals(20, a.grid().adapter!!.itemCount)
    }

    @Test fun moviesPageOnScrollAndSeries() {
        val a = launch().get()
        val g = a.grid()
        // Series opened while the movies' first page is still loading shows the series alone.
        a.click(R.id.btnMenuMovies_Mobile)
        a.click(R.id.btnMenuSeries_Mobile)
        await(listOf("سریال", "Squid Game", "شهرزاد")) { listOf(a.text(R.id.txtArchiveTitle)) + g.titles() }
        a.click(R.id.btnMenuMovies_Mobile)
        // The first movies page holds 20 items.
        await(listOf(20, "فیلم سینمایی", "Inception", "The Matrix")) {
            listOf(g.adapter!!.itemCount, a.text(R.id.txtArchiveTitle)) + g.titles().take(2)
        }
        // A later page that fails is asked again on the next scroll.
        offline()
        g.scrollBy(0, 100_000)
        Backend.start()
        // Nudging the scroll back and forth triggers the end-of-list check again, and the next
        // page brings the count to 24.
        await(24) { g.scrollBy(0, -1); g.scrollBy(0, 1); g.adapter!!.itemCount }
    }

    @Test fun genresGridOpensArchiveOrEmptyText() {
        val a = launch().get()
        a.click(R.id.btnMenuGenres_Mobile)
        val g = a.findViewById<RecyclerView>(R.id.rvGenresGrid)
        await(listOf("فیلم & سریال برگزیده", "سریال‌های محبوب", "ایرانی", "کره‌ای", "موسیقی", "موسیقی پاپ",
            "اطلاعیه‌ها", "انیمیشن", "مستند")) { g.titles() }
        g.tap("فیلم & سریال برگزیده")
        await(listOf(false, true, "فیلم & سریال برگزیده", "Inception", "The Matrix")) {
            listOf(a.shown(R.id.layoutGenres), a.shown(R.id.layoutArchive)) + a.archive()
        }
        a.click(R.id.btnMenuGenres_Mobile)
        // A genre with no posts shows the empty text and an empty grid.
        g.tap("موسیقی")
        await(true) { a.shown(R.id.txtArchiveEmpty) }
        assertEquals(0, a.grid().adapter!!.itemCount)
    }

    @Test fun profileSignedInAndOut() {
        var a = launch().get()
        a.click(R.id.btnMenuProfile_Mobile)
        // Signed out, the profile menu opens login.
        assertEquals(LoginActivity::class.java.name, a.started())
        signIn()
        a = launch().get()
        a.click(R.id.btnMenuProfile_Mobile)
        // The profile section shows the name, the email, the subscription state and the active
        // device count.
        await(listOf(true, "کاربر نمونه", "demo@example.com", "فاقد اشتراک فعال", "دستگاه‌های فعال: 1")) {
            listOf(a.shown(R.id.layoutProfile)) + listOf(R.id.txtProfileNameVal, R.id.txtProfileEmailVal,
                R.id.txtProfileSubStatusVal, R.id.txtDeviceCountMain).map { a.text(it) }
        }
        a.click(R.id.btnManageDevicesMain)
        assertEquals(DeviceManagementActivity::class.java.name, a.started())
        a.click(R.id.btnBuySubscription)
        assertEquals(VipWebViewActivity::class.java.name, a.started())
        // Logout clears the stored session and the API client's token, then starts MainActivity
        // again and finishes this instance.
        a.click(R.id.btnLogoutProfile)
        assertFalse(SessionManager(a).isLoggedIn())
        assertNull(ApiClient.userToken)
        assertEquals(MainActivity::class.java.name, a.started())
        assertTrue(a.isFinishing)
    }

    @Test fun historyNewestFirst() {
        signIn()
        // Post 101 is added first and 113 second, so newest-first lists Parasite before Inception.
        HistoryManager(context()).run { addToHistory("101", 60_000, 120_000, 101); addToHistory("113", 1, 2, 113) }
        val a = launch().get()
        val history = listOf("تاریخچه تماشا", "Parasite", "Inception")
        val shown = { listOf(a.text(R.id.txtArchiveTitle)) + a.grid().titles() }
        a.click(R.id.btnMenuHistory_Mobile)
        await(history, shown)
        // A list still loading when another one opens adds nothing to it, either way round.
        a.click(R.id.btnMenuHistory_Mobile)
        a.click(R.id.btnMenuMovies_Mobile)
        awaitStill(20) { a.grid().adapter!!.itemCount }
        a.click(R.id.btnMenuMovies_Mobile)
        a.click(R.id.btnMenuHistory_Mobile)
        awaitStill(history, shown)
    }

    @Test fun favouritesFromServer() {
        signIn()
        // The favourite is added on the server only, so the list shown must come from the server.
        runBlocking { ApiClient.getService(context()).addFavorite("Bearer " + SessionManager(context()).getToken(), 113) }
        val a = launch().get()
        a.click(R.id.btnMenuFav_Mobile)
        await(listOf("علاقه‌مندی‌ها", "Parasite")) { listOf(a.text(R.id.txtArchiveTitle)) + a.grid().titles() }
    }

    @Test fun notificationBadgeUntilBell() {
        signIn()
        val a = launch().get()
        // The badge appears asynchronously after launch, hence the await.
        await(listOf(true, "!")) { listOf(a.shown(R.id.txtBadge), a.text(R.id.txtBadge)) }
        a.click(R.id.btnNotification)
        assertEquals(NotificationActivity::class.java.name, a.started())
        // Opening notifications hides the badge, and a fresh MainActivity keeps it hidden, so the
        // seen state outlasts this instance.
        assertFalse(a.shown(R.id.txtBadge))
        val again = launch().get()
        awaitStill(false) { again.shown(R.id.txtBadge) }
    }

    @Test fun updateDialogDownloadsAndInstalls() {
        val c = launch()
        val a = c.get()
        // The dialog appears without any tap, and its cancel button shows, unlike in the forced
        // case below.
        waitFor { a.dialog()?.isShowing == true }
        val d = a.dialog()!!
        fun shown(id: Int) = d.findViewById<View>(id).visibility == View.VISIBLE
        assertEquals("نسخه جدید با رفع اشکالات منتشر شد.", d.findViewById<TextView>(R.id.txtUpdateMessage).text.toString())
        assertTrue(shown(R.id.btnCancelUpdate))
        d.findViewById<View>(R.id.btnDownloadUpdate).performClick()
        val dm = shadowOf(a.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager)
        // The download goes to the system DownloadManager with the server's APK link. While it
        // runs, the progress views show and cancel hides.
        assertEquals(server.siteUrl + "files/app-update.apk", shadowOf(dm.getRequest(0)).uri.toString())
        assertEquals(listOf(true, true, false), listOf(R.id.progressDownload, R.id.txtDownloadProgress, R.id.btnCancelUpdate).map(::shown))
        // A download that fails, or is removed, gives the button back for another try.
        val download = d.findViewById<Button>(R.id.btnDownloadUpdate)
        // Failing the first request, id 0, re-enables the button with retry text and restores the
        // cancel button.
        shadowOf(dm.getRequest(0)).setStatus(DownloadManager.STATUS_FAILED)
        waitFor { download.isEnabled }
        assertEquals(listOf("تلاش مجدد", false, false, true), listOf(download.text.toString()) +
            listOf(R.id.progressDownload, R.id.txtDownloadProgress, R.id.btnCancelUpdate).map(::shown))
        // Retrying enqueues request id 1, and removing it also gives the button back.
        download.performClick()
        (a.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager).remove(1)
        waitFor { download.isEnabled }
        download.performClick()
        // Writes the APK where the install step reads it, then broadcasts completion for the third
        // request, id 2. The app starts a view intent on a content URI under its provider and
        // closes the dialog.
        File(a.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "update.apk").writeText("apk")
        a.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 2L))
        shadowOf(Looper.getMainLooper()).idle()
        val install = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("content://com.example.hamdeltv.provider/downloads/update.apk", install.data.toString())
        assertFalse(d.isShowing)
        c.destroy()
        // Extras alone can raise the dialog; a forced update shows the given message and hides the
        // cancel button.
        val forced = launch(Intent(context(), MainActivity::class.java).putExtra("UPDATE_AVAILABLE", true)
            .putExtra("UPDATE_FORCE", true).putExtra("UPDATE_URL", "u").putExtra("UPDATE_MSG", "m")).get().dialog()!!
        assertEquals(listOf("m", View.GONE), listOf(forced.findViewById<TextView>(R.id.txtUpdateMessage).text.toString(),
            forced.findViewById<View>(R.id.btnCancelUpdate).visibility))
    }

    /**
     * Back closes the drawer first, then leaves a section for home, then shows a toast asking for
     * a second press. Only the press after that finishes the activity.
     */
    @Test fun backClosesDrawerThenSectionThenExitsOnSecondPress() {
        val a = launch().get()
        val drawer = a.findViewById<DrawerLayout>(R.id.drawerLayout)
        val back = { a.onBackPressedDispatcher.onBackPressed() }
        a.click(R.id.btnMenuToggle)
        a.settle()
        assertTrue(drawer.isDrawerOpen(Gravity.START))
        back()
        a.settle()
        assertFalse(drawer.isDrawerOpen(Gravity.START))
        a.click(R.id.btnMenuMovies_Mobile)
        back()
        assertEquals(listOf(true, false), listOf(a.shown(R.id.rvHomeVertical), a.shown(R.id.layoutArchive)))
        back()
        assertEquals("برای خروج دوباره کلیک کنید", ShadowToast.getTextOfLatestToast())
        assertFalse(a.isFinishing)
        back()
        assertTrue(a.isFinishing)
    }

    @Test fun vipDaysInHeader() {
        signIn()
        // With 30 VIP days on the server, the header shows them once the status is read.
        server.setVip("demo", 30)
        val a = launch().get()
        await("اشتراک فعال: 30 روز") { a.text(R.id.txtSubStatus) }
    }

    @Test fun failedFirstPageShowsEmptyText() {
        val a = launch().get()
        // With the server offline, the first movies page fails. The screen shows the empty text
        // and hides the spinner instead of loading forever.
        offline()
        a.click(R.id.btnMenuMovies_Mobile)
        await(listOf(true, false)) { listOf(a.shown(R.id.txtArchiveEmpty), a.shown(R.id.progressArchive)) }
    }
}
