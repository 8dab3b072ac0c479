package com.mivoza.printhelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class StartsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private Intent receive(String action) {
        new BootReceiver().onReceive(app, new Intent(action));
        return shadowOf(app).getNextStartedService();
    }

    @Test public void bootOpensThePosOnFirstContactAndAnUpdateReopensIt() throws Exception {
        Shop shop = new Shop();
        Cfg.put(app, "server", shop.url);
        Cfg.put(app, "token", "T");
        Intent boot = receive(Intent.ACTION_BOOT_COMPLETED);
        assertTrue(boot.getBooleanExtra("boot", false));
        ServiceController<RelayService> relay = Robolectric.buildService(RelayService.class, boot).create().startCommand(0, 1);
        Shop.until(() -> shadowOf(app).peekNextStartedActivity() != null);
        assertEquals(PosActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        Cfg.p(app).edit().putBoolean("open_pos", false).commit();          // switched off: boot opens nothing
        relay.withIntent(boot).startCommand(0, 2);
        Shop.until(() -> !Cfg.p(app).getBoolean("open_pending", true));
        assertNull(shadowOf(app).getNextStartedActivity());

        Cfg.p(app).edit().putBoolean("pos_fg", true).commit();              // it was in front when replaced
        Intent replaced = receive(Intent.ACTION_MY_PACKAGE_REPLACED);
        assertFalse(replaced.getBooleanExtra("boot", false));
        relay.withIntent(replaced).startCommand(0, 3);
        assertEquals(PosActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        shop.http.stop(0);
    }

    @Test public void usbPrinterPluggedInStartsTheRelay() {
        Activity a = Robolectric.buildActivity(UsbAttachActivity.class).create().get();
        assertEquals(RelayService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertTrue(a.isFinishing());
    }
}
