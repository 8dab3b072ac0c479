package com.mivoza.printhelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.webkit.WebView;

import java.time.Duration;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class CustomerDisplayTest {
    @Test public void showsTheCdPageOnTheSecondScreenAndFollowsTheSetting() {
        Context ctx = RuntimeEnvironment.getApplication();
        Cfg.put(ctx, "server", "http://pos.test:8081");
        Cfg.put(ctx, "token", "T\"1");
        int id = ShadowDisplayManager.addDisplay("w800dp-h480dp", 2);    // an HDMI screen: presentation
        Robolectric.buildService(RelayService.class).create();
        Dialog p = ShadowDialog.getLatestDialog();
        assertTrue(p.isShowing());
        WebView web = MainActivityTest.find(p.getWindow().getDecorView(), WebView.class, new ArrayList<WebView>()).get(0);
        ShadowWebView sw = shadowOf(web);
        String cd = "http://pos.test:8081/cd";
        assertEquals(cd, sw.getLastLoadedUrl());

        WebView page = PosActivityTest.titled(ctx, CustomerDisplay.TITLE);
        sw.getWebViewClient().onPageFinished(page, cd);
        assertEquals("window.CDT=\"T\\\"1\";", shadowOf(page).getLastEvaluatedJavascript());
        WebView wrong = PosActivityTest.titled(ctx, "404 Not Found");
        sw.getWebViewClient().onPageFinished(wrong, cd);              // not the cd page: no token, retry
        assertEquals(null, shadowOf(wrong).getLastEvaluatedJavascript());
        web.loadUrl("about:blank");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertEquals(cd, sw.getLastLoadedUrl());

        Cfg.put(ctx, "cd", "0");
        RelayService.reloadDisplay();
        ShadowLooper.idleMainLooper();
        assertFalse(p.isShowing());
        Cfg.put(ctx, "cd", "1");
        RelayService.reloadDisplay();
        ShadowLooper.idleMainLooper();
        Dialog again = ShadowDialog.getLatestDialog();
        assertTrue(again.isShowing());
        ShadowDisplayManager.removeDisplay(id);
        ShadowLooper.idleMainLooper();
        assertFalse(again.isShowing());
    }
}
