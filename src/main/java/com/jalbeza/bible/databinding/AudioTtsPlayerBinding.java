/*
 * Binds the audio_tts_player layout, with play and stop buttons and a text label under a
 * LinearLayout, to typed fields. inflate creates the tree, and bind finds the three children in
 * order, throwing with the first absent id's name or constructing the instance when all exist.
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

import com.jalbeza.audio.AudioButton;
import com.jalbeza.bible.R;

public final class AudioTtsPlayerBinding implements ViewBinding {
  /**
   * bind casts its argument to LinearLayout, so the layout's top element must be one.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final AudioButton audioPlay;

  @NonNull
  public final AudioButton audioStop;

  @NonNull
  public final TextView musicLabel;

  /**
   * Only bind calls this, after all three lookups returned views.
   */
  private AudioTtsPlayerBinding(@NonNull LinearLayout rootView, @NonNull AudioButton audioPlay,
      @NonNull AudioButton audioStop, @NonNull TextView musicLabel) {
    this.rootView = rootView;
    this.audioPlay = audioPlay;
    this.audioStop = audioStop;
    this.musicLabel = musicLabel;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static AudioTtsPlayerBinding inflate(@NonNull LayoutInflater inflater) {
    // Leaves the root without a parent or layout params from a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static AudioTtsPlayerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation never attaches here; when asked, attaching happens through addView so the returned
    // root is the layout's own top view.
    View root = inflater.inflate(R.layout.audio_tts_player, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static AudioTtsPlayerBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be reported by name.
    int id;
    // A null lookup exits this block early, keeping the failed id; for example, if music_label is
    // absent, the two button lookups succeed and the message names music_label.
    missingId: {
      id = R.id.audioPlay;
      AudioButton audioPlay = ViewBindings.findChildViewById(rootView, id);
      if (audioPlay == null) {
        break missingId;
      }

      id = R.id.audioStop;
      AudioButton audioStop = ViewBindings.findChildViewById(rootView, id);
      if (audioStop == null) {
        break missingId;
      }

      id = R.id.music_label;
      TextView musicLabel = ViewBindings.findChildViewById(rootView, id);
      if (musicLabel == null) {
        break missingId;
      }

      return new AudioTtsPlayerBinding((LinearLayout) rootView, audioPlay, audioStop, musicLabel);
    }
    // getResourceName gives the package:type/entry form of the failed id for the exception text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
