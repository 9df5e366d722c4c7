/*
 * Shows the signed-in user's watch history as a three-column poster grid. onCreate first binds the
 * views in initViews and then calls fetchHistory. fetchHistory needs a token from ApiClient. It
 * loads the history from the server off the main thread and attaches any playback position saved
 * locally by HistoryManager. Back on the main thread it refills historyList, the list the adapter
 * holds, and refreshes the grid. On a missing token, an empty result or a failure, it shows the
 * empty text instead.
 */
package com.example.hamdeltv

import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class HistoryActivity : AppCompatActivity() {

    private lateinit var rvHistory: RecyclerView
    private lateinit var progressBar: ProgressBar
    private lateinit var txtEmpty: TextView
    private lateinit var btnBack: ImageButton
    private lateinit var adapter: MovieAdapter
    /**
     * This same list instance is handed to MovieAdapter, so fetchHistory refills it in place and
     * calls notifyDataSetChanged instead of building a new adapter.
     */
    private val historyList = ArrayList<MovieModel>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_history)

        initViews()
        // Must run after initViews: fetchHistory touches the lateinit views and the adapter.
        fetchHistory()
    }

    private fun initViews() {
        rvHistory = findViewById(R.id.rvHistory)
        progressBar = findViewById(R.id.progressHistory)
        txtEmpty = findViewById(R.id.txtHistoryEmpty)
        btnBack = findViewById(R.id.btnBackHistory)

        btnBack.setOnClickListener { finish() }

        rvHistory.layoutManager = GridLayoutManager(this, 3)
        adapter = MovieAdapter(
            movies = historyList,
            showProgress = true
        )
        rvHistory.adapter = adapter
    }

    private fun fetchHistory() {
        val token = ApiClient.userToken
        // With a null or empty token no request is made and the progress bar is never shown.
        if (token.isNullOrEmpty()) {
            txtEmpty.visibility = View.VISIBLE
            txtEmpty.text = "لطفاً وارد حساب کاربری شوید"
            return
        }

        progressBar.visibility = View.VISIBLE
        txtEmpty.visibility = View.GONE

        lifecycleScope.launch {
            try {
                val api = ApiClient.getService(this@HistoryActivity)
                val historyManager = HistoryManager(this@HistoryActivity)

                // The request and the HistoryManager lookups run on the IO dispatcher. The mapped
                // list then comes back to the coroutine, which resumes on lifecycleScope's main
                // dispatcher for the view updates below.
                val movies = withContext(Dispatchers.IO) {
                    val serverData = api.getUserHistory("Bearer $token")
                    serverData.map { movie ->
                        val movieIdStr = movie.id.toString()
                        val pos = historyManager.getSavedPosition(movieIdStr)
                        val dur = historyManager.getDuration(movieIdStr)

                        // Only a saved position above 0 adds a UserProgress. For a position of 0,
                        // the server's movie is kept unchanged. copy leaves all other fields as
                        // they were.
                        if (pos > 0) {
                            movie.copy(userProgress = UserProgress(pos, dur))
                        } else {
                            movie
                        }
                    }
                }

                progressBar.visibility = View.GONE

                // On an empty result, historyList keeps whatever it held before and only the empty
                // text is shown.
                if (movies.isNotEmpty()) {
                    historyList.clear()
                    historyList.addAll(movies)
                    adapter.notifyDataSetChanged()
                } else {
                    txtEmpty.visibility = View.VISIBLE
                }

            } catch (e: Exception) {
                // Any exception from getting the service, the request or the mapping ends here.
                progressBar.visibility = View.GONE
                txtEmpty.visibility = View.VISIBLE
                txtEmpty.text = "خطا در دریافت تاریخچه"
            }
        }
    }
}
