/*
 * Keeps a Presentation window holding a WebView on the first presentation display and loads the
 * server's /cd page in it. All window and WebView work runs on a main-looper Handler. Display add
 * and remove callbacks, plus a per-minute watch task, rebuild the window when it is gone and
 * reload the page every six hours. When a page finishes under /cd with the expected title, the
 * token is handed over as a JavaScript global; any failure schedules a reload after 15 s. start
 * sets up dm and must come first; stop cancels the timers and the listener and tears the window
 * down.
 */
package com.mivoza.printhelper;

import android.app.Presentation;
import android.content.Context;
import android.graphics.Color;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Display;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONObject;

/** 副屏客显：在外接显示器上挂一个 Presentation，里面用 WebView 打开服务器的 /cd 页面。 */
final class CustomerDisplay implements DisplayManager.DisplayListener {
    /** 客显页面应有的标题，对上了才把 token 交给页面 */
    static final String TITLE = "粤小厨 · 外屏";
    private final Context ctx;
    /**
     * The display listener is registered on this same handler, so its callbacks also run on the
     * main thread.
     */
    private final Handler h = new Handler(Looper.getMainLooper());
    private DisplayManager dm;
    private Presentation pres;
    private WebView web;
    private long loadedAt;   // 上次加载时刻：每 6 小时重新加载一回

    /** 每分钟看一眼：外屏没挂着就挂上 */
    private final Runnable watch = new Runnable() {
        @Override public void run() {
            // 21600000 ms is 6 hours; a window that is missing or no longer showing is rebuilt
            // instead of reloaded.
            if (pres == null || !pres.isShowing()) show(); else if (System.currentTimeMillis() - loadedAt > 21600000L) load();
            // Reposts itself every 60 s until stop removes it.
            h.postDelayed(this, 60000);
        }
    };

    /** 页面没打开时过一会儿重新加载 */
    private final Runnable reload = new Runnable() {
        @Override public void run() {
            if (web != null) load();
        }
    };

    CustomerDisplay(Context ctx) {
        this.ctx = ctx;
    }

    void start() {
        dm = (DisplayManager) ctx.getSystemService(Context.DISPLAY_SERVICE);
        // Without a DisplayManager, no listener is registered and no watch is posted.
        if (dm == null) return;
        dm.registerDisplayListener(this, h);
        show();
        h.postDelayed(watch, 60000);
    }

    void stop() {
        h.removeCallbacks(watch);
        h.removeCallbacks(reload);
        if (dm != null) dm.unregisterDisplayListener(this);
        hide();
    }

    /** 立刻按当前设置重新挂上或重新加载 */
    void reloadNow() {
        h.post(new Runnable() {   // WebView 只许主线程摸
            @Override public void run() {
                // The setting is checked when this runs, so a switch turned off tears the window
                // down.
                if (!Cfg.cdOn(ctx)) { hide(); return; }
                if (web == null) show(); else load();
            }
        });
    }

    private String pageUrl() {
        return Cfg.server(ctx) + "/cd";
    }

    private void retryLater() {
        // Removing before posting keeps at most one pending reload, 15 s after the latest failure.
        h.removeCallbacks(reload);
        h.postDelayed(reload, 15000);
    }

    private void show() {
        if (!Cfg.cdOn(ctx)) { hide(); return; }
        Display[] ds = dm.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION);
        if (ds == null || ds.length == 0) { hide(); return; }   // 外屏被拔：拆掉窗口
        Display d = ds[0];
        // A window already showing on the same display is left alone; otherwise the old one is
        // torn down and rebuilt.
        if (pres != null && pres.isShowing() && pres.getDisplay().getDisplayId() == d.getDisplayId()) return;
        hide();
        Presentation p = null;
        WebView v = null;
        try {
            p = new Presentation(ctx, d);
            // ctx may not be an activity, so before Android 11 the window gets a system type; from 11
            // on Presentation makes its own window context, which refuses any other type. If adding
            // it fails, the catch below cleans up.
            if (Build.VERSION.SDK_INT < 30) p.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
            p.getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
            p.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            // Built from the Presentation's context so the view belongs to the external display.
            v = new WebView(p.getContext());
            v.setBackgroundColor(Color.rgb(20, 60, 94));
            WebSettings s = v.getSettings();
            s.setJavaScriptEnabled(true);
            s.setDomStorageEnabled(true);
            s.setSupportZoom(false);
            s.setCacheMode(WebSettings.LOAD_NO_CACHE);
            v.setVerticalScrollBarEnabled(false);
            v.setHorizontalScrollBarEnabled(false);
            v.setWebViewClient(new WebViewClient() {
                /** 只许在客显页面里走，别的地址一律拦下 */
                @Override public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    return url == null || !url.startsWith(pageUrl());
                }

                @Override public void onPageFinished(WebView view, String url) {
                    // JSONObject.quote escapes the token into a JavaScript string literal, so it
                    // is set as a value, not run as code.
                    if (url != null && url.startsWith(pageUrl()) && TITLE.equals(view.getTitle())) {
                        // token 不进 URL，页面打开后再交给它
                        view.evaluateJavascript("window.CDT=" + JSONObject.quote(Cfg.token(ctx)) + ";", null);
                        return;
                    }
                    RelayService.addLog("外屏页面没打开（" + view.getTitle() + "），15 秒后再试");
                    retryLater();
                }

                @Override public void onReceivedError(WebView view, int code, String desc, String url) {
                    RelayService.addLog("外屏页面没打开（" + desc + "），15 秒后再试");
                    // Color (20,60,94) is #143C5E, so the blank page matches the WebView
                    // background. This data: page then finishes outside /cd, logs again and
                    // re-arms the single retry.
                    view.loadData("<html><body style=\"margin:0;background:#143C5E\"></body></html>",
                        "text/html", "utf-8");
                    retryLater();
                }
            });
            p.setContentView(v);
            p.show();
            // Both fields are set only after show succeeds, so the catch leaves them null.
            pres = p;
            web = v;
            load();
            RelayService.addLog("外屏：已挂上（" + d.getName() + "）");
        } catch (Throwable e) {
            RelayService.addLog("外屏挂不上：" + e);
            if (p != null) try { p.dismiss(); } catch (Throwable ignored) {
            }
            if (v != null) try { v.destroy(); } catch (Throwable ignored) {
            }
            pres = null;
            web = null;
        }
    }

    private void load() {
        if (web == null) return;
        // Every load, retries included, restarts the 6-hour count.
        loadedAt = System.currentTimeMillis();
        web.loadUrl(pageUrl());
    }

    private void hide() {
        // Each step is guarded on its own, so a failed dismiss still destroys the WebView.
        try { if (pres != null) pres.dismiss(); } catch (Throwable ignored) {
        }
        try { if (web != null) web.destroy(); } catch (Throwable ignored) {
        }
        pres = null;
        web = null;
    }

    /* ───────── DisplayListener ───────── */
    @Override public void onDisplayAdded(int displayId) { show(); }

    @Override public void onDisplayRemoved(int displayId) {
        // Removing some other display keeps the current window.
        if (pres != null && pres.getDisplay().getDisplayId() == displayId) hide();
        show();   // 可能还有别的外屏，再挂一次
    }

    @Override public void onDisplayChanged(int displayId) {
    }
}
