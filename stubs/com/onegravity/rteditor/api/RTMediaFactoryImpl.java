// Small stand-in for the Android-RTEditor library's RTMediaFactoryImpl; the stand-in editor stores no media.
package com.onegravity.rteditor.api;

import android.content.Context;

public class RTMediaFactoryImpl {
    public RTMediaFactoryImpl(Context context, boolean externalStorage) {
    }
}
