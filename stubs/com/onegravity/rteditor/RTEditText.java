// Small stand-in for the Android-RTEditor library's RTEditText: an EditText that takes styled text and gives HTML.
package com.onegravity.rteditor;

import android.content.Context;
import android.text.Html;
import android.util.AttributeSet;
import android.widget.EditText;

import com.onegravity.rteditor.api.format.RTFormat;
import com.onegravity.rteditor.api.format.RTSpanned;

public class RTEditText extends EditText {
    public RTEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setText(RTSpanned rtSpanned) {
        setText(rtSpanned.getText());
    }

    public String getText(RTFormat format) {
        return Html.toHtml(getText());
    }
}
