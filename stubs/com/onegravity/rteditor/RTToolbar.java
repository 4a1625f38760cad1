// Small stand-in for the Android-RTEditor library's RTToolbar: bold, italic and underline buttons for the selection.
package com.onegravity.rteditor;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.function.Supplier;

public class RTToolbar extends LinearLayout {
    private RTEditText editor;

    public RTToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        addButton("B", () -> new StyleSpan(Typeface.BOLD));
        addButton("I", () -> new StyleSpan(Typeface.ITALIC));
        addButton("U", UnderlineSpan::new);
    }

    void setEditor(RTEditText editor) {
        this.editor = editor;
    }

    private void addButton(String label, Supplier<Object> span) {
        Button button = new Button(getContext());
        button.setText(label);
        button.setOnClickListener(v -> {
            if (editor != null && editor.getSelectionStart() < editor.getSelectionEnd()) {
                // Each click only adds a span; the library's toolbar toggles, removing the effect
                // when the selection already has it, which this stub never does.
                editor.getText().setSpan(span.get(), editor.getSelectionStart(), editor.getSelectionEnd(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
            }
        });
        addView(button);
    }
}
