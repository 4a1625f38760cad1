// Stand-in for the Amazon Appstore licensing SDK (not served): no licence server here, so every check is refused.
package com.amazon.device.drm;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amazon.device.drm.model.LicenseResponse;

public class LicensingService {

    /** Answers on the main looper, always not licensed. */
    public static void verifyLicense(Context context, LicensingListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onLicenseCommandResponse(
                new LicenseResponse(LicenseResponse.RequestStatus.NOT_LICENSED)));
    }
}
