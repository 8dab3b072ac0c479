/*
 * Starts RelayService with false, then finishes at once without showing any screen.
 */
package com.mivoza.printhelper;

import android.app.Activity;
import android.os.Bundle;

// 被拉起时只把转发服务叫起来，随即关掉自己。

public class UsbAttachActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RelayService.start(this, false);
        finish();
    }
}
