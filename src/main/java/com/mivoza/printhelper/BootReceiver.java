/*
 * Starts RelayService for every broadcast it receives, passing true only when the action is
 * BOOT_COMPLETED.
 */
package com.mivoza.printhelper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** 收到广播就拉起 RelayService，并告诉它这次是不是开机。 */
public class BootReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context ctx, Intent intent) {
        RelayService.start(ctx, Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction()));
    }
}
