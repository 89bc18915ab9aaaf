/*
 * Shows an AlertDialog where the user enters length, width and height, pre-filled from optional
 * initial values that are multiplied by METERS_TO_INCHES and shown with one decimal. Focusing a
 * field highlights the matching edge on dimensionCubeView and clears the other two. A text watcher
 * on each field re-runs updateSaveButton, so Save stays disabled until all three fields hold
 * positive numbers. Pressing Save sets confirmed before dismissing, so the dismiss listener calls
 * onDismiss only when the dialog closes any other way.
 */
package ai.belmelor.core.ui.manual_dimensions

import ai.belmelor.core.databinding.DialogManualDimensionsBinding
import ai.belmelor.core.shipments.models.Dimensions

import android.content.Context
import android.graphics.Color
import android.text.Editable
import android.text.TextWatcher
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.widget.Button
import java.util.Locale

import androidx.appcompat.R
import androidx.appcompat.app.AlertDialog

/**
 * Each call to show builds a new binding and dialog, so one instance can be shown more than once,
 * and onSave or onDismiss runs once per showing.
 */
class ManualDimensionsDialog(
    private val context: Context,
    private val primaryColor: Int = Color.parseColor("#26C8B9"),
    private val dismissable: Boolean = true,
    private val initialLength: Float? = null,
    private val initialWidth: Float? = null,
    private val initialHeight: Float? = null,
    private val onSave: (Dimensions) -> Unit,
    private val onDismiss: (() -> Unit) = {}
) {
    private val METERS_TO_INCHES = 39.3701f
    fun show() {
        val themedContext = ContextThemeWrapper(context, R.style.Theme_AppCompat_Dialog_Alert)
        val binding = DialogManualDimensionsBinding.inflate(LayoutInflater.from(themedContext))

        // Locale.US keeps a dot as the decimal separator so toFloat can parse the text later; for
        // example 0.5 m becomes 19.685 and is shown as "19.7", and a null value leaves the field
        // empty.
        binding.lengthInput.setText(initialLength?.let { "%.1f".format(Locale.US, it * METERS_TO_INCHES) } ?: "")
        binding.widthInput.setText(initialWidth?.let { "%.1f".format(Locale.US, it * METERS_TO_INCHES) } ?: "")
        binding.heightInput.setText(initialHeight?.let { "%.1f".format(Locale.US, it * METERS_TO_INCHES) } ?: "")

        binding.dimensionCubeView.setPrimaryColor(primaryColor)

        binding.lengthInput.setOnFocusChangeListener { _, hasFocus ->
            binding.dimensionCubeView.setLengthFocused(hasFocus)
            if (hasFocus) {
                binding.dimensionCubeView.setWidthFocused(false)
                binding.dimensionCubeView.setHeightFocused(false)
                // The select-all is posted so that it runs after the focus change has been
                // handled.
                binding.lengthInput.post { binding.lengthInput.selectAll() }
            }
        }
        binding.widthInput.setOnFocusChangeListener { _, hasFocus ->
            binding.dimensionCubeView.setWidthFocused(hasFocus)
            if (hasFocus) {
                binding.dimensionCubeView.setLengthFocused(false)
                binding.dimensionCubeView.setHeightFocused(false)
                binding.widthInput.post { binding.widthInput.selectAll() }
            }
        }
        binding.heightInput.setOnFocusChangeListener { _, hasFocus ->
            binding.dimensionCubeView.setHeightFocused(hasFocus)
            if (hasFocus) {
                binding.dimensionCubeView.setLengthFocused(false)
                binding.dimensionCubeView.setWidthFocused(false)
                binding.heightInput.post { binding.heightInput.selectAll() }
            }
        }

        // Shared between the Save handler and the dismiss listener; it must be true before
        // dismiss() runs, or a save would also fire onDismiss.
        var confirmed = false

        val dialog = AlertDialog.Builder(themedContext)
            .setTitle("Manual Measurements")
            .setView(binding.root)
            .setPositiveButton("Save", null)
            .setNegativeButton("Skip") { _, _ -> }
            .setOnDismissListener {
                if (!confirmed) onDismiss()
            }
            .create()

        // This only stops a touch outside the dialog from closing it; the dialog stays cancelable
        // in other ways.
        if (!dismissable) {
            dialog.setCanceledOnTouchOutside(false)
        }
        dialog.show()

        val saveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
        val skipButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE)
        skipButton.setTextColor(primaryColor)

        listOf(binding.lengthInput, binding.widthInput, binding.heightInput).forEach { input ->
            input.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
                override fun afterTextChanged(s: Editable?) {
                    updateSaveButton(saveButton, binding)
                }
            })
        }

        // Sets the starting state, since the watchers fire only on later edits; with no initial
        // values Save starts disabled and grey.
        updateSaveButton(saveButton, binding)

        saveButton.setOnClickListener {
            // toFloat cannot fail here because Save is enabled only when isAllFilled has parsed
            // all three fields.
            val l = binding.lengthInput.text.toString().toFloat()
            val w = binding.widthInput.text.toString().toFloat()
            val h = binding.heightInput.text.toString().toFloat()
            confirmed = true
            val dims = Dimensions(l, w, h)
            onSave(dims)
            dialog.dismiss()
        }

        binding.lengthInput.requestFocus()
        dialog.window?.setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
    }

    // A field counts as filled only if its text parses as a float greater than zero, so empty
    // text, "0", "-3" or "abc" all return false, while "12.5" returns true.
    private fun isAllFilled(binding: DialogManualDimensionsBinding): Boolean {
        return listOf(binding.lengthInput, binding.widthInput, binding.heightInput)
            .all { it.text?.toString()?.toFloatOrNull()?.let { v -> v > 0f } ?: false }
    }

    private fun updateSaveButton(saveButton: Button, binding: DialogManualDimensionsBinding) {
        val enabled = isAllFilled(binding)
        saveButton.isEnabled = enabled
        saveButton.setTextColor(if (enabled) primaryColor else Color.GRAY)
    }
}
