package ai.belmelor.core.ui.common

import ai.belmelor.core.R
import ai.belmelor.core.shipments.models.Dimensions
import ai.belmelor.core.ui.manual_dimensions.ManualDimensionsDialog
import ai.belmelor.core.ui.scanner.ScanActivity
import android.content.Context
import android.view.MotionEvent
import android.view.WindowManager
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.Filter
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

/**
 * Suspend wrapper for ManualDimensionsDialog.
 * Shows the dialog and suspends until the user saves (after passing the Dimensions to [onSave]) or cancels.
 */
suspend fun showManualDimensionsDialog(context: Context, onSave: (Dimensions) -> Unit) = suspendCancellableCoroutine { cont ->
    ManualDimensionsDialog(
        context,
        onSave = { dims -> onSave(dims); if (cont.isActive) cont.resume(Unit) },
        onDismiss = { if (cont.isActive) cont.resume(Unit) }
    ).show()
}

/**
 * Dialog that prompts the user to name a new shipment before creating it.
 * Returns the entered title or null if discarded.
 *
 * @return The shipment title string, or null if discarded.
 */
suspend fun showShipmentCreationDialog(
    context: Context,
    options: List<ScanActivity.Companion.NamingOption>
): String? = suspendCancellableCoroutine { cont ->
    showShipmentCreationDialog(
        context,
        options,
        onCreate = { title -> if (cont.isActive) cont.resume(title) },
        onDiscard = { if (cont.isActive) cont.resume(null) }
    )
}

fun showShipmentCreationDialog(
    context: Context,
    options: List<ScanActivity.Companion.NamingOption>,
    onCreate: (title: String) -> Unit,
    onDiscard: () -> Unit
) {
    val builder = AlertDialog.Builder(context)

    val container = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(64, 0, 64, 0)
    }

    val labels = options.map { it.label }
    // Always shows every label, regardless of the typed text
    class UnfilteringArrayAdapter(context: Context, labels: List<String>) :
        ArrayAdapter<String>(context, R.layout.dropdown_item, labels) {
        /**
         * This filter ignores the typed constraint and always returns the full label list, so
         * editing the text never narrows the dropdown.
         */
        override fun getFilter(): Filter = object : Filter() {
            override fun performFiltering(constraint: CharSequence?): FilterResults {
                val results = FilterResults()
                results.values = labels
                results.count = labels.size
                return results
            }
            override fun publishResults(constraint: CharSequence?, results: FilterResults?) {
                notifyDataSetChanged()
            }
        }
    }
    val autoComplete = AutoCompleteTextView(context).apply {
        hint = "Enter shipment title"
        // Prefills with the first option's value rather than its label. An empty options list
        // leaves the field blank.
        setText(options.firstOrNull()?.value)
        threshold = 0
        setAdapter(UnfilteringArrayAdapter(context, labels))
        // The position indexes options directly. This holds because labels is mapped in the same
        // order and the filter never reorders or removes entries.
        setOnItemClickListener { _, _, position, _ ->
            setText(options[position].value)
        }
        // The arrow and its touch handling are only added when there is more than one option to
        // pick from.
        if (options.size > 1) {
            setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_dropdown_arrow, 0)
            setOnTouchListener { v, event ->
                val drawableStart = width - compoundPaddingRight
                // Only a release inside the right compound padding, where the arrow is drawn,
                // opens the dropdown. Returning false elsewhere keeps normal text editing.
                if (event.action == MotionEvent.ACTION_UP && event.x >= drawableStart) {
                    v.performClick()
                    showDropDown()
                    true
                } else {
                    false
                }
            }
        }
    }
    container.addView(autoComplete)

    // Because it is not cancelable, back and outside taps are ignored. Only Create or Discard
    // closes the dialog.
    val dialog = builder
        .setTitle("Create New Shipment")
        .setMessage("Enter a title for your new shipment:")
        .setView(container)
        .setPositiveButton("Create", null)
        .setNegativeButton("Discard") { _, _ -> onDiscard() }
        .setCancelable(false)
        .show()

    // Create's listener is set after show, so that a blank title keeps the dialog open.
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
        val title = autoComplete.text.toString().trim()
        // A blank or whitespace-only title only shows a toast; the dialog stays open.
        if (title.isNotEmpty()) {
            dialog.dismiss()
            onCreate(title)
        } else {
            Toast.makeText(context, "Title cannot be empty", Toast.LENGTH_SHORT).show()
        }
    }

    // Pans the window so the soft keyboard does not cover the title field.
    dialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)
}
