package com.mivoza.printhelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** Names sort the runs: the first needs 127.0.0.1:8080 free, the last starts the local posweb there. */
@RunWith(GenericRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ShellUpdateTest {
    private final Application ctx = RuntimeEnvironment.getApplication();

    private static Object field(String name) throws Exception {
        Field f = ShellUpdate.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    @Test public void a_beforeActivationNothingIsFetched() throws Exception {
        final AtomicInteger asked = new AtomicInteger();
        HttpServer local = HttpServer.create(new InetSocketAddress("127.0.0.1", LocalPos.PORT), 4);
        local.createContext("/", ex -> { asked.incrementAndGet(); ex.sendResponseHeaders(404, -1); ex.close(); });
        local.start();
        Activator.ensureConf(ctx);
        Method once = ShellUpdate.class.getDeclaredMethod("once", Context.class);
        once.setAccessible(true);
        once.invoke(null, ctx);                                  // the update loop's round
        local.stop(0);
        assertEquals(0, asked.get());
        assertFalse(new File(ctx.getCacheDir(), "shell-update.apk.part").exists());
    }

    @Test public void b_installResultBranches() throws Exception {
        ShellUpdate.InstallResult r = new ShellUpdate.InstallResult();
        r.onReceive(ctx, new Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS));
        assertEquals(0L, field("askedAt"));
        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        r.onReceive(ctx, new Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
            .putExtra(Intent.EXTRA_INTENT, confirm));
        Intent shown = shadowOf(ctx).getNextStartedActivity();
        assertEquals(confirm.getAction(), shown.getAction());
        assertTrue((shown.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertTrue((long) field("askedAt") > 0);               // no new prompt for two hours
    }

    @Test public void c_adbShellApkIsInstalledAndFailureIsLogged() throws Exception {
        File apk = File.createTempFile("HuggiePOS", ".apk");
        LocalPos.writeSmall(apk, "APK BYTES");
        ComponentName admin = new ComponentName(ctx, AdminReceiver.class);
        DevicePolicyManager dpm = (DevicePolicyManager) ctx.getSystemService(Context.DEVICE_POLICY_SERVICE);
        shadowOf(dpm).setDeviceOwner(admin);
        Robolectric.buildActivity(SetupActivity.class, new Intent(ctx, SetupActivity.class)
            .putExtra("shell_apk", apk.getPath()).putExtra("owner_off", "1")).create();
        assertEquals("APK BYTES", LocalPos.readSmall(new File(ctx.getCacheDir(), "shell-adb.apk")));
        String log = RelayService.logLines().toString();
        assertTrue(log, log.contains("收银专用机：自己装外层新版"));
        assertTrue(log, log.contains("取消了收银专用机"));   // owner_off; the shadow does not clear the owner
        PackageInstaller pi = ctx.getPackageManager().getPackageInstaller();
        int id = pi.getAllSessions().get(0).getSessionId();
        shadowOf(pi).setSessionFails(id);
        ShadowLooper.idleMainLooper();
        assertTrue(RelayService.logLines().get(0), RelayService.logLines().get(0).startsWith("外层新版没装上（", 10));   // the shadow sends no status: -999
    }
}
