package com.mivoza.printhelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

@RunWith(GenericRunner.class)
public class BundledTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Test public void installsKeepsAndReplacesTheBundledPosweb() throws Exception {
        String stamp = Bundled.bundledVer(ctx);
        assertTrue(stamp, stamp.matches("\\d{8}-\\d{4}"));
        File live = new File(LocalPos.dir(ctx), "posweb");
        assertTrue(Bundled.ensure(ctx));
        assertEquals(stamp, Bundled.installedVer(live));
        assertFalse(Bundled.ensure(ctx));                       // as new: kept
        assertEquals("收银程序 " + stamp, Bundled.note);

        LocalPos.writeSmall(live, "#!/bin/sh\necho 20200101-0000\n");
        assertTrue(Bundled.ensure(ctx));                        // older: replaced, kept as posweb.old
        assertEquals(stamp, Bundled.installedVer(live));
        assertEquals("20200101-0000", Bundled.installedVer(new File(LocalPos.dir(ctx), "posweb.old")));
    }

    @Test public void assetFollowsTheAbiOrder() {
        ShadowBuild.setSupportedAbis(new String[]{"x86", "x86_64", "arm64-v8a"});
        assertEquals("posweb-amd64", Bundled.pickAsset());
        ShadowBuild.setSupportedAbis(new String[]{"mips"});
        assertNull(Bundled.pickAsset());
        assertFalse(Bundled.ensure(ctx));
        assertTrue(Bundled.note, Bundled.note.startsWith("这台平板的 CPU 不支持"));
        assertFalse(new File(LocalPos.dir(ctx), "posweb").exists());
    }
}
