package ai.belmelor.core.ui.scanner

import android.widget.ArrayAdapter
import androidx.annotation.LayoutRes

/**
 * A custom ArrayAdapter that doesn't filter suggestions.
 * Always shows all items regardless of what's typed.
 */
internal class UnfilteringLabelAdapter(
    activity: ScanActivity,
    private val labels: List<String>,
    @LayoutRes resource: Int,
) : ArrayAdapter<String>(activity, resource, labels) {
    /**
     * Each call creates a new filter that wraps the same unfiltered labels.
     */
    override fun getFilter(): LabelFilter {
        return LabelFilter(labels, this)
    }
}
