// Small stand-in for the KProgressHUD library: a spinner dialog per activity, shown and dismissed on the UI thread.
package com.kaopiz.kprogresshud;

import android.app.Activity;
import android.app.Dialog;
import android.widget.ProgressBar;

import java.util.Map;
import java.util.WeakHashMap;

public class KProgressHUD {
    private static final Map<Activity, Dialog> DIALOGS = new WeakHashMap<>();

    public static void showOnUniThread(Activity activity) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        activity.runOnUiThread(() -> {
            if (DIALOGS.containsKey(activity) || activity.isFinishing()) {
                return;
            }
            // A plain Dialog around a stock ProgressBar, whereas the library shows its own rounded
            // HUD view with an optional label.
            Dialog dialog = new Dialog(activity);
            dialog.setContentView(new ProgressBar(activity));
            dialog.setCancelable(false);
            DIALOGS.put(activity, dialog);
            dialog.show();
        });
    }

    public static void dismissStatic(Activity activity) {
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(() -> {
            Dialog dialog = DIALOGS.remove(activity);
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        });
    }
}
