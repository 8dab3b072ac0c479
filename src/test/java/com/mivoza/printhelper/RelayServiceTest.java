package com.mivoza.printhelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Service;
import android.content.Context;

import java.net.ServerSocket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** One relay loop a test JVM (surefire forks each class): every test here starts it once. */
@RunWith(RobolectricTestRunner.class)
public class RelayServiceTest {
    private Shop shop;
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Before public void up() throws Exception {
        shop = new Shop();
        Cfg.put(ctx, "server", shop.url);
        Cfg.put(ctx, "token", "T");
    }

    @After public void down() {
        shop.http.stop(0);
    }

    private Service startRelay() {
        return Robolectric.buildService(RelayService.class).create().startCommand(0, 1).get();
    }

    @Test public void frontAndKitchenJobsArePrintedAndAcked() throws Exception {
        ServerSocket front = Shop.printer(), kitchen = Shop.printer();
        Cfg.put(ctx, "front_type", "net");
        Cfg.put(ctx, "front_addr", "127.0.0.1:" + front.getLocalPort());
        Cfg.put(ctx, "kitchen_type", "net");
        Cfg.put(ctx, "kitchen_addr", "127.0.0.1:" + kitchen.getLocalPort());
        shop.job("a1", "front", "FRONT TICKET");
        shop.job("a2", "kitchen", "KITCHEN TICKET");
        startRelay();
        assertEquals("a1 got", shop.ack());
        assertEquals("FRONT TICKET", Shop.received(front));
        assertEquals("a1 done true", shop.ack());
        assertEquals("a2 got", shop.ack());
        assertEquals("KITCHEN TICKET", Shop.received(kitchen));
        assertEquals("a2 done true", shop.ack());
        assertEquals("在线", RelayService.status);
        assertTrue(RelayService.lastOkAt > 0);
    }
}
