package com.example.hamdeltv

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

/** Genre chips on the detail screen. */
class DetailGenreAdapter(
    private val genres: List<GenreModel>,
    private val onClick: (GenreModel) -> Unit = {},
    private val onFocus: (View) -> Unit = {}
) : RecyclerView.Adapter<DetailGenreAdapter.GenreViewHolder>() {

    class GenreViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val txtGenreName: TextView = itemView.findViewById(R.id.txtGenreName)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GenreViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_detail_genre, parent, false)
        return GenreViewHolder(view)
    }

    override fun onBindViewHolder(holder: GenreViewHolder, position: Int) {
        val genre = genres[position]
        holder.txtGenreName.text = genre.name
        holder.itemView.setOnClickListener { onClick(genre) }
        holder.itemView.setOnFocusChangeListener { v, hasFocus -> if (hasFocus) onFocus(v) }
    }

    override fun getItemCount(): Int = genres.size
}
