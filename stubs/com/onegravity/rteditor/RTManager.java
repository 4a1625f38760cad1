// Small stand-in for the Android-RTEditor library's RTManager: joins the registered toolbar to the rich-text editor.
package com.onegravity.rteditor;

import android.app.Activity;
import android.os.Bundle;
import android.view.ViewGroup;

import com.onegravity.rteditor.api.RTApi;

public class RTManager {
    private RTToolbar toolbar;

    public RTManager(RTApi rtApi, Bundle savedInstanceState, Activity activity) {
    }

    public void registerToolbar(ViewGroup toolbarContainer, RTToolbar toolbar) {
        this.toolbar = toolbar;
    }

    public void registerEditor(RTEditText editor, boolean useRichText) {
        if (useRichText && toolbar != null) {
            toolbar.setEditor(editor);
        }
    }
}
