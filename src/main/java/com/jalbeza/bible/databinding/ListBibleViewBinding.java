/*
 * Binds the list_bible_view layout, a RelativeLayout root with a DownloadButton, two text views,
 * two image views and a Button below it, to typed fields. inflate creates the tree and passes it
 * to bind. bind performs six id lookups in order, and it takes bookItemLayout to be the root view
 * itself. getRoot and bookItemLayout therefore return the same object.
 */
package com.jalbeza.bible.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.jalbeza.audio.DownloadButton;
import com.jalbeza.bible.R;

public final class ListBibleViewBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final DownloadButton bibleDownload;

  @NonNull
  public final TextView bibleFullName;

  /**
   * The same object that getRoot returns, not a separate descendant.
   */
  @NonNull
  public final RelativeLayout bookItemLayout;

  @NonNull
  public final ImageView groupIndicator;

  @NonNull
  public final TextView groupName;

  @NonNull
  public final Button selectBible;

  @NonNull
  public final ImageView setting;

  private ListBibleViewBinding(@NonNull RelativeLayout rootView,
      @NonNull DownloadButton bibleDownload, @NonNull TextView bibleFullName,
      @NonNull RelativeLayout bookItemLayout, @NonNull ImageView groupIndicator,
      @NonNull TextView groupName, @NonNull Button selectBible, @NonNull ImageView setting) {
    this.rootView = rootView;
    this.bibleDownload = bibleDownload;
    this.bibleFullName = bibleFullName;
    this.bookItemLayout = bookItemLayout;
    this.groupIndicator = groupIndicator;
    this.groupName = groupName;
    this.selectBible = selectBible;
    this.setting = setting;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ListBibleViewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ListBibleViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.list_bible_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ListBibleViewBinding bind(@NonNull View rootView) {
    // Each lookup records its id first, so a missing view is reported by name.
    int id;
    missingId: {
      // This lookup uses the camelCase id bibleDownload, and selectBible below does too, while the
      // other ids are snake_case. Renaming an id in the layout requires the matching R.id
      // reference here to change with it.
      id = R.id.bibleDownload;
      DownloadButton bibleDownload = ViewBindings.findChildViewById(rootView, id);
      if (bibleDownload == null) {
        break missingId;
      }

      id = R.id.bible_full_name;
      TextView bibleFullName = ViewBindings.findChildViewById(rootView, id);
      if (bibleFullName == null) {
        break missingId;
      }

      // The root needs no lookup, and id is left unchanged here, so a later failure still reports
      // the id that actually failed. Because of this cast, a root that is not a RelativeLayout
      // throws ClassCastException before group_indicator is searched.
      RelativeLayout bookItemLayout = (RelativeLayout) rootView;

      id = R.id.group_indicator;
      ImageView groupIndicator = ViewBindings.findChildViewById(rootView, id);
      if (groupIndicator == null) {
        break missingId;
      }

      // If this view is missing, id equals R.id.group_name, and the message names group_name;
      // selectBible and setting are not checked.
      id = R.id.group_name;
      TextView groupName = ViewBindings.findChildViewById(rootView, id);
      if (groupName == null) {
        break missingId;
      }

      id = R.id.selectBible;
      Button selectBible = ViewBindings.findChildViewById(rootView, id);
      if (selectBible == null) {
        break missingId;
      }

      id = R.id.setting;
      ImageView setting = ViewBindings.findChildViewById(rootView, id);
      if (setting == null) {
        break missingId;
      }

      // The root is passed twice, once as the private rootView and once as bookItemLayout.
      return new ListBibleViewBinding((RelativeLayout) rootView, bibleDownload, bibleFullName,
          bookItemLayout, groupIndicator, groupName, selectBible, setting);
    }
    // Only a failed lookup reaches this line, and it turns the recorded id into a full resource
    // name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
