package com.example.hamdeltv

import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.text.HtmlCompat
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide

/**
 * Poster list used by every screen. The list passed in is kept as is (not copied), so callers that
 * add to their own list and notify see the change; updateMovies replaces it with a copy.
 */
class MovieAdapter(
    private var movies: List<MovieModel>,
    private val showProgress: Boolean = false,
    private val isArchiveMode: Boolean = false,
    private val showMoreButton: Boolean = false,
    private val onMoreClick: () -> Unit = {}
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    class MovieViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val imgPoster: ImageView = itemView.findViewById(R.id.imgPoster)
        val txtTitle: TextView = itemView.findViewById(R.id.txtTitle)
        val progressItem: ProgressBar = itemView.findViewById(R.id.progressItem)
    }

    class MoreViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    fun updateMovies(newMovies: List<MovieModel>) {
        movies = ArrayList(newMovies)
        notifyDataSetChanged()
    }

    // The "more" item is the last one, and only when there is at least one movie.
    private fun hasMoreItem(): Boolean = showMoreButton && movies.isNotEmpty()

    override fun getItemViewType(position: Int): Int =
        if (hasMoreItem() && position == movies.size) TYPE_MORE else TYPE_MOVIE

    override fun getItemCount(): Int = if (hasMoreItem()) movies.size + 1 else movies.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        if (viewType == TYPE_MORE) {
            return MoreViewHolder(inflater.inflate(R.layout.item_view_more, parent, false))
        }
        val layout = if (isArchiveMode) R.layout.item_movie_grid else R.layout.item_movie
        return MovieViewHolder(inflater.inflate(layout, parent, false))
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is MoreViewHolder) {
            holder.itemView.setOnClickListener { onMoreClick() }
            return
        }
        if (holder !is MovieViewHolder) return
        val movie = movies[position]

        val rawTitle = movie.title?.rendered ?: ""
        val cleanTitle = HtmlCompat.fromHtml(rawTitle, HtmlCompat.FROM_HTML_MODE_LEGACY).toString()
        holder.txtTitle.text = cleanTitle

        Glide.with(holder.itemView.context)
            .load(movie.posterUrl)
            .placeholder(R.drawable.placeholder_movie)
            .into(holder.imgPoster)

        // Example: position 30000 of duration 120000 gives 25.
        val progress = movie.userProgress
        if (showProgress && progress != null && progress.duration > 0) {
            holder.progressItem.visibility = View.VISIBLE
            holder.progressItem.progress = (progress.position * 100 / progress.duration).toInt()
        } else {
            holder.progressItem.visibility = View.GONE
        }

        holder.itemView.setOnClickListener {
            val context = holder.itemView.context
            val intent = Intent(context, DetailActivity::class.java)
            intent.putExtra("EXTRA_ID", movie.id)
            intent.putExtra("EXTRA_TITLE", cleanTitle)
            intent.putExtra("EXTRA_POSTER_URL", movie.posterUrl)
            intent.putExtra("EXTRA_MODIFIED", movie.modified)
            context.startActivity(intent)
        }
    }

    companion object {
        const val TYPE_MOVIE = 0
        private const val TYPE_MORE = 1
    }
}
