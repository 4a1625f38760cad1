// Small stand-in for the Android-RTEditor library's RTProxyImpl: holds the activity the editor works for.
package com.onegravity.rteditor.api;

import android.app.Activity;

public class RTProxyImpl {
    public RTProxyImpl(Activity activity) {
    }
}
