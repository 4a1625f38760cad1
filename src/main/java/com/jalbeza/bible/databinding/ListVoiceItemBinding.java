/*
 * Binds the list_voice_item layout, a LinearLayout root holding a RadioButton with id radio_voice
 * and a TextView with id tv_voice_name, to typed fields. inflate creates the tree and passes it to
 * bind. bind looks up the radio button first and then the label, throwing a NullPointerException
 * that names the first id it cannot find.
 */
package com.jalbeza.bible.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.jalbeza.bible.R;

public final class ListVoiceItemBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final RadioButton radioVoice;

  @NonNull
  public final TextView tvVoiceName;

  private ListVoiceItemBinding(@NonNull LinearLayout rootView, @NonNull RadioButton radioVoice,
      @NonNull TextView tvVoiceName) {
    this.rootView = rootView;
    this.radioVoice = radioVoice;
    this.tvVoiceName = tvVoiceName;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ListVoiceItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ListVoiceItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only shapes the root's layout parameters here; the explicit addView below
    // attaches the root when attachToParent is true.
    View root = inflater.inflate(R.layout.list_voice_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ListVoiceItemBinding bind(@NonNull View rootView) {
    // Each lookup records its id first, so a missing view is reported by name.
    int id;
    missingId: {
      id = R.id.radio_voice;
      RadioButton radioVoice = ViewBindings.findChildViewById(rootView, id);
      if (radioVoice == null) {
        break missingId;
      }

      // If radio_voice was found but this lookup fails, id equals R.id.tv_voice_name, and the
      // message names tv_voice_name.
      id = R.id.tv_voice_name;
      TextView tvVoiceName = ViewBindings.findChildViewById(rootView, id);
      if (tvVoiceName == null) {
        break missingId;
      }

      // The root must be a LinearLayout, or this cast throws ClassCastException after both lookups
      // have passed.
      return new ListVoiceItemBinding((LinearLayout) rootView, radioVoice, tvVoiceName);
    }
    // Only a failed lookup reaches this line, and the id it recorded becomes the resource name in
    // the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
