/*
 * Binds the change_password layout: a LinearLayout root, also exposed as dialogPassword, holding
 * three TextInputEditText fields. The inflate overloads inflate the layout without attaching it,
 * add it to a parent only when asked, and then call bind. bind looks up the old, one and two
 * fields in that order and throws naming the first id it cannot find.
 */
package com.jalbeza.bible.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.textfield.TextInputEditText;
import com.jalbeza.bible.R;

public final class ChangePasswordBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Refers to the root itself, assigned in bind without a lookup, so it is identical to what
   * getRoot returns.
   */
  @NonNull
  public final LinearLayout dialogPassword;

  /**
   * The three edit fields must be the Material TextInputEditText class; a plain EditText with the
   * same id would fail the typed assignment in bind with ClassCastException.
   */
  @NonNull
  public final TextInputEditText dialogPasswordOld;

  @NonNull
  public final TextInputEditText dialogPasswordOne;

  @NonNull
  public final TextInputEditText dialogPasswordTwo;

  private ChangePasswordBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout dialogPassword, @NonNull TextInputEditText dialogPasswordOld,
      @NonNull TextInputEditText dialogPasswordOne, @NonNull TextInputEditText dialogPasswordTwo) {
    this.rootView = rootView;
    this.dialogPassword = dialogPassword;
    this.dialogPasswordOld = dialogPasswordOld;
    this.dialogPasswordOne = dialogPasswordOne;
    this.dialogPasswordTwo = dialogPasswordTwo;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ChangePasswordBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ChangePasswordBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated with attachToRoot false, so parent only shapes the LayoutParams, and the root is
    // not yet in any hierarchy.
    View root = inflater.inflate(R.layout.change_password, parent, false);
    if (attachToParent) {
      // Requires a non-null parent whenever attachToParent is true.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ChangePasswordBinding bind(@NonNull View rootView) {
    // Stops at the first missing view; id then names it in the error.
    int id;
    missingId: {
      // The cast happens before the lookups, so a wrong root type fails here before any missing-id
      // check.
      LinearLayout dialogPassword = (LinearLayout) rootView;

      // dialog_password_old is checked first; if it and dialog_password_two were both absent, only
      // dialog_password_old would be named.
      id = R.id.dialog_password_old;
      TextInputEditText dialogPasswordOld = ViewBindings.findChildViewById(rootView, id);
      if (dialogPasswordOld == null) {
        break missingId;
      }

      id = R.id.dialog_password_one;
      TextInputEditText dialogPasswordOne = ViewBindings.findChildViewById(rootView, id);
      if (dialogPasswordOne == null) {
        break missingId;
      }

      id = R.id.dialog_password_two;
      TextInputEditText dialogPasswordTwo = ViewBindings.findChildViewById(rootView, id);
      if (dialogPasswordTwo == null) {
        break missingId;
      }

      // Reached only when all three lookups returned non-null views.
      return new ChangePasswordBinding((LinearLayout) rootView, dialogPassword, dialogPasswordOld,
          dialogPasswordOne, dialogPasswordTwo);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
