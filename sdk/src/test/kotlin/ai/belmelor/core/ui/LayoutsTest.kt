/*
 * Inflates the scanner layout and the manual-dimensions layout through their generated view
 * bindings. For each bound field, it checks that it is the very instance findViewById returns from
 * the binding's root for that id.
 */
package ai.belmelor.core.ui

import ai.belmelor.core.R
import ai.belmelor.core.TestSdk
import ai.belmelor.core.databinding.DialogManualDimensionsBinding
import ai.belmelor.core.databinding.ScannerBinding
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The generated bindings inflate their layouts and find every view they bind. */
@RunWith(RobolectricTestRunner::class)
class LayoutsTest {
    /**
     * The layouts use AppCompat widgets, which need an AppCompat theme on the inflating context.
     */
    private val inflater = LayoutInflater.from(ContextThemeWrapper(TestSdk.context, androidx.appcompat.R.style.Theme_AppCompat))

    @Test
    fun scannerBindingInflates() {
        val b = ScannerBinding.inflate(inflater)
        val root = b.root
        // assertSame checks identity, not just equal content, so each field must be the view in
        // this inflated tree.
        assertSame(b.btnFinishScan, root.findViewById(R.id.btn_finish_scan))
        assertSame(b.btnCancel, root.findViewById(R.id.btn_cancel))
        assertSame(b.barcodeCard, root.findViewById(R.id.barcode_card))
        assertSame(b.warningText, root.findViewById(R.id.warning_text))
        assertSame(b.instructionContainer, root.findViewById(R.id.instruction_container))
        assertSame(b.vignetteOverlay, root.findViewById(R.id.vignette_overlay))
        // The footer is an included layout. Its binding's root is the view that carries the
        // include's id.
        assertSame(b.poweredByFooter.root, root.findViewById(R.id.powered_by_footer))
    }

    @Test
    fun manualDimensionsBindingInflates() {
        val b = DialogManualDimensionsBinding.inflate(inflater)
        assertSame(b.lengthInput, b.root.findViewById(R.id.length_input))
        assertSame(b.widthInput, b.root.findViewById(R.id.width_input))
        assertSame(b.heightInput, b.root.findViewById(R.id.height_input))
        assertSame(b.dimensionCubeView, b.root.findViewById(R.id.dimension_cube_view))
    }
}
