// Small stand-in for the Android-RTEditor library's RTApi: bundles the proxy and media factory for RTManager.
package com.onegravity.rteditor.api;

import android.content.Context;

public class RTApi {
    public RTApi(Context context, RTProxyImpl rtProxy, RTMediaFactoryImpl rtMediaFactory) {
    }
}
