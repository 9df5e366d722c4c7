/*
 * Shows a fixed list of notifications in RecyclerView rows, each with a title, a date and a body.
 * Title and body arrive as HTML and pass through decodeHtml to become plain text, while the date
 * is shown exactly as given.
 */
package com.example.hamdeltv

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.text.HtmlCompat
import androidx.recyclerview.widget.RecyclerView

class NotificationsAdapter(
    private val notifications: List<NotificationModel>
) : RecyclerView.Adapter<NotificationsAdapter.NotificationViewHolder>() {

    class NotificationViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val txtTitle: TextView = itemView.findViewById(R.id.txtNotifTitle)
        val txtDate: TextView = itemView.findViewById(R.id.txtNotifDate)
        val txtBody: TextView = itemView.findViewById(R.id.txtNotifBody)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NotificationViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_notification, parent, false)
        return NotificationViewHolder(view)
    }

    override fun onBindViewHolder(holder: NotificationViewHolder, position: Int) {
        val notif = notifications[position]
        // A missing title or content becomes an empty string, which decodes to empty text and so
        // clears a recycled row.
        holder.txtTitle.text = decodeHtml(notif.title?.rendered ?: "")
        holder.txtDate.text = notif.date ?: ""
        holder.txtBody.text = decodeHtml(notif.content?.rendered ?: "")
    }

    override fun getItemCount(): Int = notifications.size

    /**
     * Parses the markup in legacy mode and keeps only the plain characters, then trims the
     * newlines that block tags leave; for example "<p>Hi</p>" gives "Hi".
     */
    private fun decodeHtml(raw: String): String =
        HtmlCompat.fromHtml(raw, HtmlCompat.FROM_HTML_MODE_LEGACY).toString().trim()
}
