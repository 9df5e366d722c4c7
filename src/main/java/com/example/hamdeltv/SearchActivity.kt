/*
 * Shows a search screen: a query sent from the action button or the keyboard search key goes to
 * the API service on an IO thread, and the results fill a two-column grid. The activity owns the
 * result list and hands it to the adapter. performSearch empties the list and shows the spinner,
 * then refills the list or shows a message when the call returns. Only one search runs at a time,
 * because searchJob is cancelled before each new launch.
 */
package com.example.hamdeltv

import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SearchActivity : AppCompatActivity() {

    private lateinit var etSearch: EditText
    private lateinit var btnSearchAction: ImageButton
    private lateinit var btnBackSearch: ImageButton
    private lateinit var progressBar: ProgressBar
    private lateinit var rvSearch: RecyclerView
    private lateinit var txtEmpty: TextView

    private lateinit var adapter: MovieAdapter
    /**
     * Backing list handed to the adapter in initViews; performSearch clears and refills it and
     * calls notifyDataSetChanged after each change so the grid redraws.
     */
    private val searchList = ArrayList<MovieModel>()
    /**
     * Most recent search coroutine, null until the first search; kept so the next search can
     * cancel it.
     */
    private var searchJob: Job? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Forces right-to-left layout for the whole window whatever the device locale.
        window.decorView.layoutDirection = View.LAYOUT_DIRECTION_RTL

        setContentView(R.layout.activity_search)

        // Must run before requestFocus, since the view fields are lateinit and reading one before
        // it is set throws.
        initViews()

        etSearch.requestFocus()
    }

    private fun initViews() {
        etSearch = findViewById(R.id.etSearch)
        btnSearchAction = findViewById(R.id.btnSearchAction)
        btnBackSearch = findViewById(R.id.btnBackSearch)
        progressBar = findViewById(R.id.progressSearch)
        rvSearch = findViewById(R.id.rvSearch)
        txtEmpty = findViewById(R.id.txtSearchEmpty)

        btnBackSearch.setOnClickListener { finish() }

        btnSearchAction.setOnClickListener {
            // Trimmed, so a query of only spaces sends no request and leaves the keyboard open.
            val query = etSearch.text.toString().trim()
            if (query.isNotEmpty()) {
                performSearch(query)
                hideKeyboard()
            }
        }

        // Returns true for the search action even with an empty query, so the key is consumed; any
        // other action returns false and keeps its default handling.
        etSearch.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                val query = etSearch.text.toString().trim()
                if (query.isNotEmpty()) {
                    performSearch(query)
                    hideKeyboard()
                }
                true
            } else {
                false
            }
        }

        rvSearch.layoutManager = GridLayoutManager(this, 2)
        adapter = MovieAdapter(searchList, isArchiveMode = true)
        rvSearch.adapter = adapter
    }

    private fun performSearch(query: String) {
        progressBar.visibility = View.VISIBLE
        txtEmpty.visibility = View.GONE
        searchList.clear()
        // Old results are cleared before the request so they never show under the spinner.
        adapter.notifyDataSetChanged()

        // Tied to the activity lifecycle, so the request is cancelled on destroy and never touches
        // dead views. A newer search cancels this one, so its late results are not added.
        searchJob?.cancel()
        searchJob = lifecycleScope.launch {
            try {
                val results = withContext(Dispatchers.IO) {
                    ApiClient.getService(this@SearchActivity).searchPosts(query)
                }

                progressBar.visibility = View.GONE

                if (results.isNotEmpty()) {
                    searchList.addAll(results)
                    adapter.notifyDataSetChanged()
                } else {
                    txtEmpty.visibility = View.VISIBLE
                    txtEmpty.text = "نتیجه‌ای یافت نشد"
                }

            } catch (e: Exception) {
                // Rethrows if this coroutine was cancelled, so a search replaced or stopped
                // mid-request ends silently instead of showing the error text.
                ensureActive()
                progressBar.visibility = View.GONE
                txtEmpty.visibility = View.VISIBLE
                txtEmpty.text = "خطا در جستجو"
                e.printStackTrace()
            }
        }
    }
    private fun hideKeyboard() {
        // Uses the focused view's window token; with nothing focused the keyboard is left as it
        // is.
        val view = currentFocus
        if (view != null) {
            val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(view.windowToken, 0)
        }
    }
}
