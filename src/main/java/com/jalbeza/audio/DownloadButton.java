package com.jalbeza.audio;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.jalbeza.bible.R;

/**
 * The download button of an audio bar or a Bible row: not downloaded, a percentage while
 * downloading, downloaded; while busy it spins (a wait sign) until stopSpin or the next state.
 */
public class DownloadButton extends AppCompatTextView {
    private CharSequence stateText;
    private int stateShape;

    public DownloadButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        reset();
    }

    public void reset() {
        setState(getResources().getString(R.string.download_button_get), R.drawable.download_idle);
    }

    public void startDownload() {
        setDownloadProgress(0);
    }

    public void setDownloadProgress(int percent) {
        setState(percent + "%", R.drawable.download_progress);
    }

    public void setDownloadSuccess() {
        setState(getResources().getString(R.string.download_button_done), R.drawable.download_done);
    }

    public void startSpin() {
        setText(R.string.audio_button_wait);
        setBackgroundResource(R.drawable.audio_wait);
    }

    public void stopSpin() {
        setState(stateText, stateShape);
    }

    private void setState(CharSequence text, int shape) {
        stateText = text;
        stateShape = shape;
        setText(text);
        setBackgroundResource(shape);
    }
}
