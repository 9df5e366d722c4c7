package com.example.hamdeltv

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.text.HtmlCompat
import androidx.recyclerview.widget.RecyclerView

class GenresAdapter(
    private val list: List<GenreModel>,
    private val onClick: (GenreModel) -> Unit
) : RecyclerView.Adapter<GenresAdapter.GenreViewHolder>() {

    class GenreViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val txtGenreName: TextView = itemView.findViewById(R.id.txtGenreName)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GenreViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_genre, parent, false)
        return GenreViewHolder(view)
    }

    override fun onBindViewHolder(holder: GenreViewHolder, position: Int) {
        val genre = list[position]
        // Term names come HTML-encoded ("&amp;"), as the home rows' titles do.
        holder.txtGenreName.text = HtmlCompat.fromHtml(genre.name, HtmlCompat.FROM_HTML_MODE_LEGACY).toString()
        holder.itemView.setOnClickListener { onClick(genre) }
    }

    override fun getItemCount(): Int = list.size
}
