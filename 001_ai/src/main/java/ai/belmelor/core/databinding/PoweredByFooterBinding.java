/*
 * Wraps the powered-by footer layout, whose root is its only view, so the binding holds just that
 * TextView and looks up no children.
 */
package ai.belmelor.core.databinding;

import ai.belmelor.core.R;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

/**
 * Holds the root of R.layout.powered_by_footer, a single TextView with no IDs of its own.
 */
public final class PoweredByFooterBinding implements ViewBinding {
  @NonNull
  private final TextView rootView;

  private PoweredByFooterBinding(@NonNull TextView rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public TextView getRoot() {
    return rootView;
  }

  @NonNull
  public static PoweredByFooterBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PoweredByFooterBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent supplies layout params only; the view is attached through addView, and only when
    // attachToParent is true.
    View root = inflater.inflate(R.layout.powered_by_footer, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PoweredByFooterBinding bind(@NonNull View rootView) {
    // A null root fails at once with a NullPointerException whose message names rootView.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // Throws ClassCastException if the layout's root is not a TextView.
    return new PoweredByFooterBinding((TextView) rootView);
  }
}
