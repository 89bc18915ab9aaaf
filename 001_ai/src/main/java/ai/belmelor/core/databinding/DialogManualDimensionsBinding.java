/*
 * Builds the manual dimensions dialog's view tree and wraps it. inflate() creates the tree from
 * the layout and hands it to bind(), which looks up the cube view and the height, length and width
 * inputs by ID and stores them with the root. Both entry points end in bind(), so a layout without
 * any of the four IDs fails the same way either way: a NullPointerException naming the first ID
 * that is missing.
 */
package ai.belmelor.core.databinding;

import ai.belmelor.core.R;
import ai.belmelor.core.ui.manual_dimensions.DimensionCubeView;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

/**
 * Holds typed references to the views of R.layout.dialog_manual_dimensions. Every field is
 * non-null once bind() returns.
 */
public final class DialogManualDimensionsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final DimensionCubeView dimensionCubeView;

  @NonNull
  public final EditText heightInput;

  @NonNull
  public final EditText lengthInput;

  @NonNull
  public final EditText widthInput;

  /**
   * Private, so an instance exists only once bind() has found all four views.
   */
  private DialogManualDimensionsBinding(@NonNull LinearLayout rootView,
      @NonNull DimensionCubeView dimensionCubeView, @NonNull EditText heightInput,
      @NonNull EditText lengthInput, @NonNull EditText widthInput) {
    this.rootView = rootView;
    this.dimensionCubeView = dimensionCubeView;
    this.heightInput = heightInput;
    this.lengthInput = lengthInput;
    this.widthInput = widthInput;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * With no parent, the root gets no layout params from a container and is left unattached.
   */
  @NonNull
  public static DialogManualDimensionsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogManualDimensionsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the inflater can build layout params for the root; attaching is
    // done by addView below, and only when attachToParent is true.
    View root = inflater.inflate(R.layout.dialog_manual_dimensions, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogManualDimensionsBinding bind(@NonNull View rootView) {
    // id holds the ID of the first view not found when the block is left by a break.
    int id;
    missingId: {
      id = R.id.dimension_cube_view;
      DimensionCubeView dimensionCubeView = ViewBindings.findChildViewById(rootView, id);
      if (dimensionCubeView == null) {
        break missingId;
      }

      id = R.id.height_input;
      EditText heightInput = ViewBindings.findChildViewById(rootView, id);
      if (heightInput == null) {
        break missingId;
      }

      id = R.id.length_input;
      EditText lengthInput = ViewBindings.findChildViewById(rootView, id);
      if (lengthInput == null) {
        break missingId;
      }

      id = R.id.width_input;
      EditText widthInput = ViewBindings.findChildViewById(rootView, id);
      if (widthInput == null) {
        break missingId;
      }

      // The cast requires the layout's root to be a LinearLayout; any other root throws
      // ClassCastException here.
      return new DialogManualDimensionsBinding((LinearLayout) rootView, dimensionCubeView,
          heightInput, lengthInput, widthInput);
    }
    // getResourceName turns the numeric ID into its readable package:type/name form for the
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
