/*
 * Shows a season's episodes as focusable rows, each with a title and a fill bar sized by how much
 * of the episode was watched. The saved position and duration are read from HistoryManager under a
 * key made from the episode id or its link. When nothing is stored locally, they come from the
 * watchHistory list instead. A click passes the link, a season-prefixed title and that same key to
 * onEpisodeClick. Focus enlarges the row and scrolls the nearest NestedScrollView so the row sits
 * in its centre.
 */
package com.example.hamdeltv

import android.graphics.Rect
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.RecyclerView

class EpisodeAdapter(
    private val episodes: List<EpisodeModel>,
    private val seriesId: Int,
    private val posterUrl: String?,
    private val allEpisodeUrls: ArrayList<String>,
    private val seasonName: String,
    private val watchHistory: List<HistoryItem>? = null,
    private val onEpisodeClick: (url: String, title: String, historyKey: String) -> Unit
) : RecyclerView.Adapter<EpisodeAdapter.EpisodeViewHolder>() {

    class EpisodeViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val txtTitle: TextView = itemView.findViewById(R.id.txtEpisodeTitle)
        val viewFill: View = itemView.findViewById(R.id.viewProgressFill)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): EpisodeViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_episode, parent, false)
        return EpisodeViewHolder(view)
    }

    override fun onBindViewHolder(holder: EpisodeViewHolder, position: Int) {
        val episode = episodes[position]
        // With no episodeName, the title falls back to a label with the one-based index, so
        // position 0 is labelled 1.
        holder.txtTitle.text = episode.episodeName ?: "قسمت ${position + 1}"

        val context = holder.itemView.context
        val historyManager = HistoryManager(context)
        val safeLink = episode.safeLink
        val episodeId = episode.id
        
        // استخدام الـ ID كمفتاح إذا وجد، وإلا الرابط
        val historyKey = if (episodeId != null && episodeId != 0) episodeId.toString() else safeLink

        // The same key is later handed to onEpisodeClick, so the lookup here and the callback
        // refer to one history entry.
        var savedPos = historyManager.getSavedPosition(historyKey)
        var dur = historyManager.getDuration(historyKey)

        // لو مفيش حفظ محلي، ندور في سجل المشاهدة اللي جاي من السيرفر (لو المفاتيح زي بعض)
        if (savedPos == 0L && episodeId != null) {
            // Entries are matched by the id text only, so an entry stored under a link is never
            // found here.
            val serverHistory = watchHistory?.find { it.key == episodeId.toString() }
            if (serverHistory != null) {
                savedPos = serverHistory.position
                dur = serverHistory.duration
            }
        }

        if (savedPos > 0 && dur > 0) {
            // Example: a position of 30000 with a duration of 120000 gives 25, and a position past
            // the duration is capped at 100.
            val percent = ((savedPos.toFloat() / dur) * 100).toInt().coerceIn(0, 100)
            holder.viewFill.visibility = View.VISIBLE
            
            // The width is read in a post so it is taken after layout, because a fresh row can
            // report 0 while binding; a row 400 wide at 25 gets a fill 100 wide.
            holder.itemView.post {
                val totalWidth = holder.itemView.width 
                if (totalWidth > 0) {
                    val fillWidth = (totalWidth * percent) / 100
                    val params = holder.viewFill.layoutParams
                    params.width = fillWidth
                    holder.viewFill.layoutParams = params
                    holder.viewFill.requestLayout()
                }
            }
        } else {
            // Holders are recycled, so the fill width is reset here or the previous row's bar
            // would show through.
            holder.viewFill.visibility = View.GONE
            val params = holder.viewFill.layoutParams
            params.width = 0
            holder.viewFill.layoutParams = params
        }

        holder.itemView.setOnClickListener {
            // Rows with an empty link ignore clicks.
            if (safeLink.isNotEmpty()) {
                onEpisodeClick(safeLink, "$seasonName - ${episode.episodeName ?: "قسمت ${position + 1}"}", historyKey)
            }
        }

        holder.itemView.setOnFocusChangeListener { v, hasFocus ->
            if (hasFocus) {
                v.animate().scaleX(1.05f).scaleY(1.05f).setDuration(150).start()
                scrollToCenter(v)
            } else {
                v.animate().scaleX(1.0f).scaleY(1.0f).setDuration(150).start()
            }
        }
    }

    override fun getItemCount(): Int = episodes.size

    /**
     * Climbs the ancestors to the first NestedScrollView, maps the row's rect into its coordinates
     * and scrolls so the row's centre meets the viewport's centre. Example: a top of 900, a parent
     * height of 600 and a row height of 100 give y = 650. With no such ancestor it does nothing.
     */
    private fun scrollToCenter(view: View) {
        try {
            var parent = view.parent
            while (parent != null) {
                if (parent is NestedScrollView) {
                    val rect = Rect()
                    view.getDrawingRect(rect)
                    parent.offsetDescendantRectToMyCoords(view, rect)
                    val y = rect.top - (parent.height / 2) + (view.height / 2)
                    parent.smoothScrollTo(0, y)
                    break
                }
                parent = parent.parent
            }
        } catch (e: Exception) {}
    }
}
