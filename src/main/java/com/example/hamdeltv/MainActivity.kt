/*
 * Drives the app's single main screen: a right-to-left drawer menu switches one content area
 * between a home list of category rows, a paged two-column archive grid, a genre grid and a
 * profile panel. Each of these is filled by coroutines on lifecycleScope that fetch through
 * ApiClient on Dispatchers.IO and update views back on the main thread. Shared archive state
 * (type, id, page, isLoading, isLastPage, archiveJob) ties openArchive, the grid's scroll listener
 * and loadArchiveData together, and history and favorites reuse the same grid and job. Login state
 * from SessionManager gates profile, history and favorites, and it sets ApiClient.userToken for
 * the VIP and profile calls. An update flow runs from the launching intent or a background check
 * to a dialog, then to a DownloadManager download polled for progress, and ends with a broadcast
 * receiver that starts installation once that download id completes.
 */
package com.example.hamdeltv

import android.app.Dialog
import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.text.Html
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.core.text.HtmlCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : AppCompatActivity() {

    private lateinit var drawerLayout: DrawerLayout
    private lateinit var navView: LinearLayout
    private lateinit var btnMenuToggle: ImageButton
    private lateinit var txtSubStatus: TextView
    private lateinit var containerContent: FrameLayout
    
    private lateinit var btnNotification: ImageButton
    private lateinit var btnHeaderSearch: ImageButton
    private lateinit var txtBadge: TextView

    private lateinit var rvHomeVertical: RecyclerView

    private lateinit var layoutArchive: FrameLayout
    private lateinit var txtArchiveTitle: TextView
    private lateinit var rvArchiveGrid: RecyclerView
    private lateinit var progressArchive: ProgressBar
    private lateinit var txtArchiveEmpty: TextView

    private lateinit var layoutGenres: FrameLayout
    private lateinit var rvGenresGrid: RecyclerView
    private lateinit var progressGenres: ProgressBar

    private lateinit var layoutProfile: View
    private lateinit var txtProfileNameVal: TextView
    private lateinit var txtProfileEmailVal: TextView
    private lateinit var txtProfileSubStatusVal: TextView
    private lateinit var txtDeviceCountMain: TextView
    private lateinit var btnLogoutProfile: Button
    
    // --- دکمه‌های داخل پروفایل ---
    private lateinit var btnManageDevicesMain: Button
    private lateinit var btnSupportMain: Button
    private lateinit var btnBuySubscription: Button

    /**
     * Root category ids passed to setupCategoryRows for home, nations and music. parentCategoryId
     * and nationsCategoryId are also dropped from the genre list, and only parentCategoryId adds
     * the extra RECENT and most-viewed rows.
     */
    private val parentCategoryId = 4997
    private val nationsCategoryId = 5616
    private val musicParentCategoryId = 5876 
    val notificationCategoryId = 5956 

    private lateinit var homeRowAdapter: HomeRowAdapter
    private lateinit var archiveAdapter: MovieAdapter
    

    private val homeRowList = ArrayList<HomeRowModel>()
    private val archiveList = ArrayList<MovieModel>()

    /**
     * State of whatever the archive grid currently shows. openArchive resets it, the scroll
     * listener reads it to ask for the next page, and loadArchiveData updates it. It starts as -1
     * and an empty type before anything is opened.
     */
    private var currentArchiveId = -1
    private var currentArchiveType = ""
    private var currentPage = 1
    /**
     * Allows only one page request at a time. loadArchiveData sets it before launching and clears
     * it in its finally block, and openArchive clears it after cancelling archiveJob.
     */
    private var isLoading = false
    private var isLastPage = false
    /**
     * Coroutine currently filling the grid. openArchive, openHistory and openFavorites cancel it
     * before clearing archiveList, so a late result from the previous list cannot be appended to
     * the new one.
     */
    private var archiveJob: Job? = null
    
    /**
     * Time of the last back press that showed the exit toast; a second press within 2000 ms
     * finishes the activity.
     */
    private var lastBackPressTime: Long = 0
    private var selectedMenuId = R.id.btnMenuHome_Mobile
   

    /**
     * The update dialog and its views are kept in fields because startDownloadWithProgress,
     * monitorDownloadProgress and the download receiver reach them after showUpdateDialog returns.
     * The isShowing check on updateDialog keeps a second dialog from opening.
     */
    private var updateDialog: Dialog? = null
    var progressBar: ProgressBar? = null
    /**
     * DownloadManager id of the update download. It is -1 until startDownloadWithProgress enqueues
     * one, and the receiver installs only when a completion broadcast carries this id.
     */
    private var downloadId: Long = -1
    var txtProgress: TextView? = null
    private var btnDownload: Button? = null
    private var btnCancel: Button? = null

    /**
     * Id of the first entry returned by the notification list. It stays 0 until
     * checkNewNotifications succeeds, and the notification button stores it as the last seen id.
     */
    private var latestNotifIdFound: Int = 0

    /**
     * Order matters here. initViews must run first because every later step touches lateinit
     * views, and the receiver is registered before the update check so a download started from its
     * dialog already has a listener. The token is copied from the session before checkVipStatus,
     * which returns at once when ApiClient.userToken is null.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.decorView.layoutDirection = View.LAYOUT_DIRECTION_RTL
        setContentView(R.layout.activity_main)

        initViews()
        
        // --- ثبت رسیور دانلود ---
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(onDownloadComplete, IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE), RECEIVER_EXPORTED)
        } else {
            registerReceiver(onDownloadComplete, IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE))
        }

        checkUpdateFromIntent()

        setupMenu()
        setupHeaderButtons()

        // Back steps down in three levels. An open drawer closes first. Otherwise the archive,
        // genre or profile section returns to home, and on home two presses within 2000 ms exit.
        // Music and nations reuse rvHomeVertical, so back from them behaves as it does on home.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (drawerLayout.isDrawerOpen(Gravity.START)) {
                    drawerLayout.closeDrawer(Gravity.START)
                    return
                }
                if (layoutArchive.visibility == View.VISIBLE || layoutGenres.visibility == View.VISIBLE || layoutProfile.visibility == View.VISIBLE) {
                    performMenuClick(R.id.btnMenuHome_Mobile)
                } else {
                    if (System.currentTimeMillis() - lastBackPressTime < 2000) {
                        finish()
                    } else {
                        lastBackPressTime = System.currentTimeMillis()
                        Toast.makeText(this@MainActivity, "برای خروج دوباره کلیک کنید", Toast.LENGTH_SHORT).show()
                    }
                }
            }
        })

        val session = SessionManager(this)
        if (session.isLoggedIn()) {
            ApiClient.userToken = session.getToken()
            checkVipStatus()
            checkNewNotifications()
        }

        // Home is always loaded first. With OPEN_PROFILE the profile is then opened over it, and
        // for a logged-out user that call starts LoginActivity instead.
        performMenuClick(R.id.btnMenuHome_Mobile)
        
        if (intent.getBooleanExtra("OPEN_PROFILE", false)) {
            performMenuClick(R.id.btnMenuProfile_Mobile)
        }
    }

    /**
     * Unregisters the download receiver; the catch swallows the exception thrown when it is not
     * registered.
     */
    override fun onDestroy() {
        super.onDestroy()
        try { unregisterReceiver(onDownloadComplete) } catch (e: Exception) {}
    }

    /**
     * Binds every view field and wires their listeners. It must run before any other method that
     * reads the lateinit fields.
     */
    private fun initViews() {
        drawerLayout = findViewById(R.id.drawerLayout)
        navView = findViewById(R.id.navView)
        btnMenuToggle = findViewById(R.id.btnMenuToggle)
        btnMenuToggle.setOnClickListener { drawerLayout.openDrawer(Gravity.START) }
        txtSubStatus = findViewById(R.id.txtSubStatus)
        containerContent = findViewById(R.id.containerContent)

        btnNotification = findViewById(R.id.btnNotification)
        btnHeaderSearch = findViewById(R.id.btnHeaderSearch)
        txtBadge = findViewById(R.id.txtBadge)

        rvHomeVertical = findViewById(R.id.rvHomeVertical)
        rvHomeVertical.layoutManager = LinearLayoutManager(this)
        rvHomeVertical.setHasFixedSize(true)

        // آرشیو عمومی
        layoutArchive = findViewById(R.id.layoutArchive)
        txtArchiveTitle = findViewById(R.id.txtArchiveTitle)
        rvArchiveGrid = findViewById(R.id.rvArchiveGrid)
        progressArchive = findViewById(R.id.progressArchive)
        txtArchiveEmpty = findViewById(R.id.txtArchiveEmpty)
        
        // The same two-column manager is captured by the scroll listener below to measure how
        // close the user is to the end of the list.
        val gridLayoutManager = GridLayoutManager(this, 2)
        rvArchiveGrid.layoutManager = gridLayoutManager
        
        // The adapter is given archiveList itself, so every loader changes that list in place and
        // then notifies the adapter.
        archiveAdapter = MovieAdapter(archiveList, isArchiveMode = true)
        rvArchiveGrid.adapter = archiveAdapter

        rvArchiveGrid.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // Asks for the next page once the last visible item is within four of the end.
                // Example: with 40 items, first visible 26 and 10 children on screen, 36 >= 36, so
                // currentPage goes from 2 to 3 and that page is loaded. The >= 0 check skips the
                // call while nothing is laid out, and isLoading stops repeat calls while a page is
                // in flight.
                if (!isLoading && !isLastPage) {
                    val visibleItemCount = gridLayoutManager.childCount
                    val totalItemCount = gridLayoutManager.itemCount
                    val firstVisibleItemPosition = gridLayoutManager.findFirstVisibleItemPosition()
                    if (visibleItemCount + firstVisibleItemPosition >= totalItemCount - 4 && firstVisibleItemPosition >= 0) {
                        currentPage++
                        loadArchiveData(currentArchiveType, currentArchiveId, currentPage)
                    }
                }
            }
        })

        layoutGenres = findViewById(R.id.layoutGenres)
        rvGenresGrid = findViewById(R.id.rvGenresGrid)
        progressGenres = findViewById(R.id.progressGenres)
        rvGenresGrid.layoutManager = GridLayoutManager(this, 2)

        layoutProfile = findViewById(R.id.layoutProfile)
        txtProfileNameVal = findViewById(R.id.txtProfileNameVal)
        txtProfileEmailVal = findViewById(R.id.txtProfileEmailVal)
        txtProfileSubStatusVal = findViewById(R.id.txtProfileSubStatusVal)
        txtDeviceCountMain = findViewById(R.id.txtDeviceCountMain)
        btnLogoutProfile = findViewById(R.id.btnLogoutProfile)
        
        // --- اتصال دکمه‌های پروفایل ---
        btnManageDevicesMain = findViewById(R.id.btnManageDevicesMain)
        btnSupportMain = findViewById(R.id.btnSupportMain)
        btnBuySubscription = findViewById(R.id.btnBuySubscription)

        // Clears the session and the shared token, then starts a fresh MainActivity and finishes
        // this one, so every section is rebuilt as a guest.
        btnLogoutProfile.setOnClickListener {
            SessionManager(this).logout()
            ApiClient.userToken = null
            startActivity(Intent(this, MainActivity::class.java))
            finish()
        }
        
        btnManageDevicesMain.setOnClickListener {
            startActivity(Intent(this, DeviceManagementActivity::class.java))
        }
        
        btnSupportMain.setOnClickListener {
            showSupportDialog()
        }

        btnBuySubscription.setOnClickListener {
            openVipPurchase()
        }
    }

    private fun setupHeaderButtons() {
        btnHeaderSearch.setOnClickListener {
            startActivity(Intent(this, SearchActivity::class.java))
        }

        // Marks everything up to latestNotifIdFound as seen before opening the list. If
        // checkNewNotifications has not finished yet, 0 is stored.
        btnNotification.setOnClickListener {
            txtBadge.visibility = View.GONE
            val prefs = getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
            prefs.edit().putInt("last_seen_notif_id", latestNotifIdFound).apply()
            startActivity(Intent(this, NotificationActivity::class.java))
        }

        txtSubStatus.setOnClickListener {
            openVipPurchase()
        }
    }

    private fun openVipPurchase() {
        val intent = Intent(this, VipWebViewActivity::class.java)
        startActivity(intent)
    }

    /**
     * Each drawer entry routes through performMenuClick with its own view id. Ids whose view is
     * absent from the layout are skipped by the safe call.
     */
    private fun setupMenu() {
        val menuIds = listOf(
            R.id.btnMenuHome_Mobile, R.id.btnMenuMovies_Mobile, R.id.btnMenuSeries_Mobile,
            R.id.btnMenuMusic_Mobile, R.id.btnMenuNations_Mobile, R.id.btnMenuGenres_Mobile,
            R.id.btnMenuProfile_Mobile, R.id.btnMenuHistory_Mobile, R.id.btnMenuFav_Mobile
        )
        for (id in menuIds) {
            findViewById<View>(id)?.setOnClickListener { performMenuClick(id) }
        }
    }

    /**
     * Switches the content area. All four sections are hidden first and only the branch for id
     * shows one again, so a branch that starts LoginActivity leaves the area empty. Home, music
     * and nations share rvHomeVertical and differ only by the root category. Movies and series
     * open the archive with POST_TYPE and the ids 14 and 248, which loadArchiveData maps to a
     * slug.
     */
    private fun performMenuClick(id: Int) {
        selectedMenuId = id
        drawerLayout.closeDrawer(Gravity.START)
        
        rvHomeVertical.visibility = View.GONE
        layoutArchive.visibility = View.GONE
        layoutGenres.visibility = View.GONE
        layoutProfile.visibility = View.GONE
        
        when (id) {
            R.id.btnMenuHome_Mobile -> {
                rvHomeVertical.visibility = View.VISIBLE
                setupCategoryRows(parentCategoryId)
            }
            R.id.btnMenuMovies_Mobile -> openArchive("POST_TYPE", 14, "فیلم سینمایی")
            R.id.btnMenuSeries_Mobile -> openArchive("POST_TYPE", 248, "سریال")
            R.id.btnMenuMusic_Mobile -> {
                rvHomeVertical.visibility = View.VISIBLE
                setupCategoryRows(musicParentCategoryId)
            }
            R.id.btnMenuNations_Mobile -> {
                rvHomeVertical.visibility = View.VISIBLE
                setupCategoryRows(nationsCategoryId)
            }
            R.id.btnMenuGenres_Mobile -> openGenres()
            R.id.btnMenuProfile_Mobile -> {
                val session = SessionManager(this)
                if (session.isLoggedIn()) {
                    layoutProfile.visibility = View.VISIBLE
                    updateUserInfo()
                } else {
                    startActivity(Intent(this, LoginActivity::class.java))
                }
            }
            R.id.btnMenuHistory_Mobile -> {
                val session = SessionManager(this)
                if (session.isLoggedIn()) {
                    openHistory()
                } else {
                    startActivity(Intent(this, LoginActivity::class.java))
                }
            }
            R.id.btnMenuFav_Mobile -> {
                val session = SessionManager(this)
                if (session.isLoggedIn()) {
                    openFavorites()
                } else {
                    startActivity(Intent(this, LoginActivity::class.java))
                }
            }
        }
    }

    /**
     * Resets the shared archive state and shows the archive section with its title before loading
     * page 1. The list is cleared with a full refresh because its size drops to zero.
     */
    private fun openArchive(type: String, id: Int, title: String) {
        rvHomeVertical.visibility = View.GONE
        layoutGenres.visibility = View.GONE
        layoutArchive.visibility = View.VISIBLE
        txtArchiveEmpty.visibility = View.GONE
        txtArchiveTitle.text = title
        
        currentArchiveId = id
        currentArchiveType = type
        currentPage = 1
        isLastPage = false
        // What the previous list is still loading is dropped, so this archive's first page is asked.
        archiveJob?.cancel()
        // Cleared here because a cancelled job's finally block leaves isLoading set, which would
        // otherwise block the new first page.
        isLoading = false
        
        archiveList.clear()
        archiveAdapter.notifyDataSetChanged()
        
        loadArchiveData(type, id, 1)
    }

    /**
     * Fetches one archive page on IO and appends it to archiveList. The type chooses the endpoint:
     * POST_TYPE uses the series slug for id 248 and movies for any other id, GENRE and CAT fetch
     * by category, MOST_VIEWED_HISTORY has only a first page, and any other type yields an empty
     * list. Any page shorter than 20 items marks the end.
     */
    private fun loadArchiveData(type: String, id: Int, page: Int) {
        // Guards against overlapping requests from repeated scroll callbacks.
        if (isLoading) return
        isLoading = true
        if (page == 1) progressArchive.visibility = View.VISIBLE

        archiveJob = lifecycleScope.launch {
            try {
                val api = ApiClient.getService(this@MainActivity)
                val newMovies = withContext(Dispatchers.IO) {
                    when (type) {
                        "POST_TYPE" -> {
                            val slug = if (id == 248) "series" else "movies"
                            api.getArchive(postType = slug, page = page).posts
                        }
                        "GENRE", "CAT" -> api.getMoviesByCategory(categoryId = id, page = page).posts
                        "MOST_VIEWED_HISTORY" -> if (page == 1) api.getMostViewedPosts() else emptyList()
                        
                        else -> emptyList()
                    }
                }
                // Example: page 3 returns 13 posts after 40 already shown. They are inserted at
                // positions 40 to 52, and isLastPage becomes true, which ends further scroll
                // loads. An empty page also ends paging and, on page 1, shows the empty text.
                if (newMovies.isNotEmpty()) {
                    val startPos = archiveList.size
                    archiveList.addAll(newMovies)
                    archiveAdapter.notifyItemRangeInserted(startPos, newMovies.size)
                    if (newMovies.size < 20) isLastPage = true
                } else {
                    isLastPage = true
                    if (page == 1) txtArchiveEmpty.visibility = View.VISIBLE
                }
            } catch (e: Exception) {
                // Rethrows when the job was cancelled, so a replaced archive's failure does not
                // touch the views of the list that replaced it.
                ensureActive()
                if (page == 1) txtArchiveEmpty.visibility = View.VISIBLE
                // A failed page is asked again on the next scroll.
                currentPage = page - 1
            } finally {
                // A cancelled page leaves both to the archive that replaced it.
                if (isActive) {
                    isLoading = false
                    progressArchive.visibility = View.GONE
                }
            }
        }
    }

    /**
     * Shows the genre grid and loads it only while no adapter is set, so a successful load is
     * reused on later visits and a failed one is retried. The first load walks the category pages
     * on IO. It stops at a null or empty page or at any error, and it removes the home and nations
     * roots before building GenresAdapter. A genre click opens a GENRE archive titled with the
     * HTML-decoded name.
     */
    private fun openGenres() {
        rvHomeVertical.visibility = View.GONE
        layoutArchive.visibility = View.GONE
        layoutGenres.visibility = View.VISIBLE
        
        if (rvGenresGrid.adapter == null) {
            progressGenres.visibility = View.VISIBLE
            lifecycleScope.launch {
                try {
                    val list = withContext(Dispatchers.IO) {
                        val api = ApiClient.getService(this@MainActivity)
                        val allCategories = ArrayList<CategoryResponse>()
                        var page = 1
                        var totalPages = 1 
                        
                        do {
                            try { 
                                val response = api.getCategories(page = page)
                                if (response != null) {
                                    if (!response.categories.isNullOrEmpty()) {
                                        allCategories.addAll(response.categories)
                                        // Page count comes from either field, defaulting to 1, and
                                        // is capped at 20. A reported 35 pages fetches pages 1
                                        // through 20, while 3 fetches pages 1 through 3.
                                        val totalPagesRaw = response.totalPages ?: response.total_pages ?: 1
                                        totalPages = if (totalPagesRaw > 20) 20 else totalPagesRaw
                                    } else { break }
                                } else { break }
                            } catch (e: Exception) { break }
                            page++
                        } while (page <= totalPages)
                        
                        allCategories.filter { it.id != parentCategoryId && it.id != nationsCategoryId }
                    }
                    
                    progressGenres.visibility = View.GONE
                    rvGenresGrid.adapter = GenresAdapter(list) { genre ->
                        openArchive("GENRE", genre.id, HtmlCompat.fromHtml(genre.name, HtmlCompat.FROM_HTML_MODE_LEGACY).toString())
                    }
                } catch (e: Exception) {
                    progressGenres.visibility = View.GONE
                }
            }
        }
    }

    /**
     * Fills the profile panel from the stored session and refreshes the VIP status. It then asks
     * the profile endpoint for the active device count, showing 0 when that count is null. A
     * failure leaves the previous count, and with no token the count is not requested. Logged-out
     * users get the guest name and the no-subscription text.
     */
    private fun updateUserInfo() {
        val session = SessionManager(this)
        if (session.isLoggedIn()) {
            txtProfileNameVal.text = session.getUserName()
            txtProfileEmailVal.text = session.getUserEmail()
            checkVipStatus()

            val token = ApiClient.userToken ?: return
            lifecycleScope.launch {
                try {
                    val profile = withContext(Dispatchers.IO) {
                        val api = ApiClient.getService(this@MainActivity)
                        api.getUserProfile("Bearer $token")
                    }
                    txtDeviceCountMain.text = "دستگاه‌های فعال: ${profile.activeDeviceCount ?: 0}"
                } catch (e: Exception) { }
            }
        } else {
            txtProfileNameVal.text = getString(R.string.guest_user)
            updateSubStatusUI(false, 0)
        }
    }

    /**
     * Requests VIP status with the stored token and saves it in the session before updating the
     * header and profile text. daysRemaining may arrive as Int, Double or String: 12.9 becomes 12,
     * "7" becomes 7, and "7.5" or any other type becomes 0. Errors are ignored and leave the
     * previous text.
     */
    private fun checkVipStatus() {
        val token = ApiClient.userToken ?: return
        lifecycleScope.launch {
            try {
                val response = withContext(Dispatchers.IO) {
                    val api = ApiClient.getService(this@MainActivity)
                    api.getVipStatus("Bearer $token")
                }
                val daysValue = when (val d = response.daysRemaining) {
                    is Int -> d
                    is Double -> d.toInt()
                    is String -> d.toIntOrNull() ?: 0
                    else -> 0
                }
                SessionManager(this@MainActivity).saveVipStatus(response.isVip, daysValue)
                updateSubStatusUI(response.isVip, daysValue)
            } catch (e: Exception) {}
        }
    }

    /**
     * Returns when the activity is finishing or destroyed, since this runs after a network call
     * completes.
     */
    private fun updateSubStatusUI(isVip: Boolean, days: Int) {
        if (isFinishing || isDestroyed) return
        if (isVip) {
            txtSubStatus.text = "اشتراک فعال: $days روز"
            txtProfileSubStatusVal.text = "$days روز باقی مانده"
            txtProfileSubStatusVal.setTextColor(Color.GREEN)
        } else {
            txtSubStatus.text = "بدون اشتراک"
            txtProfileSubStatusVal.text = "فاقد اشتراک فعال"
            txtProfileSubStatusVal.setTextColor(Color.RED)
        }
    }

    /**
     * Loads the watch history into the archive grid in one pass; isLastPage is set so the scroll
     * listener never pages. History entries are reversed and each is fetched by post id with the
     * token. Entries whose fetch fails are dropped, and a stored progress value is copied onto its
     * movie. With no token the coroutine leaves the list untouched.
     */
    private fun openHistory() {
        rvHomeVertical.visibility = View.GONE
        layoutArchive.visibility = View.VISIBLE
        txtArchiveEmpty.visibility = View.GONE
        txtArchiveTitle.text = getString(R.string.title_history)
        currentArchiveType = "HISTORY"
        currentPage = 1
        isLastPage = true
        
        archiveJob?.cancel()
        archiveList.clear()
        archiveAdapter.notifyDataSetChanged()
        progressArchive.visibility = View.VISIBLE
        
        archiveJob = lifecycleScope.launch {
            try {
                val token = ApiClient.userToken
                if (!token.isNullOrEmpty()) {
                    val api = ApiClient.getService(this@MainActivity)
                    val historyManager = HistoryManager(this@MainActivity)
                    val movies = withContext(Dispatchers.IO) {
                        val historyIds = historyManager.getHistory()
                        historyIds.reversed().mapNotNull { item ->
                            try {
                                val movie = api.getMovieDetails(item.postId, "Bearer $token")
                                item.progress?.let { prog -> movie.userProgress = prog }
                                movie
                            } catch (e: Exception) { null }
                        }
                    }
                    progressArchive.visibility = View.GONE
                    if (movies.isNotEmpty()) {
                        archiveList.addAll(movies)
                        archiveAdapter.notifyDataSetChanged()
                    } else {
                        txtArchiveEmpty.visibility = View.VISIBLE
                    }
                }
            } catch (e: Exception) {
                ensureActive()
                progressArchive.visibility = View.GONE
                txtArchiveEmpty.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Uses the archive grid in a single pass, as openHistory does, but takes the list from
     * FavoritesManager.getFavorites with the token. A null or empty result shows the empty text.
     */
    private fun openFavorites() {
        rvHomeVertical.visibility = View.GONE
        layoutArchive.visibility = View.VISIBLE
        txtArchiveEmpty.visibility = View.GONE
        txtArchiveTitle.text = getString(R.string.title_favorites)
        currentArchiveType = "FAVORITES"
        
        currentPage = 1
        isLastPage = true
        
        archiveJob?.cancel()
        archiveList.clear()
        archiveAdapter.notifyDataSetChanged()
        
        progressArchive.visibility = View.VISIBLE
        
        archiveJob = lifecycleScope.launch {
            try {
                val token = ApiClient.userToken
                if (!token.isNullOrEmpty()) {
                    val movies = withContext(Dispatchers.IO) {
                        FavoritesManager.getFavorites(this@MainActivity, token)
                    }
                    progressArchive.visibility = View.GONE
                    if (!movies.isNullOrEmpty()) {
                        archiveList.addAll(movies)
                        archiveAdapter.notifyDataSetChanged()
                    } else {
                        txtArchiveEmpty.visibility = View.VISIBLE
                    }
                }
            } catch (e: Exception) {
                ensureActive()
                progressArchive.visibility = View.GONE
                txtArchiveEmpty.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Rebuilds homeRowList for a root category: one CAT row per subcategory, with its HTML-decoded
     * name and an empty movie list that fetchRowData fills later. Only the home root adds a RECENT
     * row first (id 0) and a MOST_VIEWED_HISTORY row last (id 9999). The list is cleared only
     * after the fetch succeeds, so a failed call keeps the previous rows.
     */
    private fun setupCategoryRows(rootCatId: Int) {
        lifecycleScope.launch {
            try {
                val api = ApiClient.getService(this@MainActivity)
                val subCategories = withContext(Dispatchers.IO) {
                    api.getSubCategories(rootCatId)
                }

                homeRowList.clear()
                
                if (rootCatId == parentCategoryId) {
                    homeRowList.add(HomeRowModel(0, getString(R.string.latest_updates), "RECENT", ArrayList()))
                }

                for (cat in subCategories) {
                    // fromHtml with a mode flag exists only from API N; older releases use the
                    // deprecated single-argument form.
                    val cleanTitle = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        Html.fromHtml(cat.name, Html.FROM_HTML_MODE_LEGACY).toString()
                    } else {
                        @Suppress("DEPRECATION")
                        Html.fromHtml(cat.name).toString()
                    }
                    homeRowList.add(HomeRowModel(cat.id, cleanTitle, "CAT", ArrayList()))
                }

                if (rootCatId == parentCategoryId) {
                    homeRowList.add(HomeRowModel(9999, "پربازدیدترین‌ها", "MOST_VIEWED_HISTORY", ArrayList()))
                }

                updateHomeAdapter()

            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * The adapter is created once over homeRowList itself, so later rebuilds of that list only
     * need a full refresh. Its callbacks send row loads to fetchRowData and the more button to
     * openArchive with the row's type, id and title.
     */
    private fun updateHomeAdapter() {
        if (::homeRowAdapter.isInitialized) {
            homeRowAdapter.notifyDataSetChanged()
        } else {
            homeRowAdapter = HomeRowAdapter(homeRowList, 
                onFetchData = { rowModel, pos -> fetchRowData(rowModel, pos) },
                onMoreClick = { rowModel -> openArchive(rowModel.type, rowModel.id, rowModel.title) }
            )
            homeRowAdapter.setHasStableIds(true)
            rvHomeVertical.adapter = homeRowAdapter
        }
    }

    /**
     * Loads the first page of movies for one home row when the adapter asks for it. A row already
     * loaded with movies is skipped, while a row whose fetch came back empty stays unloaded and is
     * fetched again on the next request. MOST_VIEWED_HISTORY takes the last five history entries
     * and fetches each by id, dropping any that fail.
     */
    private fun fetchRowData(row: HomeRowModel, position: Int) {
        if (row.isLoaded && row.movies.isNotEmpty()) return

        lifecycleScope.launch {
            try {
                val api = ApiClient.getService(this@MainActivity)
                val data = withContext(Dispatchers.IO) {
                    when (row.type) {
                        "RECENT" -> api.getRecentMovies(1).posts
                        "CAT" -> api.getMoviesByCategory(row.id, 1).posts
                        "MOST_VIEWED_HISTORY" -> {
                            val token = ApiClient.userToken
                            if (!token.isNullOrEmpty()) {
                                HistoryManager(this@MainActivity).getHistory().takeLast(5).mapNotNull { item ->
                                    try { api.getMovieDetails(item.postId, "Bearer $token") } catch (e: Exception) { null }
                                }
                            } else { emptyList() }
                        }
                        else -> emptyList()
                    }
                }
                
                if (data.isNotEmpty()) {
                    // حذف آیتم‌های تکراری بر اساس شناسه
                    row.movies.clear()
                    row.movies.addAll(data.distinctBy { it.id })
                    row.isLoaded = true
                    
                    // RecyclerView rejects notifyItemChanged during a layout computation, so in
                    // that case the call is posted to run after the pass. The non-null payload
                    // marks the change as partial for that row.
                    if (!rvHomeVertical.isComputingLayout) {
                        homeRowAdapter.notifyItemChanged(position, Any())
                    } else {
                        rvHomeVertical.post { homeRowAdapter.notifyItemChanged(position, Any()) }
                    }
                }
            } catch (e: Exception) { 
                e.printStackTrace() 
            }
        }
    }

    /**
     * Shows the badge when the first entry's id is above the id stored by the notification button.
     * Example: with 40 stored and a first id of 42, the badge shows "!"; with 42 stored it is
     * hidden. An empty list leaves latestNotifIdFound and the badge unchanged.
     */
    private fun checkNewNotifications() {
        lifecycleScope.launch {
            try {
                val api = ApiClient.getService(this@MainActivity)
                val allNotifs = api.getNotificationList()
                if (allNotifs.isNotEmpty()) {
                    latestNotifIdFound = allNotifs.first().id
                    val prefs = getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
                    val lastSeenId = prefs.getInt("last_seen_notif_id", 0)
                    if (latestNotifIdFound > lastSeenId) {
                        txtBadge.visibility = View.VISIBLE
                        txtBadge.text = "!"
                    } else {
                        txtBadge.visibility = View.GONE
                    }
                }
            } catch (e: Exception) {}
        }
    }

    /**
     * Builds the support dialog in code: a title and one button that opens the support link in an
     * external app and closes the dialog. When no app can handle the link, it shows a toast
     * instead.
     */
    private fun showSupportDialog() {
        try {
            val dialog = Dialog(this)
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            val layout = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER; setPadding(50, 50, 50, 50); setBackgroundColor(Color.parseColor("#1A1F2B")) }
            val txtTitle = TextView(this).apply { text = "پشتیبانی تلگرام"; setTextColor(Color.WHITE); textSize = 18f; gravity = Gravity.CENTER; setTypeface(null, android.graphics.Typeface.BOLD); layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { bottomMargin = 30 } }
            val btnLink = Button(this).apply { text = "ارسال پیام"; setBackgroundColor(Color.parseColor("#2196F3")); setTextColor(Color.WHITE); setPadding(30, 0, 30, 0) }
            layout.addView(txtTitle); layout.addView(btnLink); dialog.setContentView(layout); dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            btnLink.setOnClickListener { try { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://t.me/example_support"))); dialog.dismiss() } catch (e: Exception) { Toast.makeText(this, "تلگرام یا مرورگر یافت نشد", Toast.LENGTH_SHORT).show() } }; dialog.show()
        } catch (e: Exception) { e.printStackTrace() }
    }

    /**
     * Update data may arrive in the launching intent. In that case the dialog is built from its
     * extras, with a fixed version code and empty strings for missing values, and the background
     * check is skipped. Otherwise the server is asked directly.
     */
    private fun checkUpdateFromIntent() {
        if (intent.getBooleanExtra("UPDATE_AVAILABLE", false)) {
            val msg = intent.getStringExtra("UPDATE_MSG")
            val url = intent.getStringExtra("UPDATE_URL")
            val force = intent.getBooleanExtra("UPDATE_FORCE", false)
            showUpdateDialog(AppVersionResponse(999, url ?: "", force, msg ?: ""))
        } else { checkForUpdateBackground() }
    }

    /**
     * Network errors become null, so no dialog appears; only a versionCode above 11 opens it.
     */
    private fun checkForUpdateBackground() {
        lifecycleScope.launch {
            val info = withContext(Dispatchers.IO) {
                try {
                    ApiClient.getService(this@MainActivity).checkUpdate()
                } catch (e: Exception) { null }
            }
            if (info != null && info.versionCode > 11) showUpdateDialog(info)
        }
    }

    /**
     * Opens the update dialog unless one is already showing. A forced update makes the dialog
     * uncancelable and hides the cancel button, and touching outside never closes it. The download
     * button passes the same info to startDownloadWithProgress.
     */
    private fun showUpdateDialog(info: AppVersionResponse) {
        if (updateDialog?.isShowing == true) return
        updateDialog = Dialog(this)
        updateDialog?.requestWindowFeature(Window.FEATURE_NO_TITLE)
        val view = layoutInflater.inflate(R.layout.dialog_update, null)
        updateDialog?.setContentView(view)
        updateDialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        updateDialog?.setCanceledOnTouchOutside(false)
        updateDialog?.setCancelable(!info.forceUpdate)

        val txtMsg = view.findViewById<TextView>(R.id.txtUpdateMessage)
        txtProgress = view.findViewById(R.id.txtDownloadProgress)
        progressBar = view.findViewById(R.id.progressDownload)
        btnDownload = view.findViewById(R.id.btnDownloadUpdate)
        btnCancel = view.findViewById(R.id.btnCancelUpdate)

        txtMsg.text = info.message ?: "نسخه جدید موجود است"
        btnDownload?.setOnClickListener { startDownloadWithProgress(info) }

        if (info.forceUpdate) {
            btnCancel?.visibility = View.GONE
        } else {
            btnCancel?.visibility = View.VISIBLE
            btnCancel?.setOnClickListener { updateDialog?.dismiss() }
        }
        updateDialog?.show()
    }

    /**
     * Switches the dialog into its downloading state, then enqueues the APK into the app's
     * external downloads folder as update.apk. An empty URL returns before any change. If building
     * or enqueuing fails, the buttons are restored with a retry label, and for optional updates
     * the cancel button returns.
     */
    private fun startDownloadWithProgress(info: AppVersionResponse) {
        if (info.downloadUrl.isEmpty()) return
        progressBar?.visibility = View.VISIBLE
        txtProgress?.visibility = View.VISIBLE
        btnCancel?.visibility = View.GONE
        btnDownload?.text = "در حال دانلود..."
        btnDownload?.isEnabled = false
        btnDownload?.alpha = 0.7f
        
        try {
            val fileName = "update.apk"
            val destination = File(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), fileName)
            // An old update.apk is deleted first, so installApk, which opens that exact name,
            // finds only the new download.
            if (destination.exists()) destination.delete()
            val request = DownloadManager.Request(Uri.parse(info.downloadUrl))
                .setTitle("HamdelTV Update")
                .setDescription("Downloading update...")
                .setDestinationInExternalFilesDir(this, Environment.DIRECTORY_DOWNLOADS, fileName)
            val manager = getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            downloadId = manager.enqueue(request)
            monitorDownloadProgress(manager, info)
        } catch (e: Exception) {
            Toast.makeText(this, "خطا: ${e.message}", Toast.LENGTH_SHORT).show()
            progressBar?.visibility = View.GONE; txtProgress?.visibility = View.GONE; btnDownload?.isEnabled = true; btnDownload?.text = "تلاش مجدد"; btnDownload?.alpha = 1f
            if (!info.forceUpdate) btnCancel?.visibility = View.VISIBLE
        }
    }

    /**
     * Polls DownloadManager every 500 ms on IO for the current downloadId and pushes progress to
     * the dialog on Main. The loop ends on STATUS_SUCCESSFUL, on STATUS_FAILED, or when the query
     * returns no row. Only the two failure cases restore the retry state; installation on success
     * comes from onDownloadComplete. A round with a missing column updates nothing.
     */
    private fun monitorDownloadProgress(manager: DownloadManager, info: AppVersionResponse) {
        lifecycleScope.launch(Dispatchers.IO) {
            var isDownloading = true
            var failed = false
            // A failed or removed download ends the loop as well.
            while (isDownloading && !failed) {
                val query = DownloadManager.Query().setFilterById(downloadId)
                val cursor = manager.query(query)
                // Closed even when the activity is destroyed during the loop.
                try {
                    if (cursor.moveToFirst()) {
                        val soFarIndex = cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR)
                        val totalIndex = cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES)
                        val statusIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)
                        if (soFarIndex != -1 && totalIndex != -1 && statusIndex != -1) {
                            val bytesSoFar = cursor.getInt(soFarIndex)
                            val totalBytes = cursor.getInt(totalIndex)
                            val status = cursor.getInt(statusIndex)
                            if (status == DownloadManager.STATUS_SUCCESSFUL) isDownloading = false
                            if (status == DownloadManager.STATUS_FAILED) failed = true
                            if (totalBytes > 0) {
                                // The Long multiply keeps the product from overflowing Int before
                                // the division: 5,000,000 of 20,000,000 bytes gives 500,000,000 /
                                // 20,000,000 = 25%. An unknown total of 0 or less switches the bar
                                // to indeterminate.
                                val progress = (bytesSoFar * 100L / totalBytes).toInt()
                                withContext(Dispatchers.Main) {
                                    progressBar?.progress = progress
                                    txtProgress?.text = "$progress%"
                                }
                            } else { withContext(Dispatchers.Main) { progressBar?.isIndeterminate = true } }
                        }
                    } else failed = true
                } finally { cursor.close() }
                delay(500)
            }
            if (failed) withContext(Dispatchers.Main) {
                progressBar?.visibility = View.GONE; txtProgress?.visibility = View.GONE; btnDownload?.isEnabled = true; btnDownload?.text = "تلاش مجدد"; btnDownload?.alpha = 1f
                if (!info.forceUpdate) btnCancel?.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Hands update.apk to the package installer through a FileProvider content URI. The authority
     * must match a provider declared as the package name plus .provider, and the read-grant flag
     * lets the installer open the file. Nothing happens if the file is absent, and errors show a
     * toast.
     */
    private fun installApk() {
        try {
            val fileName = "update.apk"
            val file = File(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), fileName)
            if (file.exists()) {
                val contentUri = FileProvider.getUriForFile(this, "${applicationContext.packageName}.provider", file)
                val install = Intent(Intent.ACTION_VIEW)
                install.setDataAndType(contentUri, "application/vnd.android.package-archive")
                install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                startActivity(install)
            }
        } catch (e: Exception) { e.printStackTrace(); Toast.makeText(this, "خطا در نصب برنامه: ${e.message}", Toast.LENGTH_LONG).show() }
    }

    /**
     * Receives every download-complete broadcast. Only one whose EXTRA_DOWNLOAD_ID equals
     * downloadId closes the dialog and installs. A null intent yields a null id, which never
     * equals the Long field.
     */
    private val onDownloadComplete: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            val id = intent?.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1)
            if (downloadId == id) { if (updateDialog?.isShowing == true) updateDialog?.dismiss(); installApk() }
        }
    }
}
