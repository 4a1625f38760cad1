// Small stand-in for the Android-RTEditor library's RTSpanned: styled text handed to RTEditText.setText.
package com.onegravity.rteditor.api.format;

import android.text.Spanned;

public class RTSpanned {
    private final Spanned spanned;

    public RTSpanned(Spanned spanned) {
        this.spanned = spanned;
    }

    public Spanned getText() {
        return spanned;
    }
}
