// Stand-in for the Google Mobile Ads SDK (not served): a banner that shows a plain "Ad" placeholder, no network.
package com.google.android.libraries.ads.mobile.sdk.banner;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.libraries.ads.mobile.sdk.common.AdLoadCallback;

public class AdView extends FrameLayout {

    private final Handler handler = new Handler(Looper.getMainLooper());

    public AdView(Context context) {
        super(context);
    }

    /** Loads on the main looper: the placeholder is added, then the callback hears of the banner. */
    public void loadAd(BannerAdRequest request, AdLoadCallback<BannerAd> callback) {
        handler.post(() -> {
            TextView placeholder = new TextView(getContext());
            placeholder.setText("Ad");
            placeholder.setGravity(Gravity.CENTER);
            placeholder.setTextColor(Color.BLACK);
            placeholder.setBackgroundColor(Color.LTGRAY);
            int height = Math.round(request.adSize.heightDp * getResources().getDisplayMetrics().density);
            removeAllViews();
            addView(placeholder, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
            callback.onAdLoaded(new BannerAd());
        });
    }

    /** Drops a load still pending and the placeholder. */
    public void destroy() {
        handler.removeCallbacksAndMessages(null);
        removeAllViews();
    }
}
