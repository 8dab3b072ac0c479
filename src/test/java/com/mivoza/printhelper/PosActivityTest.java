package com.mivoza.printhelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.InputType;
import android.view.KeyEvent;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class PosActivityTest {
    static final String HOME = "http://pos.test:8081/";
    private final ActivityController<PosActivity> ctl;
    private final PosActivity pos;
    private final WebView web;
    private final ShadowWebView sw;

    public PosActivityTest() {
        Cfg.put(RuntimeEnvironment.getApplication(), "server", "http://pos.test:8081/");
        ctl = Robolectric.buildActivity(PosActivity.class).setup();
        pos = ctl.get();
        web = MainActivityTest.find(pos.getWindow().getDecorView(), WebView.class, new ArrayList<WebView>()).get(0);
        sw = shadowOf(web);
    }

    /** a page whose title is t, as the WebView reports it */
    static WebView titled(Context c, final String t) {
        return new WebView(c) {
            @Override public String getTitle() { return t; }
        };
    }

    @Test public void showsTheServersPosAndKeepsToItsHost() {
        assertEquals(HOME, sw.getLastLoadedUrl());
        WebViewClient c = sw.getWebViewClient();
        assertFalse(c.shouldOverrideUrlLoading(web, "http://POS.test/menu"));
        assertTrue(c.shouldOverrideUrlLoading(web, "http://pos.test.evil/"));
        assertEquals("这里只能开收银页", ShadowToast.getTextOfLatestToast());
        assertTrue(c.shouldOverrideUrlLoading(web, PosActivity.PRINTER_URL));
        assertEquals(MainActivity.class.getName(), shadowOf(pos).getNextStartedActivity().getComponent().getClassName());
        assertTrue(pos.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertFalse(pos.isFinishing());
        web.loadUrl(HOME + "orders");
        ctl.newIntent(new Intent().putExtra("reload", true));
        assertEquals(HOME, sw.getLastLoadedUrl());
    }

    @Test public void serverErrorsShowTheErrorPageAndOneRetryHome() {
        WebViewClient c = sw.getWebViewClient();
        c.onReceivedError(web, -2, "other site", "http://other.example/");
        c.onPageFinished(titled(pos, "502 Bad Gateway"), "http://other.example/");
        assertNull(sw.getLastLoadDataWithBaseURL());
        c.onPageFinished(titled(pos, "Orders | 200: ok"), HOME);
        assertNull(sw.getLastLoadDataWithBaseURL());
        c.onPageFinished(titled(pos, "502 Bad Gateway"), HOME);
        assertTrue(sw.getLastLoadDataWithBaseURL().data.contains("502 Bad Gateway"));
        c.onReceivedError(web, -2, "net::ERR_CONNECTION_REFUSED", HOME);   // already showing: no second retry
        assertFalse(sw.getLastLoadDataWithBaseURL().data.contains("REFUSED"));
        web.loadUrl("about:blank");
        shadowOf(pos.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(HOME, sw.getLastLoadedUrl());
        web.loadUrl("about:blank");
        shadowOf(pos.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertEquals("about:blank", sw.getLastLoadedUrl());
    }

    @Test public void jsDialogsAnswerThePage() {
        final List<String> answers = new ArrayList<String>();
        JsResult.ResultReceiver rr = r -> answers.add(r.getResult() + (r instanceof JsPromptResult ? " " + ((JsPromptResult) r).getStringResult() : ""));
        sw.getWebChromeClient().onJsAlert(web, HOME, "好了", new JsResult(rr));
        ShadowAlertDialog.getLatestAlertDialog().cancel();                 // back counts as OK
        JsResult confirm = new JsResult(rr);
        sw.getWebChromeClient().onJsConfirm(web, HOME, "删除？", confirm);
        ShadowLooper.idleMainLooper();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        sw.getWebChromeClient().onJsPrompt(web, HOME, "几位？", "2", new JsPromptResult(rr));
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        EditText in = (EditText) shadowOf(d).getView();
        assertEquals(InputType.TYPE_CLASS_NUMBER, in.getInputType());
        in.setText("4");
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(shadowOf(confirm).wasCancelled());
        assertEquals("[true, true 4]", answers.toString());
    }

    @Test public void rememberedInFrontAndShortcutSentOnce() {
        assertTrue(Cfg.p(pos).getBoolean("pos_fg", false));
        assertFalse(PosActivity.shouldReopen(pos));          // alive
        ctl.pause();
        assertFalse(Cfg.p(pos).getBoolean("pos_fg", true));   // left on purpose
        PosActivity.ensureShortcut(pos);
        PosActivity.ensureShortcut(pos);
        int sent = 0;
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
            if ("com.android.launcher.action.INSTALL_SHORTCUT".equals(i.getAction())) sent++;
        assertEquals(1, sent);
    }
}
