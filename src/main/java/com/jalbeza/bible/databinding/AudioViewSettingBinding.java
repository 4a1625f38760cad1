/*
 * Binds the audio_view_setting layout, whose top element is a RelativeLayout holding three image
 * buttons, a nested RelativeLayout and two text views, to typed fields. The inflate overloads
 * build the tree and pass it to bind. bind resolves the six ids in order and throws on the first
 * absent one; only when all are present does it call the private constructor.
 */
package com.jalbeza.bible.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.jalbeza.bible.R;

public final class AudioViewSettingBinding implements ViewBinding {
  /**
   * bind casts the passed view to RelativeLayout, so the layout's top element must be that type.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageButton btnAudioRepeat;

  @NonNull
  public final ImageButton btnHide;

  @NonNull
  public final ImageButton btnVerse;

  /**
   * Typed as a RelativeLayout container, not a control, so callers reach its children through this
   * view or through the other fields.
   */
  @NonNull
  public final RelativeLayout rlSpeed;

  @NonNull
  public final TextView txtAudioSpeed;

  @NonNull
  public final TextView txtSleepTimer;

  /**
   * Reached only from bind after six successful lookups, so every field is non-null.
   */
  private AudioViewSettingBinding(@NonNull RelativeLayout rootView,
      @NonNull ImageButton btnAudioRepeat, @NonNull ImageButton btnHide,
      @NonNull ImageButton btnVerse, @NonNull RelativeLayout rlSpeed,
      @NonNull TextView txtAudioSpeed, @NonNull TextView txtSleepTimer) {
    this.rootView = rootView;
    this.btnAudioRepeat = btnAudioRepeat;
    this.btnHide = btnHide;
    this.btnVerse = btnVerse;
    this.rlSpeed = rlSpeed;
    this.txtAudioSpeed = txtAudioSpeed;
    this.txtSleepTimer = txtSleepTimer;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static AudioViewSettingBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, which leaves the root detached and without container layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static AudioViewSettingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent supplies layout params only; attaching happens separately below so that bind
    // receives the layout's own root either way.
    View root = inflater.inflate(R.layout.audio_view_setting, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static AudioViewSettingBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be reported by name.
    int id;
    // A break here skips construction with id still set to the view not found; as lookups run in
    // declaration order, a layout missing both rl_speed and txt_sleep_timer reports only rl_speed.
    missingId: {
      id = R.id.btn_audio_repeat;
      ImageButton btnAudioRepeat = ViewBindings.findChildViewById(rootView, id);
      if (btnAudioRepeat == null) {
        break missingId;
      }

      id = R.id.btn_hide;
      ImageButton btnHide = ViewBindings.findChildViewById(rootView, id);
      if (btnHide == null) {
        break missingId;
      }

      id = R.id.btn_verse;
      ImageButton btnVerse = ViewBindings.findChildViewById(rootView, id);
      if (btnVerse == null) {
        break missingId;
      }

      id = R.id.rl_speed;
      RelativeLayout rlSpeed = ViewBindings.findChildViewById(rootView, id);
      if (rlSpeed == null) {
        break missingId;
      }

      id = R.id.txt_audio_speed;
      TextView txtAudioSpeed = ViewBindings.findChildViewById(rootView, id);
      if (txtAudioSpeed == null) {
        break missingId;
      }

      id = R.id.txt_sleep_timer;
      TextView txtSleepTimer = ViewBindings.findChildViewById(rootView, id);
      if (txtSleepTimer == null) {
        break missingId;
      }

      // Argument order matches the constructor; the three ImageButton and two TextView arguments
      // share types, so swapping them would compile and bind the wrong views.
      return new AudioViewSettingBinding((RelativeLayout) rootView, btnAudioRepeat, btnHide, btnVerse,
          rlSpeed, txtAudioSpeed, txtSleepTimer);
    }
    // Converts the failed id into its resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
