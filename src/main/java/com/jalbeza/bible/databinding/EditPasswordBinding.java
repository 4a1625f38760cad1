/*
 * Binds edit_password, a RelativeLayout with a title, two Material text fields with their
 * TextInputLayouts for the new and old password, and cancel and save buttons. Inflate builds the
 * tree, and bind checks seven child ids in order. Bind either returns a populated object or throws
 * a NullPointerException naming the first missing id, so every public field is non-null once an
 * instance exists.
 */
package com.jalbeza.bible.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.jalbeza.bible.R;

public final class EditPasswordBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final TextView editTitle;

  /**
   * etPassword and etPasswordOld have the same type, so only their ids tell them apart; swapping
   * the ids in the layout would quietly swap the fields.
   */
  @NonNull
  public final TextInputEditText etPassword;

  @NonNull
  public final TextInputEditText etPasswordOld;

  @NonNull
  public final Button noteCancel;

  @NonNull
  public final Button noteSave;

  @NonNull
  public final TextInputLayout passwordLayout;

  @NonNull
  public final TextInputLayout passwordLayoutOld;

  private EditPasswordBinding(@NonNull RelativeLayout rootView, @NonNull TextView editTitle,
      @NonNull TextInputEditText etPassword, @NonNull TextInputEditText etPasswordOld,
      @NonNull Button noteCancel, @NonNull Button noteSave,
      @NonNull TextInputLayout passwordLayout, @NonNull TextInputLayout passwordLayoutOld) {
    this.rootView = rootView;
    this.editTitle = editTitle;
    this.etPassword = etPassword;
    this.etPasswordOld = etPasswordOld;
    this.noteCancel = noteCancel;
    this.noteSave = noteSave;
    this.passwordLayout = passwordLayout;
    this.passwordLayoutOld = passwordLayoutOld;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static EditPasswordBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes a null parent and false, so the result is detached and its root layout attributes are
    // not applied.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static EditPasswordBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attachment happens only through addView below, and only when asked. attachToParent true
    // needs a non-null parent.
    View root = inflater.inflate(R.layout.edit_password, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static EditPasswordBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // The block runs the lookups top to bottom and breaks at the first null, so code after it sees
    // id set to the lookup that failed.
    missingId: {
      id = R.id.edit_title;
      TextView editTitle = ViewBindings.findChildViewById(rootView, id);
      if (editTitle == null) {
        break missingId;
      }

      id = R.id.et_password;
      TextInputEditText etPassword = ViewBindings.findChildViewById(rootView, id);
      if (etPassword == null) {
        break missingId;
      }

      id = R.id.et_password_old;
      TextInputEditText etPasswordOld = ViewBindings.findChildViewById(rootView, id);
      if (etPasswordOld == null) {
        break missingId;
      }

      // The note_cancel and note_save ids are also used in other layouts. Limiting the search to
      // rootView binds these fields to this layout's buttons.
      id = R.id.note_cancel;
      Button noteCancel = ViewBindings.findChildViewById(rootView, id);
      if (noteCancel == null) {
        break missingId;
      }

      id = R.id.note_save;
      Button noteSave = ViewBindings.findChildViewById(rootView, id);
      if (noteSave == null) {
        break missingId;
      }

      id = R.id.password_layout;
      TextInputLayout passwordLayout = ViewBindings.findChildViewById(rootView, id);
      if (passwordLayout == null) {
        break missingId;
      }

      id = R.id.password_layout_old;
      TextInputLayout passwordLayoutOld = ViewBindings.findChildViewById(rootView, id);
      if (passwordLayoutOld == null) {
        break missingId;
      }

      return new EditPasswordBinding((RelativeLayout) rootView, editTitle, etPassword,
          etPasswordOld, noteCancel, noteSave, passwordLayout, passwordLayoutOld);
    }
    // Example: if et_password_old is absent, id is R.id.et_password_old, and the message reads
    // Missing required view with ID: followed by package:id/et_password_old.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
