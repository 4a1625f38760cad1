/*
 * Binds the chinese_setting_layout tree into a holder of 15 named descendant views plus its
 * LinearLayout root: a Button, seven RadioButtons, two RadioGroups, two labels and the
 * LinearLayouts around them. inflate inflates the layout unattached, adds it to a parent on
 * request and calls bind. bind searches the root's descendants for each id in a fixed order and
 * throws naming the first id it cannot find, so any returned holder has every field set.
 */
package com.jalbeza.bible.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.jalbeza.bible.R;

/**
 * The fields are public and final, but the views they point at stay mutable; the holder fixes only
 * which objects are referenced, not their state.
 */
public final class ChineseSettingLayoutBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * btnPaidVersion and paidVersionLayout are looked up like every other view, so the layout must
   * contain both for bind to succeed.
   */
  @NonNull
  public final Button btnPaidVersion;

  /**
   * The seven RadioButton fields are stored individually; this class never links them to
   * chineseCharGroup or chineseVersionGroup, leaving group membership to the layout.
   */
  @NonNull
  public final RadioButton cantonese;

  @NonNull
  public final LinearLayout chineseAudioLayout;

  @NonNull
  public final RadioGroup chineseCharGroup;

  @NonNull
  public final TextView chineseCharLabel;

  @NonNull
  public final LinearLayout chineseCharLayout;

  @NonNull
  public final RadioButton chineseRock;

  @NonNull
  public final RadioGroup chineseVersionGroup;

  @NonNull
  public final TextView chineseVersionLabel;

  @NonNull
  public final LinearLayout paidVersionLayout;

  @NonNull
  public final RadioButton putonghua;

  @NonNull
  public final RadioButton romanized;

  @NonNull
  public final RadioButton simple;

  @NonNull
  public final RadioButton taiwanese;

  @NonNull
  public final RadioButton traditional;

  /**
   * Only bind calls this, passing views it has already checked for null.
   */
  private ChineseSettingLayoutBinding(@NonNull LinearLayout rootView,
      @NonNull Button btnPaidVersion, @NonNull RadioButton cantonese,
      @NonNull LinearLayout chineseAudioLayout, @NonNull RadioGroup chineseCharGroup,
      @NonNull TextView chineseCharLabel, @NonNull LinearLayout chineseCharLayout,
      @NonNull RadioButton chineseRock, @NonNull RadioGroup chineseVersionGroup,
      @NonNull TextView chineseVersionLabel, @NonNull LinearLayout paidVersionLayout,
      @NonNull RadioButton putonghua, @NonNull RadioButton romanized, @NonNull RadioButton simple,
      @NonNull RadioButton taiwanese, @NonNull RadioButton traditional) {
    this.rootView = rootView;
    this.btnPaidVersion = btnPaidVersion;
    this.cantonese = cantonese;
    this.chineseAudioLayout = chineseAudioLayout;
    this.chineseCharGroup = chineseCharGroup;
    this.chineseCharLabel = chineseCharLabel;
    this.chineseCharLayout = chineseCharLayout;
    this.chineseRock = chineseRock;
    this.chineseVersionGroup = chineseVersionGroup;
    this.chineseVersionLabel = chineseVersionLabel;
    this.paidVersionLayout = paidVersionLayout;
    this.putonghua = putonghua;
    this.romanized = romanized;
    this.simple = simple;
    this.taiwanese = taiwanese;
    this.traditional = traditional;
  }

  /**
   * Returns the LinearLayout that bind was given, which is the inflated root when the holder came
   * from inflate.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the root's layout_ attributes yield no LayoutParams and nothing is
   * attached.
   */
  @NonNull
  public static ChineseSettingLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ChineseSettingLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflated with attachToRoot false; the addView that follows is the only attach step,
    // and it needs a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.chinese_setting_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Also usable on a tree inflated elsewhere, as long as its root is a LinearLayout whose
   * descendants carry all 15 ids with matching view types.
   */
  @NonNull
  public static ChineseSettingLayoutBinding bind(@NonNull View rootView) {
    // Stops at the first missing view; id then names it in the error.
    int id;
    missingId: {
      // btn_paid_version is checked first, so a layout lacking it reports that id even if later
      // views are also missing.
      id = R.id.btn_paid_version;
      Button btnPaidVersion = ViewBindings.findChildViewById(rootView, id);
      if (btnPaidVersion == null) {
        break missingId;
      }

      id = R.id.cantonese;
      RadioButton cantonese = ViewBindings.findChildViewById(rootView, id);
      if (cantonese == null) {
        break missingId;
      }

      id = R.id.chineseAudioLayout;
      LinearLayout chineseAudioLayout = ViewBindings.findChildViewById(rootView, id);
      if (chineseAudioLayout == null) {
        break missingId;
      }

      id = R.id.chineseCharGroup;
      RadioGroup chineseCharGroup = ViewBindings.findChildViewById(rootView, id);
      if (chineseCharGroup == null) {
        break missingId;
      }

      id = R.id.chinese_char_label;
      TextView chineseCharLabel = ViewBindings.findChildViewById(rootView, id);
      if (chineseCharLabel == null) {
        break missingId;
      }

      id = R.id.chineseCharLayout;
      LinearLayout chineseCharLayout = ViewBindings.findChildViewById(rootView, id);
      if (chineseCharLayout == null) {
        break missingId;
      }

      id = R.id.chinese_rock;
      RadioButton chineseRock = ViewBindings.findChildViewById(rootView, id);
      if (chineseRock == null) {
        break missingId;
      }

      id = R.id.chineseVersionGroup;
      RadioGroup chineseVersionGroup = ViewBindings.findChildViewById(rootView, id);
      if (chineseVersionGroup == null) {
        break missingId;
      }

      id = R.id.chinese_version_label;
      TextView chineseVersionLabel = ViewBindings.findChildViewById(rootView, id);
      if (chineseVersionLabel == null) {
        break missingId;
      }

      // The search can match any depth below the root, so paid_version_layout need not be a direct
      // child.
      id = R.id.paid_version_layout;
      LinearLayout paidVersionLayout = ViewBindings.findChildViewById(rootView, id);
      if (paidVersionLayout == null) {
        break missingId;
      }

      id = R.id.putonghua;
      RadioButton putonghua = ViewBindings.findChildViewById(rootView, id);
      if (putonghua == null) {
        break missingId;
      }

      id = R.id.romanized;
      RadioButton romanized = ViewBindings.findChildViewById(rootView, id);
      if (romanized == null) {
        break missingId;
      }

      id = R.id.simple;
      RadioButton simple = ViewBindings.findChildViewById(rootView, id);
      if (simple == null) {
        break missingId;
      }

      id = R.id.taiwanese;
      RadioButton taiwanese = ViewBindings.findChildViewById(rootView, id);
      if (taiwanese == null) {
        break missingId;
      }

      // Fifteenth and final lookup; getting past it means every constructor argument is non-null.
      id = R.id.traditional;
      RadioButton traditional = ViewBindings.findChildViewById(rootView, id);
      if (traditional == null) {
        break missingId;
      }

      // The LinearLayout cast runs only here, after all lookups, so a wrong root type surfaces as
      // ClassCastException instead of a missing-view error.
      return new ChineseSettingLayoutBinding((LinearLayout) rootView, btnPaidVersion, cantonese,
          chineseAudioLayout, chineseCharGroup, chineseCharLabel, chineseCharLayout, chineseRock,
          chineseVersionGroup, chineseVersionLabel, paidVersionLayout, putonghua, romanized, simple,
          taiwanese, traditional);
    }
    // getResourceName expands the failed id to the package:type/entry form, for example a name
    // ending in :id/simple if only simple was absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
