/*
 * Binds the audio_speed_pitch layout, whose top element is a RelativeLayout holding three image
 * buttons and two text buttons, to typed fields. inflate builds the tree and delegates to bind.
 * bind finds each button by id in declaration order and builds the instance only when all five
 * exist; otherwise it throws, naming the first absent id.
 */
package com.jalbeza.bible.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.jalbeza.bible.R;

public final class AudioSpeedPitchBinding implements ViewBinding {
  /**
   * bind casts its argument to RelativeLayout, so the layout's top element must be one.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageButton btnHide;

  @NonNull
  public final ImageButton btnRepeat;

  /**
   * Typed as a plain Button, unlike the three ImageButton fields; a view of another class under
   * this id fails on assignment in bind.
   */
  @NonNull
  public final Button btnSleepTimer;

  @NonNull
  public final Button btnSpeed;

  @NonNull
  public final ImageButton btnVerse;

  /**
   * Reached only from bind, after every lookup succeeded, so no field is ever null.
   */
  private AudioSpeedPitchBinding(@NonNull RelativeLayout rootView,
      @NonNull ImageButton btnHide, @NonNull ImageButton btnRepeat,
      @NonNull Button btnSleepTimer, @NonNull Button btnSpeed, @NonNull ImageButton btnVerse) {
    this.rootView = rootView;
    this.btnHide = btnHide;
    this.btnRepeat = btnRepeat;
    this.btnSleepTimer = btnSleepTimer;
    this.btnSpeed = btnSpeed;
    this.btnVerse = btnVerse;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static AudioSpeedPitchBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static AudioSpeedPitchBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is used only for layout params here, and attaching waits for the explicit addView
    // below.
    View root = inflater.inflate(R.layout.audio_speed_pitch, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static AudioSpeedPitchBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be reported by name.
    int id;
    // A failed lookup leaves this block early with id set to that view, skipping construction and
    // reaching the throw below.
    missingId: {
      id = R.id.btn_hide;
      ImageButton btnHide = ViewBindings.findChildViewById(rootView, id);
      if (btnHide == null) {
        break missingId;
      }

      id = R.id.btn_repeat;
      ImageButton btnRepeat = ViewBindings.findChildViewById(rootView, id);
      if (btnRepeat == null) {
        break missingId;
      }

      id = R.id.btn_sleep_timer;
      Button btnSleepTimer = ViewBindings.findChildViewById(rootView, id);
      if (btnSleepTimer == null) {
        break missingId;
      }

      id = R.id.btn_speed;
      Button btnSpeed = ViewBindings.findChildViewById(rootView, id);
      if (btnSpeed == null) {
        break missingId;
      }

      id = R.id.btn_verse;
      ImageButton btnVerse = ViewBindings.findChildViewById(rootView, id);
      if (btnVerse == null) {
        break missingId;
      }

      return new AudioSpeedPitchBinding((RelativeLayout) rootView, btnHide, btnRepeat,
          btnSleepTimer, btnSpeed, btnVerse);
    }
    // Resolves the id to its full resource name so the message says which button the layout lacks.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
