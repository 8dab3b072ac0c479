package com.mivoza.printhelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.net.ServerSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The relay's branches, in turn on one relay loop (it is static and never ends). */
@RunWith(RobolectricTestRunner.class)
public class RelayBranchesTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    static void waitStatus(String prefix) throws InterruptedException {
        for (int i = 0; i < 300 && !RelayService.status.startsWith(prefix); i++) Thread.sleep(50);
        assertEquals(prefix, RelayService.status.substring(0, Math.min(prefix.length(), RelayService.status.length())));
    }

    @Test public void jobsThatAreNotPrintedAndServerAnswers() throws Exception {
        Shop shop = new Shop();
        Cfg.put(ctx, "server", shop.url);
        Cfg.put(ctx, "token", "T");
        Cfg.put(ctx, "front_type", "");
        shop.job("b1", "front", "X");
        shop.job("b2", "label", "X");
        shop.job("b3", "sound", "");
        shop.failDone = 1;   // b1's done is answered 500 and sent again
        Robolectric.buildService(RelayService.class).create().startCommand(0, 1);
        assertEquals("b1 got", shop.ack());
        assertEquals("b1 done false 没设置打印机", shop.ack());
        assertEquals("b1 done false 没设置打印机", shop.ack());
        assertEquals("b2 got", shop.ack());
        assertEquals("b2 done false 助手不认识这种单（label），请升级打印助手", shop.ack());
        assertEquals("b3 got", shop.ack());
        assertEquals("b3 done true", shop.ack());
        assertTrue(RelayService.logLines().get(0).endsWith("播报新订单"));

        // the server no longer waits for b4: nothing printed, no done
        ServerSocket printer = Shop.printer();
        Cfg.put(ctx, "front_type", "net");
        Cfg.put(ctx, "front_addr", "127.0.0.1:" + printer.getLocalPort());
        shop.go = "{\"go\":false}";
        shop.job("b4", "front", "NO");
        assertEquals("b4 got", shop.ack());
        shop.go = "{\"go\":true,\"ms\":0}";
        // b5 printed once; the same id again is not printed again, only acked done
        shop.job("b5", "front", "ONCE");
        shop.job("b5", "front", "ONCE");
        assertEquals("b5 got", shop.ack());
        assertEquals("ONCE", Shop.received(printer));
        assertEquals("b5 done true", shop.ack());
        assertEquals("b5 done true", shop.ack());
        assertEquals("单子 b5 打过了，不重打", RelayService.logLines().get(0).substring(10));

        shop.answers.add("200 {\"kicked\":true}");
        waitStatus("另一台收银机在用同一个令牌");
        shop.answers.add("500 {}");
        waitStatus("服务器出错 HTTP 500");
        Cfg.put(ctx, "server", "http://127.0.0.1:" + printer.getLocalPort() + "0");
        printer.close();
        waitStatus("连不上服务器（");
        shop.answers.add("401 {}");
        Cfg.put(ctx, "server", shop.url);
        waitStatus("令牌不对（服务器不认）");
        shop.http.stop(0);
    }
}
