/*
 * Holds typed references to the ten child views of the tts_setting layout, whose LinearLayout root
 * contains two SeekBars and eight TextViews. inflate builds the tree from the resource and hands
 * it to bind, while bind can also be used alone on an existing tree. Either way, every child is
 * looked up before the private constructor stores it, so a finished binding has no null fields.
 */
package com.jalbeza.bible.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.jalbeza.bible.R;

public final class TtsSettingBinding implements ViewBinding {
  /**
   * The object that was passed to bind, narrowed to LinearLayout and exposed through getRoot.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final SeekBar sbTtsPitch;

  @NonNull
  public final SeekBar sbTtsSpeed;

  @NonNull
  public final TextView tvTtsPitch;

  @NonNull
  public final TextView tvTtsPitchMax;

  @NonNull
  public final TextView tvTtsPitchMin;

  @NonNull
  public final TextView tvTtsSpeed;

  @NonNull
  public final TextView tvTtsSpeedMax;

  @NonNull
  public final TextView tvTtsSpeedMin;

  @NonNull
  public final TextView voicePitch;

  @NonNull
  public final TextView voiceSpeed;

  /**
   * Runs only after bind has found every view; it copies references and does no checks of its own.
   */
  private TtsSettingBinding(@NonNull LinearLayout rootView, @NonNull SeekBar sbTtsPitch,
      @NonNull SeekBar sbTtsSpeed, @NonNull TextView tvTtsPitch, @NonNull TextView tvTtsPitchMax,
      @NonNull TextView tvTtsPitchMin, @NonNull TextView tvTtsSpeed, @NonNull TextView tvTtsSpeedMax,
      @NonNull TextView tvTtsSpeedMin, @NonNull TextView voicePitch,
      @NonNull TextView voiceSpeed) {
    this.rootView = rootView;
    this.sbTtsPitch = sbTtsPitch;
    this.sbTtsSpeed = sbTtsSpeed;
    this.tvTtsPitch = tvTtsPitch;
    this.tvTtsPitchMax = tvTtsPitchMax;
    this.tvTtsPitchMin = tvTtsPitchMin;
    this.tvTtsSpeed = tvTtsSpeed;
    this.tvTtsSpeedMax = tvTtsSpeedMax;
    this.tvTtsSpeedMin = tvTtsSpeedMin;
    this.voicePitch = voicePitch;
    this.voiceSpeed = voiceSpeed;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Convenience form with no parent, so nothing is attached and the XML root's layout parameters
   * have no container to be resolved against.
   */
  @NonNull
  public static TtsSettingBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The inflater is always told not to attach, so parent only shapes layout parameters; when
   * attachToParent is true the root is added with addView, which needs parent to be non-null.
   */
  @NonNull
  public static TtsSettingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.tts_setting, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Lookups run in field order, the pitch views before the speed views, and stop at the first
   * miss; if tv_tts_pitch_max and voice_speed were both absent, only tv_tts_pitch_max would appear
   * in the error.
   */
  @NonNull
  public static TtsSettingBinding bind(@NonNull View rootView) {
    // Each lookup records its id so the failure below can name the missing view.
    int id;
    missingId: {
      id = R.id.sb_tts_pitch;
      SeekBar sbTtsPitch = ViewBindings.findChildViewById(rootView, id);
      if (sbTtsPitch == null) {
        break missingId;
      }

      id = R.id.sb_tts_speed;
      SeekBar sbTtsSpeed = ViewBindings.findChildViewById(rootView, id);
      if (sbTtsSpeed == null) {
        break missingId;
      }

      id = R.id.tv_tts_pitch;
      TextView tvTtsPitch = ViewBindings.findChildViewById(rootView, id);
      if (tvTtsPitch == null) {
        break missingId;
      }

      id = R.id.tv_tts_pitch_max;
      TextView tvTtsPitchMax = ViewBindings.findChildViewById(rootView, id);
      if (tvTtsPitchMax == null) {
        break missingId;
      }

      id = R.id.tv_tts_pitch_min;
      TextView tvTtsPitchMin = ViewBindings.findChildViewById(rootView, id);
      if (tvTtsPitchMin == null) {
        break missingId;
      }

      id = R.id.tv_tts_speed;
      TextView tvTtsSpeed = ViewBindings.findChildViewById(rootView, id);
      if (tvTtsSpeed == null) {
        break missingId;
      }

      id = R.id.tv_tts_speed_max;
      TextView tvTtsSpeedMax = ViewBindings.findChildViewById(rootView, id);
      if (tvTtsSpeedMax == null) {
        break missingId;
      }

      id = R.id.tv_tts_speed_min;
      TextView tvTtsSpeedMin = ViewBindings.findChildViewById(rootView, id);
      if (tvTtsSpeedMin == null) {
        break missingId;
      }

      id = R.id.voice_pitch;
      TextView voicePitch = ViewBindings.findChildViewById(rootView, id);
      if (voicePitch == null) {
        break missingId;
      }

      id = R.id.voice_speed;
      TextView voiceSpeed = ViewBindings.findChildViewById(rootView, id);
      if (voiceSpeed == null) {
        break missingId;
      }

      // A root that is not a LinearLayout fails this cast with ClassCastException even when all
      // ten children were found.
      return new TtsSettingBinding((LinearLayout) rootView, sbTtsPitch, sbTtsSpeed, tvTtsPitch,
          tvTtsPitchMax, tvTtsPitchMin, tvTtsSpeed, tvTtsSpeedMax, tvTtsSpeedMin, voicePitch,
          voiceSpeed);
    }
    // getResourceName gives the full name of the failing id, for example <package>:id/voice_pitch,
    // which is appended to the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
