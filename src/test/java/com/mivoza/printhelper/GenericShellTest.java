package com.mivoza.printhelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(GenericRunner.class)
public class GenericShellTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test public void firstStartAfterAShellUpdateReopensThePosOnce() throws Exception {
        ShellMark.mark(app, true);                                          // set by the install
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 2;
        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        Robolectric.buildService(RelayService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        assertEquals(PosActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertEquals(0, Cfg.p(app).getInt("shell_reopen_from", -1));
    }

    @Test public void newOrderIsOnlyTheSystemDing() {
        java.util.List<ShadowMediaPlayer> players = SoundTest.players();
        Sound.newOrder(app);
        for (ShadowMediaPlayer p : players) assertEquals(0, p.getSourceResId());   // the ringtone's, no voice
        assertTrue(RelayService.logLines().toString(), !RelayService.logLines().toString().contains("提示音出错"));
    }
}
