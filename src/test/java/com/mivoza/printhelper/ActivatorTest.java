package com.mivoza.printhelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

@RunWith(GenericRunner.class)
public class ActivatorTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Test public void firstOpenWritesPosConfOnceAndPointsTheHelperAtIt() throws Exception {
        Activator.ensureConf(ctx);
        String conf = LocalPos.readSmall(Activator.conf(ctx));
        String tk = conf.replaceAll("(?s).*\nrelay_token=([0-9a-f]{48})\n.*", "$1");
        assertEquals(48, tk.length());
        assertEquals("http://127.0.0.1:8080", Cfg.server(ctx));
        assertEquals(tk, Cfg.token(ctx));
        assertFalse(Activator.activated(ctx));
        LocalPos.writeSmall(Activator.conf(ctx), "kept\n");
        Activator.ensureConf(ctx);
        assertEquals("kept\n", LocalPos.readSmall(Activator.conf(ctx)));
    }

    @Test public void lookAlikesDoNotActivate() throws Exception {
        assertFalse(Activator.activated(ctx));   // no pos.conf
        File f = Activator.conf(ctx);
        f.getParentFile().mkdirs();
        for (String s : new String[]{"MODE=local\n", "mode=local # x\n", "mode = local\n"}) {
            LocalPos.writeSmall(f, "shop=generic\n" + s);
            assertFalse(s, Activator.activated(ctx));
        }
        assertTrue(f.isFile());
    }
}
