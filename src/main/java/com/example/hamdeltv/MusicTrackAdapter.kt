/*
 * Binds a fixed list of music tracks into RecyclerView rows, each showing the track's name and the
 * same poster image loaded through Glide. A click reports the track and its adapter position
 * through one constructor callback. A focus gain reports the focused row view through the other.
 */
package com.example.hamdeltv

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide

/** Tracks of a music item; every track shows the item's poster. */
class MusicTrackAdapter(
    private val tracks: List<MusicTrackModel>,
    private val posterUrl: String,
    private val onTrackClick: (MusicTrackModel, Int) -> Unit,
    private val onTrackFocus: (View) -> Unit
) : RecyclerView.Adapter<MusicTrackAdapter.TrackViewHolder>() {

    /**
     * Holds the row's poster and name views, looked up once per inflated row so that binding does
     * not search the view tree again.
     */
    class TrackViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val imgTrackPoster: ImageView = itemView.findViewById(R.id.imgTrackPoster)
        val txtTrackName: TextView = itemView.findViewById(R.id.txtTrackName)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TrackViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_music_track, parent, false)
        return TrackViewHolder(view)
    }

    override fun onBindViewHolder(holder: TrackViewHolder, position: Int) {
        val track = tracks[position]
        // A null name shows as an empty string, so a recycled row never keeps the previous track's
        // text.
        holder.txtTrackName.text = track.name ?: ""

        Glide.with(holder.itemView.context)
            .load(posterUrl)
            .placeholder(R.drawable.placeholder_movie)
            .into(holder.imgTrackPoster)

        // The index passed on is the track's index in the list, which the caller uses as the
        // playlist index.
        holder.itemView.setOnClickListener { onTrackClick(track, position) }
        // Only focus gains are reported; losing focus calls nothing.
        holder.itemView.setOnFocusChangeListener { v, hasFocus -> if (hasFocus) onTrackFocus(v) }
    }

    override fun getItemCount(): Int = tracks.size
}
