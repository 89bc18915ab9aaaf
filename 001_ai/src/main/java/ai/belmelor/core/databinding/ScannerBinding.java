/*
 * Wraps the views of the scanner layout so callers get typed, non-null references instead of
 * looking each one up. The inflate methods build the view tree from the layout resource and pass
 * its root to bind. bind finds each required child by ID, wraps the footer in its own nested
 * binding, and builds one immutable holder. getRoot returns the top FrameLayout, which is also
 * exposed as scanningRoot. If any required view is absent, bind throws instead of returning a
 * partial binding.
 */
package ai.belmelor.core.databinding;

import ai.belmelor.core.R;
import ai.belmelor.core.ui.scanner.ScanVignetteOverlayView;
import ai.belmelor.core.ui.scanner.StopButton;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class ScannerBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final CardView barcodeCard;

  @NonNull
  public final TextView barcodeHeader;

  @NonNull
  public final TextView barcodeText;

  @NonNull
  public final TextView barcodeType;

  @NonNull
  public final Button btnCancel;

  @NonNull
  public final StopButton btnFinishScan;

  @NonNull
  public final View instructionBackground;

  @NonNull
  public final FrameLayout instructionContainer;

  @NonNull
  public final FrameLayout instructionOverlay;

  @NonNull
  public final TextView instructionText;

  /**
   * This is a nested binding over the footer's own children, not a plain view.
   */
  @NonNull
  public final PoweredByFooterBinding poweredByFooter;

  /**
   * This is the same object as rootView, because bind casts the root itself instead of searching
   * for it.
   */
  @NonNull
  public final FrameLayout scanningRoot;

  @NonNull
  public final ScanVignetteOverlayView vignetteOverlay;

  @NonNull
  public final CardView warningCard;

  @NonNull
  public final TextView warningText;

  private ScannerBinding(@NonNull FrameLayout rootView, @NonNull CardView barcodeCard,
      @NonNull TextView barcodeHeader, @NonNull TextView barcodeText, @NonNull TextView barcodeType,
      @NonNull Button btnCancel, @NonNull StopButton btnFinishScan,
      @NonNull View instructionBackground, @NonNull FrameLayout instructionContainer,
      @NonNull FrameLayout instructionOverlay, @NonNull TextView instructionText,
      @NonNull PoweredByFooterBinding poweredByFooter, @NonNull FrameLayout scanningRoot,
      @NonNull ScanVignetteOverlayView vignetteOverlay, @NonNull CardView warningCard,
      @NonNull TextView warningText) {
    this.rootView = rootView;
    this.barcodeCard = barcodeCard;
    this.barcodeHeader = barcodeHeader;
    this.barcodeText = barcodeText;
    this.barcodeType = barcodeType;
    this.btnCancel = btnCancel;
    this.btnFinishScan = btnFinishScan;
    this.instructionBackground = instructionBackground;
    this.instructionContainer = instructionContainer;
    this.instructionOverlay = instructionOverlay;
    this.instructionText = instructionText;
    this.poweredByFooter = poweredByFooter;
    this.scanningRoot = scanningRoot;
    this.vignetteOverlay = vignetteOverlay;
    this.warningCard = warningCard;
    this.warningText = warningText;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ScannerBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the inflater cannot build LayoutParams for the layout's root element. Use
    // the three-argument form when the view will live inside a known container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ScannerBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // The layout is always inflated unattached and added afterwards, so the returned view is the
    // layout's own root and not the parent. Passing the parent still lets the inflater build
    // matching LayoutParams.
    View root = inflater.inflate(R.layout.scanner, parent, false);
    // When attachToParent is true, parent must be non-null.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ScannerBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each lookup stores its ID in id before searching. A failed lookup breaks out of this
    // labelled block with id still naming the view that was missing, and the message after the
    // block reports it. Only reaching the return inside the block avoids the throw. For example,
    // if a layout variant lacks warning_text, id holds R.id.warning_text when the break happens.
    missingId: {
      id = R.id.barcode_card;
      CardView barcodeCard = ViewBindings.findChildViewById(rootView, id);
      if (barcodeCard == null) {
        break missingId;
      }

      id = R.id.barcode_header;
      TextView barcodeHeader = ViewBindings.findChildViewById(rootView, id);
      if (barcodeHeader == null) {
        break missingId;
      }

      id = R.id.barcode_text;
      TextView barcodeText = ViewBindings.findChildViewById(rootView, id);
      if (barcodeText == null) {
        break missingId;
      }

      id = R.id.barcode_type;
      TextView barcodeType = ViewBindings.findChildViewById(rootView, id);
      if (barcodeType == null) {
        break missingId;
      }

      id = R.id.btn_cancel;
      Button btnCancel = ViewBindings.findChildViewById(rootView, id);
      if (btnCancel == null) {
        break missingId;
      }

      id = R.id.btn_finish_scan;
      StopButton btnFinishScan = ViewBindings.findChildViewById(rootView, id);
      if (btnFinishScan == null) {
        break missingId;
      }

      id = R.id.instruction_background;
      View instructionBackground = ViewBindings.findChildViewById(rootView, id);
      if (instructionBackground == null) {
        break missingId;
      }

      id = R.id.instruction_container;
      FrameLayout instructionContainer = ViewBindings.findChildViewById(rootView, id);
      if (instructionContainer == null) {
        break missingId;
      }

      id = R.id.instruction_overlay;
      FrameLayout instructionOverlay = ViewBindings.findChildViewById(rootView, id);
      if (instructionOverlay == null) {
        break missingId;
      }

      id = R.id.instruction_text;
      TextView instructionText = ViewBindings.findChildViewById(rootView, id);
      if (instructionText == null) {
        break missingId;
      }

      id = R.id.powered_by_footer;
      // The footer is looked up as a plain View and then handed to PoweredByFooterBinding.bind,
      // which resolves the footer's own children.
      View poweredByFooter = ViewBindings.findChildViewById(rootView, id);
      if (poweredByFooter == null) {
        break missingId;
      }
      PoweredByFooterBinding binding_poweredByFooter = PoweredByFooterBinding.bind(poweredByFooter);

      // This cast assumes the layout's root element is a FrameLayout. Any other root type fails
      // here with a ClassCastException.
      FrameLayout scanningRoot = (FrameLayout) rootView;

      id = R.id.vignette_overlay;
      ScanVignetteOverlayView vignetteOverlay = ViewBindings.findChildViewById(rootView, id);
      if (vignetteOverlay == null) {
        break missingId;
      }

      id = R.id.warning_card;
      CardView warningCard = ViewBindings.findChildViewById(rootView, id);
      if (warningCard == null) {
        break missingId;
      }

      id = R.id.warning_text;
      TextView warningText = ViewBindings.findChildViewById(rootView, id);
      if (warningText == null) {
        break missingId;
      }

      // The root is passed twice, once as rootView and once as scanningRoot, so both fields point
      // to the same view.
      return new ScannerBinding((FrameLayout) rootView, barcodeCard, barcodeHeader, barcodeText,
          barcodeType, btnCancel, btnFinishScan, instructionBackground, instructionContainer,
          instructionOverlay, instructionText, binding_poweredByFooter, scanningRoot, vignetteOverlay,
          warningCard, warningText);
    }
    // The numeric id is turned into its resource name so the message identifies the missing view
    // readably. This happens only when the block was left through a break.
    String missingId = rootView.getResources().getResourceName(id);
    // The failure is raised as an unchecked NullPointerException. A layout that lacks a required
    // ID therefore fails when bind is called, not later when a field is used.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
