/*
 * Wraps the inflated cross_reference_layout view tree and keeps a typed reference to its one
 * checkbox, so callers avoid repeated id lookups. Both inflate overloads end in bind. Bind is the
 * only place an instance is built, and it fails at once if the checkbox is absent.
 */
package com.jalbeza.bible.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.jalbeza.bible.R;

public final class CrossReferenceLayoutBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final CheckBox cbCrossReference;

  private CrossReferenceLayoutBinding(@NonNull LinearLayout rootView,
      @NonNull CheckBox cbCrossReference) {
    this.rootView = rootView;
    this.cbCrossReference = cbCrossReference;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CrossReferenceLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CrossReferenceLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with parent but attach set to false lets the parent supply layout parameters while
    // this method keeps control of attachment, so attachToParent true needs a non-null parent.
    View root = inflater.inflate(R.layout.cross_reference_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CrossReferenceLayoutBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // When the view is missing, the labelled block is left early and id still names the view that
    // was not found.
    missingId: {
      id = R.id.cb_cross_reference;
      CheckBox cbCrossReference = ViewBindings.findChildViewById(rootView, id);
      if (cbCrossReference == null) {
        break missingId;
      }

      return new CrossReferenceLayoutBinding((LinearLayout) rootView, cbCrossReference);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
