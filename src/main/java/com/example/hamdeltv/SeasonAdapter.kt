/*
 * Binds each season to a row holding its name and a horizontal list of its episodes. Each bind
 * builds a fresh EpisodeAdapter from the season's episodes plus the series id, poster, watch
 * history and click callback given to this adapter. The history and callback are passed through
 * unchanged, so episode clicks reach the caller directly.
 */
package com.example.hamdeltv

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

class SeasonAdapter(
    private val seasons: List<SeasonModel>?,
    private val seriesId: Int,
    private val posterUrl: String?,
    private val watchHistory: List<HistoryItem>? = null,
    private val onEpisodeClick: (String, String, String) -> Unit
) : RecyclerView.Adapter<SeasonAdapter.SeasonViewHolder>() {

    class SeasonViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val txtSeasonName: TextView = itemView.findViewById(R.id.txtSeasonName)
        val rvEpisodes: RecyclerView = itemView.findViewById(R.id.rvEpisodes)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SeasonViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_season, parent, false)
        return SeasonViewHolder(view)
    }

    override fun onBindViewHolder(holder: SeasonViewHolder, position: Int) {
        // A null seasons list or a position past its end returns without binding anything.
        val season = seasons?.getOrNull(position) ?: return

        // A null name falls back to a 1-based label, so position 0 shows number 1; the same text
        // goes to the episode adapter as seasonName.
        val displayName = season.seasonName?.trim() ?: "فصل ${position + 1}"
        holder.txtSeasonName.text = displayName

        val episodes = season.episodes
        if (!episodes.isNullOrEmpty()) {
            holder.rvEpisodes.visibility = View.VISIBLE
            // One link per episode in episode order, so index i matches episodes[i].
            val allPlayableUrls = episodes.map { it.safeLink }
            val episodeAdapter = EpisodeAdapter(
                episodes = episodes,
                seriesId = seriesId,
                posterUrl = posterUrl,
                allEpisodeUrls = ArrayList(allPlayableUrls),
                seasonName = displayName,
                watchHistory = watchHistory,
                onEpisodeClick = onEpisodeClick
            )
            holder.rvEpisodes.layoutManager = LinearLayoutManager(holder.itemView.context, RecyclerView.HORIZONTAL, false)
            holder.rvEpisodes.adapter = episodeAdapter

        } else {
            // A null or empty episode list hides the row's list and keeps only the name.
            holder.rvEpisodes.visibility = View.GONE
        }
    }

    override fun getItemCount() = seasons?.size ?: 0
}
