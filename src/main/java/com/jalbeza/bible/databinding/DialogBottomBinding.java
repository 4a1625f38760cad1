/*
 * Binds the dialog_bottom layout, whose LinearLayout root holds camera, photo and cancel text
 * views. Callers inflate through either overload, which ends in bind. Bind checks that all three
 * text views exist before it builds the object, so every public field is non-null afterwards.
 */
package com.jalbeza.bible.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.jalbeza.bible.R;

public final class DialogBottomBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * This is the same object as rootView, because bind casts the root itself instead of looking it
   * up by id.
   */
  @NonNull
  public final LinearLayout dialogBottom;

  @NonNull
  public final TextView dialogBottomCamera;

  @NonNull
  public final TextView dialogBottomCancel;

  @NonNull
  public final TextView dialogBottomPhoto;

  private DialogBottomBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout dialogBottom,
      @NonNull TextView dialogBottomCamera, @NonNull TextView dialogBottomCancel,
      @NonNull TextView dialogBottomPhoto) {
    this.rootView = rootView;
    this.dialogBottom = dialogBottom;
    this.dialogBottomCamera = dialogBottomCamera;
    this.dialogBottomCancel = dialogBottomCancel;
    this.dialogBottomPhoto = dialogBottomPhoto;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogBottomBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogBottomBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is forced to false here and done by addView below, so the view is added at most once.
    // A true attachToParent needs a non-null parent.
    View root = inflater.inflate(R.layout.dialog_bottom, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogBottomBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      LinearLayout dialogBottom = (LinearLayout) rootView;

      // Lookups run camera, then cancel, then photo, and the first absent one ends the block. For
      // example, if only dialog_bottom_photo is missing, id equals R.id.dialog_bottom_photo when
      // control reaches the throw below.
      id = R.id.dialog_bottom_camera;
      TextView dialogBottomCamera = ViewBindings.findChildViewById(rootView, id);
      if (dialogBottomCamera == null) {
        break missingId;
      }

      id = R.id.dialog_bottom_cancel;
      TextView dialogBottomCancel = ViewBindings.findChildViewById(rootView, id);
      if (dialogBottomCancel == null) {
        break missingId;
      }

      id = R.id.dialog_bottom_photo;
      TextView dialogBottomPhoto = ViewBindings.findChildViewById(rootView, id);
      if (dialogBottomPhoto == null) {
        break missingId;
      }

      return new DialogBottomBinding((LinearLayout) rootView, dialogBottom, dialogBottomCamera,
          dialogBottomCancel, dialogBottomPhoto);
    }
    // getResourceName turns the numeric id into a readable name of the form package:id/entry for
    // the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
