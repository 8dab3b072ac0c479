package com.mivoza.printhelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetupActivityTest {
    private Activity run(Intent i) {
        return Robolectric.buildActivity(SetupActivity.class, i).create().get();
    }

    @Test public void adbExtrasAreStoredAndOpenThePos() {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), SetupActivity.class)
            .putExtra("server", " http://127.0.0.1:8081/ ").putExtra("token", "T1")
            .putExtra("front_type", "net").putExtra("front_addr", "127.0.0.1:9100");
        Activity a = run(i);
        assertEquals("http://127.0.0.1:8081", Cfg.server(a));
        assertEquals("T1", Cfg.token(a));
        assertEquals("net", Cfg.resolve(a, "kitchen")[0]);
        assertEquals("127.0.0.1:9100", Cfg.addr(a, "front"));
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(PosActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("reload", false));
        assertEquals(RelayService.class.getName(), shadowOf(a).getNextStartedService().getComponent().getClassName());
        assertTrue(a.isFinishing());
    }

    @Test public void genericOnlyJobsLeaveTheOriginalAlone() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        shadowOf(dpm).setDeviceOwner(new ComponentName(app, AdminReceiver.class));
        run(new Intent(app, SetupActivity.class).putExtra("owner_off", "1").putExtra("shell_apk", "/etc/hostname"));
        assertTrue(RelayService.logLines().get(0).endsWith("用 adb 改了设置"));   // nothing installed, owner kept
        assertFalse(Bundled.ensure(app));
        assertFalse(LocalPos.dir(app).exists());
    }

    @Test public void withoutServerItOpensTheSettings() {
        Activity a = run(new Intent(RuntimeEnvironment.getApplication(), SetupActivity.class).putExtra("token", "T2"));
        assertEquals("T2", Cfg.token(a));
        assertEquals(MainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }
}
