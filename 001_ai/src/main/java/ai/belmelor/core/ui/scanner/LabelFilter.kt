/*
 * Makes label suggestions ignore the typed text: each filtering pass returns the full label list
 * unchanged, and publishing only tells the adapter to refresh.
 */
package ai.belmelor.core.ui.scanner

import android.annotation.SuppressLint
import android.widget.Filter

/**
 * Filter that doesn't actually filter anything - always shows all items.
 */
@SuppressLint("FilterFieldRequiredError")
internal class LabelFilter(
    private val labels: List<String>,
    private val adapter: UnfilteringLabelAdapter,
) : Filter() {
    override fun performFiltering(constraint: CharSequence?): FilterResults {
        val results = FilterResults()
        results.values = labels
        results.count = labels.size
        return results
    }

    override fun publishResults(constraint: CharSequence?, results: FilterResults?) {
        // The results passed in are not read; the adapter already holds the same labels.
        adapter.notifyDataSetChanged()
    }
}
