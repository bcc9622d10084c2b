// Stand-in for Samsung GroupPlay's ExternalActivity.
package com.samsung.groupcast;

import android.app.Activity;

public class ExternalActivity extends Activity {
    public void setStatusInfo(String info) {
    }
}
