/*
 * Applies settings passed as string extras on the launching intent, then restarts the background
 * parts and moves to another screen without showing its own UI. The listed keys are trimmed and
 * saved through Cfg, and extra keys import a menu file, turn off local POS, install an update
 * package or give up device owner status. Every path then starts LocalPos and RelayService,
 * reloads the customer display, opens either the POS screen or the main screen, and finishes.
 */
package com.mivoza.printhelper;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import java.io.File;

/** 一行命令把所有参数刷进助手：
 *   adb shell am start -n com.mivoza.printhelper/.SetupActivity \
 *     --es server 服务器地址 --es token 店铺令牌
 *   也可以再带 --es front_addr / --es kitchen_type 等直接填好打印机 */
public class SetupActivity extends Activity {
    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        Intent it = getIntent();
        if (it != null && it.getExtras() != null) {
            // Only these keys are copied, and a key missing from the intent keeps its stored
            // value.
            String[] keys = { "server", "token", "front_type", "front_addr",
                              "kitchen_type", "kitchen_addr", "cd", "act_base",
                              "shop_url", "trial_pub", "tz" };
            for (String k : keys) {
                String v = it.getStringExtra(k);
                if (v != null) Cfg.put(this, k, v.trim());
            }
            // Logged whenever the intent has any extras, even if none of them is in the list.
            RelayService.addLog("\u7528 adb \u6539\u4e86\u8bbe\u7f6e");
            // 本机收银：导入菜单文件
            String src = it.getStringExtra("pos_import");
            String name = it.getStringExtra("pos_name");
            // The import runs only when both pos_import and pos_name are given; its returned
            // message is logged as is.
            if (src != null && name != null) {
                RelayService.addLog(LocalPos.importFile(this, src.trim(), name.trim()));
            }
            if ("1".equals(it.getStringExtra("pos_off"))) {
                RelayService.addLog(LocalPos.turnOff(this));
            }
            // 通用版：安装给定的程序更新包
            String shell = it.getStringExtra("shell_apk");
            if (shell != null && Brand.generic(this)) {
                RelayService.addLog(ShellUpdate.installFile(this, new File(shell.trim())));
            }
            // 通用版：取消收银专用机（设备所有者）身份
            if ("1".equals(it.getStringExtra("owner_off"))
                    && Brand.generic(this) && Build.VERSION.SDK_INT >= 21) {
                try {
                    DevicePolicyManager dpm =
                            (DevicePolicyManager) getSystemService(DEVICE_POLICY_SERVICE);
                    if (dpm != null && dpm.isDeviceOwnerApp(getPackageName())) {
                        dpm.clearDeviceOwnerApp(getPackageName());
                        RelayService.addLog("取消了收银专用机");
                    }
                } catch (Throwable e) { RelayService.addLog("取消收银专用机没成：" + e); }
            }
        }
        // 重启后台（让它用上刚填的）、刷新它的副显示屏，然后该干嘛干嘛
        LocalPos.start(this);
        // onStartCommand runs again but restarts the worker only if it has died; the worker
        // rereads Cfg on its next poll either way.
        RelayService.start(this, false);
        RelayService.reloadDisplay();
        // 带了新服务器地址就直接进收银台并重新加载，否则回主页
        if (it != null && it.getStringExtra("server") != null) {
            startActivity(new Intent(this, PosActivity.class).putExtra("reload", true)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            finish();
            return;
        }
        startActivity(new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        finish();
    }
}
