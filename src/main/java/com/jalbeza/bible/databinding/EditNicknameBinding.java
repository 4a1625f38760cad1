/*
 * Binds the edit_nickname layout, a RelativeLayout with a title, a Material text field for the
 * nickname, and cancel and save buttons. Inflate builds the view tree and passes it to bind. Bind
 * resolves the five child views in a fixed order and either returns a fully populated object or
 * throws, naming the first missing id.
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

public final class EditNicknameBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final TextView editTitle;

  @NonNull
  public final TextInputEditText etNickname;

  @NonNull
  public final TextInputLayout nicknameLayout;

  /**
   * The note_cancel and note_save ids are also used by other layouts. The lookup in bind is
   * limited to this root, so it finds this layout's buttons.
   */
  @NonNull
  public final Button noteCancel;

  @NonNull
  public final Button noteSave;

  private EditNicknameBinding(@NonNull RelativeLayout rootView, @NonNull TextView editTitle,
      @NonNull TextInputEditText etNickname, @NonNull TextInputLayout nicknameLayout,
      @NonNull Button noteCancel, @NonNull Button noteSave) {
    this.rootView = rootView;
    this.editTitle = editTitle;
    this.etNickname = etNickname;
    this.nicknameLayout = nicknameLayout;
    this.noteCancel = noteCancel;
    this.noteSave = noteSave;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static EditNicknameBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes no parent, so the root's own layout_ attributes are not turned into layout
    // parameters.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static EditNicknameBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.edit_nickname, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static EditNicknameBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each lookup sets id first, so when the block is left by break, id holds the one that failed.
    // For example, a layout without et_nickname throws with a message ending in id/et_nickname.
    missingId: {
      id = R.id.edit_title;
      TextView editTitle = ViewBindings.findChildViewById(rootView, id);
      if (editTitle == null) {
        break missingId;
      }

      id = R.id.et_nickname;
      TextInputEditText etNickname = ViewBindings.findChildViewById(rootView, id);
      if (etNickname == null) {
        break missingId;
      }

      id = R.id.nickname_layout;
      TextInputLayout nicknameLayout = ViewBindings.findChildViewById(rootView, id);
      if (nicknameLayout == null) {
        break missingId;
      }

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

      // The cast assumes the layout's root is a RelativeLayout; any other root type throws
      // ClassCastException here.
      return new EditNicknameBinding((RelativeLayout) rootView, editTitle, etNickname,
          nicknameLayout, noteCancel, noteSave);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
