package com.mivoza.printhelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

@RunWith(GenericRunner.class)
public class LocalPosTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    private final File d = LocalPos.dir(ctx);

    private static long pid() throws Exception {
        return new JSONObject(new String(Shop.read(new URL(LocalPos.URL + "/sync/whoami").openStream()), "UTF-8")).getLong("pid");
    }

    private static String cmdline(long pid) throws Exception {
        return LocalPos.readSmall(new File("/proc/" + pid + "/cmdline"));
    }

    @Test public void watchdogRunsPoswebSwapsAndRollsBack() throws Exception {
        final String[] who = {"{\"mode\":\"cloud\",\"pid\":1}"};
        HttpServer other = HttpServer.create(new InetSocketAddress("127.0.0.1", LocalPos.PORT), 4);
        other.createContext("/sync/whoami", ex -> {
            byte[] b = who[0].getBytes();
            ex.sendResponseHeaders(200, b.length);
            try (OutputStream o = ex.getResponseBody()) { o.write(b); }
        });
        other.start();
        assertFalse(LocalPos.up(ctx));
        assertEquals("8080 被别的程序占了（不是本机收银程序）", LocalPos.state);
        who[0] = "{\"mode\":\"\",\"pid\":" + ProcessHandle.current().pid() + "}";
        assertFalse(LocalPos.up(ctx));
        assertEquals("8080 被别的程序占了", LocalPos.state);
        other.stop(0);

        LocalPos.start(ctx);
        Shop.until(() -> LocalPos.up(ctx));
        assertEquals("在跑", LocalPos.state);
        long pid = pid();
        String cmd = cmdline(pid);
        for (String flag : new String[]{" -addr=127.0.0.1:8080 ", " -state=" + new File(d, "data/pos_state.json"),
                " -conf=" + new File(d, "pos.conf"), " -tz=America/Santiago ", " -log=" + new File(d, "log.txt"), " -machine="})
            assertTrue(cmd + " lacks" + flag, cmd.contains(flag));

        // a posweb.new that does not match its sha256 is dropped
        final File neu = new File(d, "posweb.new"), ok = new File(d, "posweb.new.ok");
        String crashing = "#!/bin/sh\nseq 5000\necho 'panic: boom'\nsleep 1\nexit 2\n";
        LocalPos.writeSmall(neu, crashing);
        LocalPos.writeSmall(ok, "0123");
        ProcessHandle.of(pid).get().destroy();
        Shop.until(() -> !neu.exists() && !ok.exists());
        Shop.until(() -> LocalPos.up(ctx));

        // a matching one is taken; crashing at once three times, the old one is put back
        LocalPos.writeSmall(neu, crashing);
        LocalPos.writeSmall(ok, LocalPos.sha256(neu) + "\n");
        ProcessHandle.of(pid()).get().destroy();
        Shop.until(() -> new File(d, "posweb.bad").isFile());
        String log = String.join("\n", RelayService.logLines());
        assertTrue(log, log.contains("新版起不来，换回旧版") && log.contains("它最后说：panic: boom"));
        Shop.until(() -> LocalPos.up(ctx));
        assertTrue(cmdline(pid()).startsWith(new File(d, "posweb").getPath()));
    }

    @Test public void importsKnownFilesAndTurnsOff() throws Exception {
        assertEquals("不认识的文件名 ../x", LocalPos.importFile(ctx, "/etc/hostname", "../x"));
        assertEquals("找不到 /no/such", LocalPos.importFile(ctx, "/no/such", "pos.conf"));
        File src = File.createTempFile("menu", ".json");
        LocalPos.writeSmall(src, "{\"menu\":[]}");
        assertEquals("放好了 data/pos_menu.json", LocalPos.importFile(ctx, src.getPath(), "data/pos_menu.json"));
        assertEquals("{\"menu\":[]}", LocalPos.readSmall(new File(d, "data/pos_menu.json")));
        assertTrue(LocalPos.pausedUntil > System.currentTimeMillis());   // no posweb while data is swapped

        Activator.ensureConf(ctx);
        assertEquals("本机收银程序关了", LocalPos.turnOff(ctx));
        assertFalse(new File(d, "pos.conf").exists());
        assertTrue(new File(d, "pos.conf.off").isFile());
    }
}
