/*
 * Binds edit_note_layout, a RelativeLayout holding a note title, an editable content box, a public
 * checkbox, and copy, save and cancel buttons. Either inflate overload builds the view tree and
 * hands it to bind. Bind fetches six children in a fixed order and builds the object only when all
 * are found; otherwise it throws with the first absent id. Fields are final and set once in the
 * private constructor.
 */
package com.jalbeza.bible.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.jalbeza.bible.R;

public final class EditNoteLayoutBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final CheckBox cbPublic;

  @NonNull
  public final Button noteCancel;

  /**
   * This is a plain EditText, unlike the Material text fields used by the nickname and password
   * bindings.
   */
  @NonNull
  public final EditText noteContent;

  @NonNull
  public final Button noteCopy;

  @NonNull
  public final Button noteSave;

  @NonNull
  public final TextView noteTitle;

  private EditNoteLayoutBinding(@NonNull RelativeLayout rootView, @NonNull CheckBox cbPublic,
      @NonNull Button noteCancel, @NonNull EditText noteContent, @NonNull Button noteCopy,
      @NonNull Button noteSave, @NonNull TextView noteTitle) {
    this.rootView = rootView;
    this.cbPublic = cbPublic;
    this.noteCancel = noteCancel;
    this.noteContent = noteContent;
    this.noteCopy = noteCopy;
    this.noteSave = noteSave;
    this.noteTitle = noteTitle;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static EditNoteLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static EditNoteLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The root is created with the parent only for its layout parameters. It is added by hand
    // below when attachToParent is true, which then requires a non-null parent.
    View root = inflater.inflate(R.layout.edit_note_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static EditNoteLayoutBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      id = R.id.cb_public;
      // findChildViewById is generic, so the cast to CheckBox happens at this assignment. A view
      // with this id but of another type throws ClassCastException instead of giving null.
      CheckBox cbPublic = ViewBindings.findChildViewById(rootView, id);
      if (cbPublic == null) {
        break missingId;
      }

      id = R.id.note_cancel;
      Button noteCancel = ViewBindings.findChildViewById(rootView, id);
      if (noteCancel == null) {
        break missingId;
      }

      id = R.id.note_content;
      EditText noteContent = ViewBindings.findChildViewById(rootView, id);
      if (noteContent == null) {
        break missingId;
      }

      id = R.id.note_copy;
      Button noteCopy = ViewBindings.findChildViewById(rootView, id);
      if (noteCopy == null) {
        break missingId;
      }

      id = R.id.note_save;
      Button noteSave = ViewBindings.findChildViewById(rootView, id);
      if (noteSave == null) {
        break missingId;
      }

      id = R.id.note_title;
      TextView noteTitle = ViewBindings.findChildViewById(rootView, id);
      if (noteTitle == null) {
        break missingId;
      }

      return new EditNoteLayoutBinding((RelativeLayout) rootView, cbPublic, noteCancel, noteContent,
          noteCopy, noteSave, noteTitle);
    }
    // Reached only through break, so id is whichever of the six lookups returned null first, such
    // as note_copy when note_content was found but note_copy was not.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
