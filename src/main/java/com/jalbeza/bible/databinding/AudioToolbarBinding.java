/*
 * Binds the audio_toolbar layout, whose top element is itself the only bound view, a RadioGroup.
 * bind does no child lookups, so both fields refer to the same object.
 */
package com.jalbeza.bible.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.jalbeza.bible.R;

public final class AudioToolbarBinding implements ViewBinding {
  @NonNull
  private final RadioGroup rootView;

  @NonNull
  public final RadioGroup audioSettingRadioGroup;

  private AudioToolbarBinding(@NonNull RadioGroup rootView,
      @NonNull RadioGroup audioSettingRadioGroup) {
    this.rootView = rootView;
    this.audioSettingRadioGroup = audioSettingRadioGroup;
  }

  @Override
  @NonNull
  public RadioGroup getRoot() {
    return rootView;
  }

  @NonNull
  public static AudioToolbarBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static AudioToolbarBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflated root is the radio group itself, which bind relies on.
    View root = inflater.inflate(R.layout.audio_toolbar, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static AudioToolbarBinding bind(@NonNull View rootView) {
    // The only failure checked is a null root; with no child ids to resolve, there is no
    // missing-view path.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // The cast throws ClassCastException if the passed view is not a RadioGroup.
    RadioGroup audioSettingRadioGroup = (RadioGroup) rootView;

    return new AudioToolbarBinding((RadioGroup) rootView, audioSettingRadioGroup);
  }
}
