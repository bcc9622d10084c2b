/*
 * Subclass of ExternalActivity that sets a fixed status text, logging any exception, and logs
 * onGpService calls with their app ID.
 */
package com.nordanix.android.magnet;

import com.samsung.groupcast.ExternalActivity;

public class GluExternalActivity extends ExternalActivity
{
    public void blah() {
        try {
            setStatusInfo("something");
        } catch (Exception e) {
            Debug.log("setStatusInfo() failure: ", e);
        }
    }

    public void onGpService(String appid) {
        Debug.log("onGpService(" + appid + ")");
    }
}
