/*
 * Shows a two-column grid of movies for an id and a type read from the launching intent, loading
 * 20 items per page from the ApiClient service and appending them to a list the adapter shares.
 * The scroll listener and fetchData share page, isLoading and isLastPage. isLoading keeps requests
 * from overlapping, and isLastPage stops further loads. initViews must run before the first
 * fetchData, because fetching touches the adapter and the progress bar.
 */
package com.example.hamdeltv

import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ArchiveActivity : AppCompatActivity() {

    private lateinit var rvArchive: RecyclerView
    private lateinit var progressArchive: ProgressBar
    private lateinit var txtTitle: TextView
    private lateinit var btnBack: ImageButton
    private lateinit var adapter: MovieAdapter

    /**
     * -1 means no id was passed. type picks the endpoint, and an unrecognised type gives an empty
     * list, which ends paging at once.
     */
    private var id = -1
    private var type = ""
    /**
     * The adapter reads this same list, so items are only appended and then reported as an
     * inserted range.
     */
    private val archiveList = ArrayList<MovieModel>()
    private var isLoading = false
    private var isLastPage = false
    /**
     * page holds the last page requested. The scroll listener raises it and a failed fetch lowers
     * it again.
     */
    private var page = 1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // تنظیم RTL
        window.decorView.layoutDirection = android.util.LayoutDirection.RTL

        setContentView(R.layout.activity_archive)

        // دریافت نوع (Type) - اگر نال بود مقدار پیش‌فرض خالی بده تا کرش نکند
        type = intent.getStringExtra("EXTRA_TYPE") ?: ""

        // دریافت ID
        id = intent.getIntExtra("EXTRA_ID", -1)

        // اگر ID نبود، شاید GENRE_ID باشد (سناریوی پشتیبان)
        if (id == -1) {
            // The genre extra is read only when EXTRA_ID is absent, and it forces the GENRE
            // endpoint whatever EXTRA_TYPE said.
            val genreId = intent.getIntExtra("EXTRA_GENRE_ID", -1)
            if (genreId != -1) {
                id = genreId
                type = "GENRE"
            }
        }

        // دریافت عنوان
        val title = intent.getStringExtra("EXTRA_TITLE") ?: "آرشیو"

        initViews(title)
        fetchData(page)
    }

    private fun initViews(title: String) {
        rvArchive = findViewById(R.id.rvArchive)
        progressArchive = findViewById(R.id.progressArchive)
        txtTitle = findViewById(R.id.txtArchiveTitle)
        btnBack = findViewById(R.id.btnBackArchive)

        txtTitle.text = title
        btnBack.setOnClickListener { finish() }

        val lm = GridLayoutManager(this, 2)
        rvArchive.layoutManager = lm

        adapter = MovieAdapter(archiveList, false, true)
        rvArchive.adapter = adapter

        rvArchive.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                if (!isLoading && !isLastPage) {
                    val visibleItemCount = lm.childCount
                    val totalItemCount = lm.itemCount
                    val firstVisibleItemPosition = lm.findFirstVisibleItemPosition()

                    // Loading starts four items before the end. For example, with 6 children,
                    // first visible 14 and 24 items, 20 >= 20 triggers. The check on first visible
                    // >= 0 skips the -1 reported when no item is laid out.
                    if ((visibleItemCount + firstVisibleItemPosition) >= totalItemCount - 4 && firstVisibleItemPosition >= 0) {
                        page++
                        fetchData(page)
                    }
                }
            }
        })
    }

    private fun fetchData(pageNum: Int) {
        // اگر در حال لود هستیم، کاری نکن
        if (isLoading) return

        isLoading = true
        // The full spinner appears only for the first page. Later pages load without it.
        if (pageNum == 1) progressArchive.visibility = View.VISIBLE

        lifecycleScope.launch {
            try {
                val service = ApiClient.getService(this@ArchiveActivity)
                // The request runs on the IO dispatcher, and the list and adapter are updated
                // after returning to the activity's main scope.
                val newItems = withContext(Dispatchers.IO) {
                    when (type) {
                        "CAT" -> service.getPostsByCategory(id, 20, pageNum)
                        "GENRE" -> service.getPostsByGenre(id, 20, pageNum)
                        "POST_TYPE" -> service.getPostsByType(id, 20, pageNum)
                        "ACTOR" -> service.getPostsByActor(id, 20, pageNum)
                        else -> emptyList()
                    }
                }

                if (newItems.isNotEmpty()) {
                    val start = archiveList.size
                    archiveList.addAll(newItems)
                    adapter.notifyItemRangeInserted(start, newItems.size)

                    // A short page ends paging. If the final page holds exactly 20 items, one more
                    // request is made and it returns empty.
                    if (newItems.size < 20) isLastPage = true
                } else {
                    isLastPage = true
                }
            } catch (e: Exception) {
                // Only a first-page failure shows a message. A later page fails silently and is
                // asked again on the next scroll.
                if (pageNum == 1) Toast.makeText(this@ArchiveActivity, "خطا در دریافت اطلاعات", Toast.LENGTH_SHORT).show()
                // Rolling page back makes the next scroll increment request the same page again.
                page = pageNum - 1
            } finally {
                progressArchive.visibility = View.GONE
                // Clearing isLoading in finally lets a later scroll retry after a failure.
                isLoading = false
            }
        }
    }
}
