/*
 * Fetches all genres from the API and shows them in a three-column grid, opening ArchiveActivity
 * for the chosen genre. onCreate runs initViews before fetchGenres because the fetch's coroutine
 * writes to progressBar and rvGenres, which are lateinit. The request runs on the IO dispatcher
 * inside lifecycleScope, and the result is applied back on the main thread. The coroutine is
 * cancelled if the activity is destroyed.
 */
package com.example.hamdeltv

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class GenresActivity : AppCompatActivity() {

    private lateinit var rvGenres: RecyclerView
    private lateinit var progressBar: ProgressBar
    private lateinit var btnBack: ImageButton

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_genres)

        initViews()
        fetchGenres()
    }

    private fun initViews() {
        rvGenres = findViewById(R.id.rvGenres)
        progressBar = findViewById(R.id.progressGenres)
        btnBack = findViewById(R.id.btnBackGenres)

        btnBack.setOnClickListener { finish() }

        // استخدام Grid لعرض التصنيفات بثلاثة أعمدة
        rvGenres.layoutManager = GridLayoutManager(this, 3)
    }

    private fun fetchGenres() {
        progressBar.visibility = View.VISIBLE

        lifecycleScope.launch {
            try {
                // جلب التصنيفات من الـ API
                val genres = withContext(Dispatchers.IO) {
                    ApiClient.getService(this@GenresActivity).getAllGenres()
                }

                // The spinner is hidden on the success path here and on the failure path below.
                progressBar.visibility = View.GONE

                // An empty list sets no adapter, so the grid stays blank with no message.
                if (genres.isNotEmpty()) {
                    // Each tap builds a fresh Intent. Extras are looked up by these exact string
                    // keys, so the receiving side must use the same names.
                    rvGenres.adapter = GenresAdapter(genres) { selectedGenre ->
                        // عند الضغط على أي تصنيف، نفتح الأرشيف ونمرر (ID + Name)
                        val intent = Intent(this@GenresActivity, ArchiveActivity::class.java).apply {
                            putExtra("EXTRA_GENRE_ID", selectedGenre.id) // نرسل الـ ID للفلترة
                            putExtra("EXTRA_TITLE", selectedGenre.name)  // نرسل الاسم للعنوان
                        }
                        startActivity(intent)
                    }
                }

            } catch (e: Exception) {
                // On any exception, including a network failure, the grid stays empty and the
                // error is only printed.
                progressBar.visibility = View.GONE
                e.printStackTrace()
            }
        }
    }
}
