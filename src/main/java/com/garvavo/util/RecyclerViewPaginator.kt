package com.garvavo.util

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

abstract class RecyclerViewPaginator(
    private val layoutManager: RecyclerView.LayoutManager,
    private val threshold: Int = 5
) :
    RecyclerView.OnScrollListener() {
    /**
     * Checks if the next page is currently downloading or not.
     *
     * @return Boolean. true if the next page is currently being downloaded.
     */
    abstract fun isLoading(): Boolean

    /**
     * Checks if the last page has been loaded or not.
     *
     * @return Boolean. true if the last page has been loaded.
     */
    abstract fun isLastPageLoaded(): Boolean

    /**
     * Defines how to load the next page.
     */
    abstract fun loadMore()

    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        super.onScrolled(recyclerView, dx, dy)

        // Only forward scrolls (dy of 1 or more) can start a load. Scrolling back or a zero-delta
        // callback never triggers one.
        if (dy < 1) return

        // Skipping while a load is in flight stops one scroll burst from requesting the same page
        // several times.
        if (!isLoading() && !isLastPageLoaded()) {
            // For a layout manager that is neither grid nor linear, the position stays 0 and only
            // childCount is compared.
            var firstVisibleItemPosition = 0
            if (layoutManager is GridLayoutManager) {
                firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition()
            } else if (layoutManager is LinearLayoutManager) {
                firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition()
            }

            // With 20 items, threshold 5, first visible 10 and 6 children on screen, 10 + 6 = 16
            // >= 15, so the next page loads.
            if (firstVisibleItemPosition + layoutManager.childCount >=
                layoutManager.itemCount - threshold
            ) {
                loadMore()
            }
        }

    }
}
