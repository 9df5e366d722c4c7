package com.example.hamdeltv

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.text.HtmlCompat
import androidx.recyclerview.widget.RecyclerView

class CommentsAdapter(
    private val comments: List<CommentModel>
) : RecyclerView.Adapter<CommentsAdapter.CommentViewHolder>() {

    class CommentViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val txtAuthor: TextView = itemView.findViewById(R.id.txtCommentAuthor)
        val txtDate: TextView = itemView.findViewById(R.id.txtCommentDate)
        val txtBody: TextView = itemView.findViewById(R.id.txtCommentBody)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CommentViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_comment, parent, false)
        return CommentViewHolder(view)
    }

    override fun onBindViewHolder(holder: CommentViewHolder, position: Int) {
        val comment = comments[position]
        holder.txtAuthor.text = comment.authorName ?: ""
        holder.txtDate.text = comment.date ?: ""

        // The body arrives as HTML ("<p>...</p>\n"), so it is decoded and its trailing newlines
        // trimmed.
        val rawBody = comment.content?.rendered ?: ""
        holder.txtBody.text = HtmlCompat.fromHtml(rawBody, HtmlCompat.FROM_HTML_MODE_LEGACY).toString().trim()
    }

    override fun getItemCount(): Int = comments.size
}
