// Stand-in for the Amazon Appstore licensing SDK (not served): told the result of a licence check.
package com.amazon.device.drm;

import com.amazon.device.drm.model.LicenseResponse;

public interface LicensingListener {

    void onLicenseCommandResponse(LicenseResponse licenseResponse);
}
