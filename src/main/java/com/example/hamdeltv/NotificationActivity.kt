/*
 * Shows the notification list loaded from the API service. onCreate binds the views first and then
 * starts the fetch. The request runs on the IO dispatcher inside lifecycleScope, and its result is
 * applied back on the main thread. A non-empty list gets an adapter, and otherwise the empty-state
 * text is shown.
 */
package com.example.hamdeltv

import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class NotificationActivity : AppCompatActivity() {

    private lateinit var rvNotifications: RecyclerView
    private lateinit var progressBar: ProgressBar
    private lateinit var txtEmpty: TextView
    private lateinit var btnBack: ImageButton

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_notification)

        initViews()
        // This must come after initViews, because fetchNotifications uses progressBar and the
        // other lateinit fields, which would throw if they were not yet set.
        fetchNotifications()
    }

    private fun initViews() {
        rvNotifications = findViewById(R.id.rvNotifications)
        progressBar = findViewById(R.id.progressNotif)
        txtEmpty = findViewById(R.id.txtNotifEmpty)
        btnBack = findViewById(R.id.btnBackNotif)

        btnBack.setOnClickListener { finish() }

        rvNotifications.layoutManager = LinearLayoutManager(this)
    }

    private fun fetchNotifications() {
        progressBar.visibility = View.VISIBLE
        lifecycleScope.launch {
            try {
                val notifs = withContext(Dispatchers.IO) {
                    ApiClient.getService(this@NotificationActivity).getNotificationList()
                }
                progressBar.visibility = View.GONE
                if (notifs.isNotEmpty()) {
                    rvNotifications.adapter = NotificationsAdapter(notifs)
                } else {
                    // An empty list leaves the RecyclerView without an adapter, and only the
                    // empty-state text becomes visible.
                    txtEmpty.visibility = View.VISIBLE
                }
            } catch (e: Exception) {
                // Any exception from the request ends here, and the empty-state view is reused to
                // show an error message.
                progressBar.visibility = View.GONE
                txtEmpty.visibility = View.VISIBLE
                txtEmpty.text = "خطا در دریافت اعلان‌ها"
            }
        }
    }
}
