package com.jalbeza.setting;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.Toast;

import com.jalbeza.audio.AudioLink;
import com.jalbeza.bible.BackMenuActivity;
import com.jalbeza.bible.R;
import com.jalbeza.bible.databinding.BilingualSettingBinding;

import java.util.ArrayList;
import java.util.List;

/**
 * Chooses the Bibles the page shows: the app's own Bible, an English version and pinyin. The
 * checked ones, in that order, become first_bible_code, second_bible_code and third_bible_code,
 * which VerseManager reads. Each box and radio carries its Bible's code as its tag; an option whose
 * Bible the config file lacks is hidden. A change returns 1111 so the page reloads.
 */
public class BilingualSettingActivity extends BackMenuActivity {
    BilingualSettingBinding binding;
    CheckBox[] bibleBoxes;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = BilingualSettingBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        setSupportActionBar(binding.toolBar);
        setTitle(R.string.bible_setting);
        SharedPreferences sp = getSharedPreferences("BIBLE", MODE_PRIVATE);
        List<String> codes = new ArrayList<>();
        for (String key : new String[]{"first_bible_code", "second_bible_code", "third_bible_code"}) {
            String code = sp.getString(key, null);
            if (code != null) {
                codes.add(code);
            }
        }

        // The app's own Bible is the first of the config file, the one a fresh install opens on.
        String localCode = AudioLink.bibleMap.get().keySet().iterator().next();
        binding.bibleLocal.setTag(localCode);
        binding.bibleLocal.setText(AudioLink.getBibleItem(localCode).getName());
        RadioButton[] englishRadios = {binding.bibleVersionEsv, binding.bibleVersionKjv, binding.bibleVersionMsg,
                binding.bibleVersionNasb, binding.bibleVersionNiv, binding.bibleVersionNlt, binding.bibleVersionWeb};
        for (RadioButton radio : englishRadios) {
            radio.setVisibility(AudioLink.getBibleItem((String) radio.getTag()) == null ? View.GONE : View.VISIBLE);
            if (codes.contains(radio.getTag()) || (binding.englishVersionGroup.getCheckedRadioButtonId() == View.NO_ID
                    && radio.getVisibility() == View.VISIBLE)) {
                radio.setChecked(true);
            }
        }
        RadioButton englishRadio = findViewById(binding.englishVersionGroup.getCheckedRadioButtonId());
        binding.bibleEnglish.setTag(englishRadio == null ? null : englishRadio.getTag());
        binding.bibleEnglish.setVisibility(englishRadio == null ? View.GONE : View.VISIBLE);
        binding.englishVersionLayout.setVisibility(englishRadio == null ? View.GONE : View.VISIBLE);
        binding.biblePinyin.setVisibility(AudioLink.getBibleItem((String) binding.biblePinyin.getTag()) == null ? View.GONE : View.VISIBLE);

        bibleBoxes = new CheckBox[]{binding.bibleLocal, binding.bibleEnglish, binding.biblePinyin};
        for (CheckBox box : bibleBoxes) {
            box.setChecked(box.getVisibility() == View.VISIBLE && codes.contains(box.getTag()));
            box.setOnCheckedChangeListener(this::onBibleChecked);
        }
        binding.englishVersionGroup.setOnCheckedChangeListener((group, checkedId) -> {
            binding.bibleEnglish.setTag(findViewById(checkedId).getTag());
            saveBibles();
        });
    }

    void onBibleChecked(CompoundButton box, boolean checked) {
        if (!saveBibles()) {
            Toast.makeText(this, R.string.bilingual_none_tips, Toast.LENGTH_SHORT).show();
            box.setChecked(true);
        }
    }

    /** Writes the checked Bibles into the three slots; false, writing nothing, when none is checked. */
    boolean saveBibles() {
        List<String> codes = new ArrayList<>();
        for (CheckBox box : bibleBoxes) {
            if (box.isChecked()) {
                codes.add((String) box.getTag());
            }
        }
        if (codes.isEmpty()) {
            return false;
        }
        SharedPreferences.Editor editor = getSharedPreferences("BIBLE", MODE_PRIVATE).edit();
        String[] keys = {"first_bible_code", "second_bible_code", "third_bible_code"};
        for (int i = 0; i < keys.length; i++) {
            if (i < codes.size()) {
                editor.putString(keys[i], codes.get(i));
            } else {
                editor.remove(keys[i]);
            }
        }
        editor.apply();
        setResult(1111);
        return true;
    }
}
