/*
 * Lets the user pick the reading page's background, font size and two scroll options, and writes
 * each choice to preferences the moment its control changes. onCreate reads every stored value and
 * sets its control before attaching that control's listener, so the initial setup writes nothing
 * back. showFontSize keeps the sample line in step with the bar, both at start and while dragging.
 */
package com.jalbeza.setting;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.TypedValue;
import android.widget.RadioButton;
import android.widget.SeekBar;

import com.jalbeza.bible.BackMenuActivity;
import com.jalbeza.bible.R;
import com.jalbeza.bible.databinding.FontColorSettingBinding;

/**
 * The page's font size and background and the two scroll options. Every change is saved at once
 * in the BIBLE preferences that VerseManager and BroadcastManager read: font_size (10 to 50),
 * background (the index of drawable background&lt;index + 1&gt;), verse_scroll and toolbar_scroll.
 */
public class FontColorSettingActivity extends BackMenuActivity {
    static final int MIN_FONT_SIZE = 10;
    static final int MAX_FONT_SIZE = 50;
    FontColorSettingBinding binding;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = FontColorSettingBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        setSupportActionBar(binding.toolBar);
        setTitle(R.string.font_color_setting);
        SharedPreferences sp = getSharedPreferences("BIBLE", MODE_PRIVATE);

        RadioButton[] backgrounds = {binding.background1, binding.background2, binding.background3, binding.background4,
                binding.background5, binding.background6, binding.background7};
        int background = sp.getInt("background", 0);
        // A stored index outside 0..6 leaves no button checked rather than indexing past the
        // array.
        if (background >= 0 && background < backgrounds.length) {
            backgrounds[background].setChecked(true);
        }
        // The group reports a view id, so the id is mapped back to its position in the array, and
        // that position, not the id, is what gets stored.
        binding.backgroundGroup.setOnCheckedChangeListener((group, checkedId) -> {
            for (int i = 0; i < backgrounds.length; i++) {
                if (backgrounds[i].getId() == checkedId) {
                    sp.edit().putInt("background", i).apply();
                }
            }
        });

        int fontSize = sp.getInt("font_size", 18);
        binding.tvFontSizeMin.setText(String.valueOf(MIN_FONT_SIZE));
        binding.tvFontSizeMax.setText(String.valueOf(MAX_FONT_SIZE));
        // A SeekBar counts from 0, so the bar spans 0..40 and the font size is progress +
        // MIN_FONT_SIZE; the default 18 sits at progress 8, and progress 40 gives 50.
        binding.sbFontSize.setMax(MAX_FONT_SIZE - MIN_FONT_SIZE);
        binding.sbFontSize.setProgress(fontSize - MIN_FONT_SIZE);
        showFontSize(fontSize);
        binding.sbFontSize.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Undoes the offset from setup, e.g. progress 8 gives size 18.
                int size = progress + MIN_FONT_SIZE;
                showFontSize(size);
                // Saved on every step of a drag, not only when the finger lifts, since the
                // tracking callbacks below are empty.
                sp.edit().putInt("font_size", size).apply();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // Both scroll options count as on until they are first saved.
        binding.cbVerseScroll.setChecked(sp.getBoolean("verse_scroll", true));
        binding.cbVerseScroll.setOnCheckedChangeListener((view, checked) -> sp.edit().putBoolean("verse_scroll", checked).apply());
        binding.toobarScroll.setChecked(sp.getBoolean("toolbar_scroll", true));
        binding.toobarScroll.setOnCheckedChangeListener((view, checked) -> sp.edit().putBoolean("toolbar_scroll", checked).apply());
    }

    /** A sample line in the chosen size; the page's WebView takes the size in the same units. */
    void showFontSize(int size) {
        binding.textViewFontSize.setText(getString(R.string.font_size_sample, size));
        // DIP rather than the default SP, so the preview is not scaled by the system font size.
        binding.textViewFontSize.setTextSize(TypedValue.COMPLEX_UNIT_DIP, size);
    }
}
