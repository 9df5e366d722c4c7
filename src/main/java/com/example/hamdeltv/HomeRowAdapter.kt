/*
 * Backs the vertical list of home sections. Each section shows a title and its own horizontal
 * MovieAdapter list. A row that is not loaded yet shows a shimmer and asks the caller to load it
 * through onFetchData(row, position). Once it is loaded, its movies are shown and its MovieAdapter
 * is kept for as long as the holder stays bound to the same row instance. Every inner list shares
 * one view pool. Each list's horizontal scroll state is saved by adapter position when its holder
 * is recycled and restored when that position is bound again.
 */
package com.example.hamdeltv

import android.os.Parcelable
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.facebook.shimmer.ShimmerFrameLayout

class HomeRowAdapter(
    private val rows: List<HomeRowModel>,
    private val onFetchData: (HomeRowModel, Int) -> Unit,
    private val onMoreClick: (HomeRowModel) -> Unit
) : RecyclerView.Adapter<HomeRowAdapter.RowViewHolder>() {

    /**
     * One pool is shared by every row's horizontal list, so item views recycle across rows; the
     * poster type keeps up to 20.
     */
    private val viewPool = RecyclerView.RecycledViewPool().apply {
        setMaxRecycledViews(MovieAdapter.TYPE_MOVIE, 20)
    }
    /**
     * Keyed by adapter position. A stored null still counts as present for containsKey in
     * onBindViewHolder.
     */
    private val scrollStates = HashMap<Int, Parcelable?>()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RowViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.row_section, parent, false)
        val holder = RowViewHolder(view)

        holder.rvRowList.layoutManager = LinearLayoutManager(parent.context, LinearLayoutManager.HORIZONTAL, false).apply {
            // Lets the nested list prefetch six posters when the row is about to scroll into view
            // in the outer list.
            initialPrefetchItemCount = 6
        }
        holder.rvRowList.setRecycledViewPool(viewPool)
        holder.rvRowList.setHasFixedSize(true)
        // With no animator, updateMovies changes show at once with no change animation.
        holder.rvRowList.itemAnimator = null
        holder.rvRowList.isFocusable = false
        // The inner list does not take focus itself; focus goes to its poster children first.
        holder.rvRowList.descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS

        return holder
    }

    override fun onViewRecycled(holder: RowViewHolder) {
        super.onViewRecycled(holder)
        // Read while the holder still has a position; a holder without one saves nothing.
        val pos = holder.bindingAdapterPosition
        if (pos != RecyclerView.NO_POSITION) {
            val layoutManager = holder.rvRowList.layoutManager
            if (layoutManager != null) {
                scrollStates[pos] = layoutManager.onSaveInstanceState()
            }
        }
    }

    override fun onBindViewHolder(holder: RowViewHolder, position: Int) {
        val row = rows[position]

        // Force Persian Title & RTL
        holder.txtTitle.text = row.title
        holder.txtTitle.visibility = View.VISIBLE
        holder.txtTitle.gravity = Gravity.RIGHT or Gravity.CENTER_VERTICAL
        holder.txtTitle.layoutDirection = View.LAYOUT_DIRECTION_RTL
        holder.rvRowList.layoutDirection = View.LAYOUT_DIRECTION_RTL

        // A row that is loaded but has no movies goes to the else branch. It keeps the shimmer,
        // and onFetchData is not called again for it because isLoaded is true.
        if (row.isLoaded && row.movies.isNotEmpty()) {
            if (holder.shimmer.visibility == View.VISIBLE) {
                holder.shimmer.stopShimmer()
                holder.shimmer.visibility = View.GONE
            }

            holder.rvRowList.visibility = View.VISIBLE

            // Rows of type "RECENT" are built without the more button.
            val showBtn = row.type != "RECENT"

            // چک می‌کنیم ببینیم آدپتر قبلاً ست شده یا نه؟
            // اگر شده و تعداد آیتم‌هایش همخوانی دارد، آپدیت نمی‌کنیم.
            val currentAdapter = holder.rvRowList.adapter

            // The adapter is reused only for the row it was built for; another row gets its own,
            // with its posts, more-button setting and target.
            if (currentAdapter is MovieAdapter && holder.boundRow === row) {
                // آپدیت هوشمند → فقط داده‌ جدید را به آدپتر موجود می‌دهیم
                if (currentAdapter.itemCount != row.movies.size) {
                    // Only a change in count pushes data. For example, a row that grows from 10 to
                    // 20 movies is updated, but a list with the same size and new content is not.
                    currentAdapter.updateMovies(row.movies)
                }
            } else {
                // اولین بار ساخت آدپتر
                val adapter = MovieAdapter(
                    movies = row.movies.toMutableList(),
                    showMoreButton = showBtn,
                    showProgress = false,
                    onMoreClick = { onMoreClick(row) }
                )
                // RecyclerView holds back restoring the saved layout state until this adapter has
                // items.
                adapter.stateRestorationPolicy = RecyclerView.Adapter.StateRestorationPolicy.PREVENT_WHEN_EMPTY
                holder.rvRowList.adapter = adapter
                // Compared by reference (===), so an equal but distinct HomeRowModel instance
                // still gets a new adapter.
                holder.boundRow = row
            }

            // Restore Scroll
            if (scrollStates.containsKey(position)) {
                val savedState = scrollStates[position]
                // Runs for a reused adapter too, so a rebound row returns to its saved scroll
                // point.
                holder.rvRowList.layoutManager?.onRestoreInstanceState(savedState)
            } else if (holder.rvRowList.computeHorizontalScrollOffset() == 0) {
                 // فقط اگر پوزیشن اولیه است اسکرول کن
                 holder.rvRowList.scrollToPosition(0)
            }

        } else {
            // Loading state
            holder.rvRowList.visibility = View.INVISIBLE
            // INVISIBLE, not GONE, keeps the list's space while the shimmer shows over the
            // section.
            holder.shimmer.visibility = View.VISIBLE
            holder.shimmer.startShimmer()

            // Every bind of a row that is not loaded calls onFetchData again, for example when it
            // scrolls off and back before its data arrives.
            if (!row.isLoaded) onFetchData(row, position)
        }
    }

    override fun getItemCount(): Int = rows.size

    override fun getItemId(position: Int): Long {
        // Item ids come from the row's id.
        return rows[position].id.toLong()
    }

    class RowViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val txtTitle: TextView = itemView.findViewById(R.id.txtRowTitle)
        val rvRowList: RecyclerView = itemView.findViewById(R.id.rvRowList)
        val shimmer: ShimmerFrameLayout = itemView.findViewById(R.id.rowShimmer)
        /**
         * Set only when a new MovieAdapter is attached, and used for the reuse check above.
         */
        var boundRow: HomeRowModel? = null
    }
}
