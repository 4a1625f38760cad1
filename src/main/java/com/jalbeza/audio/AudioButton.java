package com.jalbeza.audio;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.jalbeza.bible.R;

/**
 * The play/pause button of an audio bar, and its stop button, whose word and shape the layout
 * gives. While busy it spins: it shows a wait sign until stopSpin or the next play or pause.
 */
public class AudioButton extends AppCompatTextView {
    private int word;
    private int shape;

    public AudioButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (getText().length() == 0) {
            showPlay();
        }
    }

    public void showPlay() {
        show(R.string.audio_button_play, R.drawable.audio_play);
    }

    public void showPause() {
        show(R.string.audio_button_pause, R.drawable.audio_pause);
    }

    public void startSpin() {
        setText(R.string.audio_button_wait);
        setBackgroundResource(R.drawable.audio_wait);
    }

    public void stopSpin() {
        if (word != 0) {
            show(word, shape);
        }
    }

    private void show(int word, int shape) {
        this.word = word;
        this.shape = shape;
        setText(word);
        setBackgroundResource(shape);
    }
}
