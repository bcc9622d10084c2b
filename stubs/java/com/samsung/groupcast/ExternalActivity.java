// Stand-in for Samsung GroupPlay's ExternalActivity: keeps the status text it is given.
package com.samsung.groupcast;

import android.app.Activity;

public class ExternalActivity extends Activity {
    public static String statusInfo;

    public void setStatusInfo(String info) {
        statusInfo = info;
    }
}
