package com.jalbeza.bible;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * The waveform of the note editor's recording panel: one bar per amplitude sample of the voice
 * being recorded, newest on the right, older samples scrolling off to the left.
 */
public class WaveformView extends View {
    // MediaRecorder.getMaxAmplitude() gives values up to 32767.
    private static final float MAX_AMPLITUDE = 32767f;
    private final List<Integer> amplitudes = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float barWidth;

    public WaveformView(Context context, AttributeSet attrs) {
        super(context, attrs);
        barWidth = 3 * getResources().getDisplayMetrics().density;
        paint.setColor(Color.rgb(0xE5, 0x39, 0x35));
        paint.setStrokeWidth(barWidth * 2 / 3);
    }

    public void addAmplitude(int amplitude) {
        amplitudes.add(amplitude);
        int max = Math.max(1, (int) (getWidth() / barWidth));
        while (amplitudes.size() > max) {
            amplitudes.remove(0);
        }
        invalidate();
    }

    public void clear() {
        amplitudes.clear();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float middle = getHeight() / 2f;
        float x = getWidth() - barWidth / 2;
        for (int i = amplitudes.size() - 1; i >= 0 && x > 0; i--, x -= barWidth) {
            float half = Math.max(1f, Math.min(1f, amplitudes.get(i) / MAX_AMPLITUDE) * middle);
            canvas.drawLine(x, middle - half, x, middle + half, paint);
        }
    }
}
