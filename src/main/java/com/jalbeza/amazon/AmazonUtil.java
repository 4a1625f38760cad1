/*
 * Asks the licensing service to verify the app's license and logs the returned request status
 * under the package name as the tag; nothing else is done with the result.
 */
package com.jalbeza.amazon;

import android.content.Context;
import android.util.Log;

import com.amazon.device.drm.LicensingListener;
import com.amazon.device.drm.LicensingService;
import com.amazon.device.drm.model.LicenseResponse;

public class AmazonUtil {

    public static void initAmazon(Context context){
        LicensingService.verifyLicense(context, new LicensingListener() {
            @Override
            public void onLicenseCommandResponse(LicenseResponse licenseResponse) {
                LicenseResponse.RequestStatus requestStatus = licenseResponse.getRequestStatus();
                Log.d(context.getPackageName(), "onLicenseCommandResponse: RequestStatus ("+requestStatus+")");
            }
        });

    }

}
