/*
 * Hosts the web checkout page in a full-screen, immersive WebView that only navigates within the
 * configured server's host and sends a special printer link to printer settings. The WebView and
 * Chrome clients replace browser error pages with a local page that retries every 10 seconds, and
 * swap JavaScript alert, confirm and prompt for native dialogs. They also answer file-chooser
 * requests when a bridge exists. Static flags and the static current instance let other code ask
 * whether the page is alive, in the foreground or idle. The generic brand also adds a JavaScript
 * bridge, a printer-settings shortcut and relay startup.
 */
package com.mivoza.printhelper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.Toast;

import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * 收银页的原生壳：全屏单窗口 WebView，系统 JS 弹框换成原生对话框。
 */
public class PosActivity extends Activity {

  /**
   * Matched as a prefix in shouldOverrideUrlLoading, so any suffix after it still opens
   * MainActivity instead of loading.
   */
  static final String PRINTER_URL = "huggiepos://printer";
  /**
   * Set in onResume and cleared only in onDestroy; shouldReopen combines it with the saved pos_fg
   * flag.
   */
  static volatile boolean alive;
  /**
   * True only between onResume and onPause.
   */
  static volatile boolean resumed;

  private WebView web;
  private WebBridge bridge;              // 通用版才有的 JS 桥
  private final Handler h = new Handler(Looper.getMainLooper());
  /**
   * Guards showError so only one error page and one retry run at a time; retry and a reload intent
   * clear it, and while set pageIdle reports idle and no WebView state is saved.
   */
  private boolean showingError;
  private ValueCallback<Uri[]> fileCb;   // 网页选文件的回调
  private static final int REQ_FILE = 7101;
  // 当前实例，供 pageIdle 查页面状态
  private static volatile PosActivity cur;
  // 页面是否空闲：没有打开的遮罩、没在编辑中
  private static final String IDLE_JS = "(function(){" +
      "try{" +
        "if(typeof show!='function'||!document.getElementById('hub'))return true;" +
        "if(window.BK)return false;" +
        "var m=document.getElementById('mask');if(m&&m.className==='on')return false;" +
        "function on(id){var e=document.getElementById(id);return !!e&&(' '+e.className+' ').indexOf(' on ')>=0;}" +
        "if(on('hub'))return !window.hubNo;" +
        "return on('login')||on('pick');" +
      "}catch(e){return false;}" +
      "})()";

  // 打印机设置的快捷入口
  private void printerShortcut(){
    if(Build.VERSION.SDK_INT<25) return;          // 7.1 起才有动态快捷方式
    try{
      ShortcutManager sm=getSystemService(ShortcutManager.class);
      if(sm==null) return;
      // Dynamic shortcuts must carry an intent action, hence ACTION_VIEW on an otherwise plain
      // MainActivity intent.
      Intent it=new Intent(this, MainActivity.class).setAction(Intent.ACTION_VIEW);
      // Replaces every existing dynamic shortcut with this single one.
      sm.setDynamicShortcuts(Collections.singletonList(
          new ShortcutInfo.Builder(this,"printer")
              .setShortLabel("打印机设置").setLongLabel("打印机设置")
              .setIcon(Icon.createWithResource(this, R.drawable.ic_launcher)).setIntent(it).build()));
    }catch(Throwable t){ RelayService.addLog("快捷入口没设上："+t); }
  }

  private String home(){ return Cfg.server(this)+"/"; }

  // 地址的主机是否和服务器一致
  private boolean ours(String u){ if(u==null) return false;
    Uri a=Uri.parse(u), b=Uri.parse(Cfg.server(this));
    return a.getHost()!=null && a.getHost().equalsIgnoreCase(b.getHost());
  }

  @Override @SuppressWarnings("deprecation")
  protected void onCreate(Bundle savedInstanceState){
    super.onCreate(savedInstanceState);
    // Generic-brand setup runs before the window is built, once per activity creation.
    if(Brand.generic(this)){
      Activator.ensureConf(this); LocalPos.start(this); printerShortcut();
    }

    getWindow().addFlags(
        WindowManager.LayoutParams.FLAG_FULLSCREEN|WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    if (Build.VERSION.SDK_INT < 21) CookieSyncManager.createInstance(this);
    CookieManager.getInstance().setAcceptCookie(true);

    // 自己铺底色，网页没背景时不露黑
    web = new WebView(this);
    // Same colour as the error page background #F4F2EE (0xF4=244, 0xF2=242, 0xEE=238).
    web.setBackgroundColor(Color.rgb(244,242,238));
    WebSettings s = web.getSettings();
    s.setJavaScriptEnabled(true);
    s.setDomStorageEnabled(true);
    s.setSupportZoom(false);
    s.setBuiltInZoomControls(false);
    // Fixed at 100 so the system font-size setting does not rescale the page layout.
    s.setTextZoom(100);
    s.setSaveFormData(false);

    // 在 UA 里报版本号，通用版另加标记
    s.setUserAgentString(s.getUserAgentString()+" YXC-POS/"+ver()
        + (Brand.generic(this) ? " HPOS-G" : ""));

    // Published before the bridge and clients are set up, so pageIdle can reach this instance as
    // soon as it exists.
    cur=this;
    if(Brand.generic(this)){
      bridge=new WebBridge(this);
      web.addJavascriptInterface(bridge,WebBridge.NAME);
      // Only the generic build lets the page play media without a user tap.
      s.setMediaPlaybackRequiresUserGesture(false);
    }

    web.setWebViewClient(new WebViewClient(){
      // 只放行自己服务器的页面；打印机链接转到打印机设置
      @Override public boolean shouldOverrideUrlLoading(WebView v,String url){
        if(url!=null && url.startsWith(PRINTER_URL)){
          startActivity(new Intent(PosActivity.this, MainActivity.class)); return true;
        }
        // Returning false lets the WebView load the URL itself; true below cancels the navigation
        // after the toast.
        if(ours(url)) return false;
        toast("这里只能开收银页");
        return true;
      }
      @Override public void onPageFinished(WebView v,String url){
        if(Build.VERSION.SDK_INT<21) CookieSyncManager.getInstance().sync();
        // The bridge script is injected on every finished load of a server page, since each new
        // page starts without it.
        if(bridge!=null && ours(url)) WebBridge.inject(v);
        // 服务器回的是 5xx 错误页时，换成自己的错误页并定时重试
        String t=v.getTitle();
        // Matches titles such as "502 Bad Gateway" (leading 5xx), "Service Unavailable", or "Site
        // | 503: ..." (the last alternative), case-insensitively across lines.
        if(ours(url) && t!=null && t.matches("(?is)^\\s*5\\d\\d\\b.*|.*bad gateway.*|.*gateway time.*|.*service unavailable.*|.*\\|\\s*5\\d\\d:.*"))
          showError("服务器回的不是收银页（"+t+"）");
      }
      @Override public void onReceivedError(WebView v,int code,String desc,String failUrl){
        // 别的站出错不管
        if(failUrl!=null && !ours(failUrl)) return;
        // failUrl null is treated as our own page, so it still shows the error page.
        showError(desc);
      }
    });

    web.setWebChromeClient(new WebChromeClient(){
      @Override public boolean onShowFileChooser(WebView v, ValueCallback<Uri[]> cb, FileChooserParams p){
        // Without the bridge, returning false leaves the page with the WebView's default
        // behaviour.
        if(bridge==null) return false;
        // Any earlier pending request is answered with null first, so the page is never left
        // waiting for two results.
        if(fileCb!=null) fileCb.onReceiveValue(null);
        fileCb=cb;
        String[] acc=p==null?null:p.getAcceptTypes(); boolean img=acc!=null&&acc.length>0;
        if(img) for(String accept: acc) for(String type: (accept==null?"":accept).split(",")) if(!type.trim().startsWith("image/")) img=false;
        Intent i=new Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE)
            .setType(img?"image/*":"*/*");
        try{ startActivityForResult(Intent.createChooser(i,"选一个文件"), REQ_FILE); }
        catch(Exception e){ fileCb=null; cb.onReceiveValue(null); toast("这台平板上没有能选文件的程序"); }
        return true;
      }
      // 系统 JS 对话框换成原生的，并保持沉浸式
      @Override public boolean onJsAlert(WebView v, String url, String msg, final JsResult r){
        showImmersive(dialog(msg).setPositiveButton("好", new DialogInterface.OnClickListener(){
          public void onClick(DialogInterface d,int w){ r.confirm(); }
        }).setOnCancelListener(new DialogInterface.OnCancelListener(){
          public void onCancel(DialogInterface d){ r.confirm(); }  // 返回键视同确认
        }));
        return true;
      }
      @Override public boolean onJsConfirm(WebView v, String url, String msg, final JsResult r){
        // Not cancelable, so the result is always resolved by one of the two buttons.
        showImmersive(dialog(msg).setCancelable(false)
          .setPositiveButton("确定", new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface d,int w){ r.confirm(); }})
          .setNegativeButton("取消", new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface d,int w){ r.cancel(); }}));
        return true;
      }
      @Override public boolean onJsPrompt(WebView v, String url, String msg, String def, final JsPromptResult r){
        final EditText inp=new EditText(PosActivity.this);
        inp.setText(def==null?"":def);
        // Digits-only defaults get a numeric keyboard: "12" gives numbers, "12.5" or "" gives
        // text.
        inp.setInputType(def!=null&&def.matches("\\d+") ? InputType.TYPE_CLASS_NUMBER : InputType.TYPE_CLASS_TEXT);
        inp.setTextSize(TypedValue.COMPLEX_UNIT_SP,20);
        inp.setSelection(inp.getText().length());   // 光标放到末尾
        AlertDialog dlg=dialog(msg).setCancelable(false).setView(inp)
          .setPositiveButton("确定", new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface d,int w){ r.confirm(inp.getText().toString()); }})
          .setNegativeButton("取消", new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface d,int w){ r.cancel(); }})
          .create();
        // Shown with a plain show(); when it closes the activity regains focus and
        // onWindowFocusChanged hides the bars again.
        dlg.show();
        return true;
      }
    });

    setContentView(web);

    // 键盘弹起时把页面缩短，输入框不被盖住
    final View root = getWindow().getDecorView();
    root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener(){
      // -1 stands for the full-height state, matching the value written when the keyboard is
      // closed.
      int last=-1;
      @Override public void onGlobalLayout(){
        if(web==null) return;
        Rect r=new Rect(); root.getWindowVisibleDisplayFrame(r);
        int h=root.getHeight(), bottom=r.bottom;
        // With root height 1200 the threshold is 240: visible bottom 1100 (gap 100) counts as
        // closed, bottom 700 (gap 500) shrinks the page to 700.
        if((h-bottom)<=h/5) bottom=-1;   // 键盘收起：还原全高
        // Skipping unchanged heights avoids a relayout loop, since setLayoutParams itself triggers
        // another global layout.
        if(bottom==last) return;
        last=bottom;
        ViewGroup.LayoutParams lp=web.getLayoutParams();
        lp.height=bottom>0?bottom:ViewGroup.LayoutParams.MATCH_PARENT;
        web.setLayoutParams(lp);
      }
    });
    // 导航栏被唤出时，3 秒后自动再藏
    root.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener(){
      @Override public void onSystemUiVisibilityChange(int vis){
        if((vis&View.SYSTEM_UI_FLAG_HIDE_NAVIGATION)==0){
          h.removeCallbacks(hideBars);
          // Removing first keeps only one pending hide, so repeated reveals push the 3-second
          // timer back instead of stacking.
          h.postDelayed(hideBars, 3000);
        }
      }
    });
    // Hides the bars immediately on creation; onResume and focus gain do it again later.
    hideBars.run();

    if(savedInstanceState!=null) web.restoreState(savedInstanceState);
    // A null URL means nothing was restored, so the home page is loaded; a restored session keeps
    // its page.
    if(web.getUrl()==null) web.loadUrl(home());
  }

  // 非通用版在桌面放一个收银台图标，只放一次
  static void ensureShortcut(Context c){
    // The flag is checked first and written only after a successful broadcast, so a failure leaves
    // it false and the next call tries again.
    if(Cfg.p(c).getBoolean("pos_shortcut",false)) return;
    if(Brand.generic(c)) return;
    try{
      Intent target=new Intent(c,PosActivity.class); target.setAction(Intent.ACTION_MAIN);
      target.addCategory(Intent.CATEGORY_LAUNCHER);
      Intent add=new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
      add.putExtra(Intent.EXTRA_SHORTCUT_INTENT, target);
      add.putExtra(Intent.EXTRA_SHORTCUT_NAME, Brand.pos(c));
      add.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
          Intent.ShortcutIconResource.fromContext(c, R.drawable.ic_launcher));
      // Asks the launcher not to add a second copy if the icon already exists.
      add.putExtra("duplicate", false);
      c.sendBroadcast(add);
      // commit writes synchronously, so the flag is on disk before the log line.
      Cfg.p(c).edit().putBoolean("pos_shortcut",true).commit();
      RelayService.addLog("桌面上放了「"+Brand.pos(c)+"」图标");
    }catch(Exception e){ RelayService.addLog("放桌面图标没成："+e); }
  }

  @Override protected void onNewIntent(Intent intent){
    super.onNewIntent(intent);
    if(web!=null && intent!=null && intent.getBooleanExtra("reload",false)){
      // Clearing the flag first lets a later failure show the error page again.
      showingError=false; web.loadUrl(home());   // 强制回首页
    }
  }

  /**
   * Falls back to "?" when the package info cannot be read, so the user-agent suffix is always
   * set.
   */
  private String ver(){ try{ return getPackageManager().getPackageInfo(getPackageName(),0).versionName; }catch(Exception e){ return "?"; } }

  // 藏起系统栏（粘性沉浸式）
  private final Runnable hideBars=new Runnable(){
    public void run(){
      getWindow().getDecorView().setSystemUiVisibility(IMMERSIVE);
    }
  };
  /**
   * Sticky immersive: a swipe shows the bars only briefly, and the layout flags keep the content
   * laid out as if the bars were hidden.
   */
  private static final int IMMERSIVE =
    View.SYSTEM_UI_FLAG_LAYOUT_STABLE|View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION|
    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN|View.SYSTEM_UI_FLAG_HIDE_NAVIGATION|
    View.SYSTEM_UI_FLAG_FULLSCREEN|View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

  // 错误页之后重新加载首页
  private final Runnable retry=new Runnable(){ public void run(){ if(web==null) return; showingError=false; web.loadUrl(home()); } };

  private void showError(String msg){
    if(showingError) return;
    // Set before loading the error HTML; that page has no host, so ours() is false for it and
    // onPageFinished neither injects the bridge nor re-checks its title.
    showingError=true;
    String html="<html><head><meta charset='utf-8'></head><body style='margin:0;background:#F4F2EE;"+
      "font-family:sans-serif;display:-webkit-box;-webkit-box-pack:center;-webkit-box-align:center;height:100%'>"+
      "<div style='text-align:center;color:#5E5850'>"+
      "<div style='font-size:28px;font-weight:bold;color:#1C1C1E'>收银页暂时打不开</div>"+
      "<div style='font-size:18px;margin-top:12px'>多半是网断了或服务器在重启，10 秒后自己再试</div>"+
      "<div style='font-size:14px;margin-top:8px;color:#A09A90'>"+TextUtils.htmlEncode(msg==null?"":msg)+"</div>"+
      "</div></body></html>";
    web.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
    // Drops any pending retry so only one 10-second retry is ever queued.
    h.removeCallbacks(retry);
    h.postDelayed(retry, 10000);
  }

  // 先设不可聚焦再 show，免得弹出时闪出系统栏；贴上沉浸式后再恢复可聚焦
  private void showImmersive(AlertDialog.Builder b){
    AlertDialog d=b.create();
    // The dialog window starts non-focusable so showing it does not pull the system bars into
    // view.
    d.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
    d.show();
    d.getWindow().getDecorView().setSystemUiVisibility(IMMERSIVE);
    // Focus is restored only after the immersive flags are on the dialog's own decor view, so the
    // buttons can be pressed.
    d.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
  }

  private AlertDialog.Builder dialog(String msg){
    return new AlertDialog.Builder(this).setMessage(msg==null?"":msg);
  }

  private void toast(String m){ Toast.makeText(this,m,Toast.LENGTH_LONG).show(); }

  @Override public void onWindowFocusChanged(boolean hasFocus){
    super.onWindowFocusChanged(hasFocus);
    if(hasFocus) hideBars.run();
  }

  @Override public boolean onKeyDown(int keyCode, KeyEvent event){
    // 收银台不响应返回键
    if(keyCode==KeyEvent.KEYCODE_BACK){
      toast("收银台不用返回键。要退出：从屏幕最底边往上划，按主页键");
      // Consuming the key stops the default back handling, so the activity is never finished this
      // way.
      return true;
    }
    return super.onKeyDown(keyCode,event);
  }

  // 记下最近一次触摸的时间
  @Override public boolean dispatchTouchEvent(MotionEvent ev){
    // Stamped on every touch before normal dispatch, including touches the WebView later consumes.
    ShellMark.lastTouch=System.currentTimeMillis();
    return super.dispatchTouchEvent(ev);
  }

  // 收银页是否空闲；最多等 5 秒，没拿到结果算不空闲
  static boolean pageIdle(){
    // The instance is copied to a local so a concurrent onDestroy clearing cur cannot null it
    // mid-call.
    PosActivity c=cur; if(c==null) return true;   // 壳不在：视为空闲
    final CountDownLatch latch=new CountDownLatch(1);
    // Single-element array so the inner callbacks can write the result they hand to the waiting
    // thread.
    final String[] out={null};
    c.runOnUiThread(new Runnable(){ public void run(){
      // With no WebView or with the error page shown there is no page state to ask, so it reports
      // idle.
      if(c.web==null || c.showingError){ out[0]="true"; latch.countDown(); return; }
      c.web.evaluateJavascript(IDLE_JS, new ValueCallback<String>(){
        // The value arrives JSON-encoded, so a JavaScript true comes back as the string "true".
        public void onReceiveValue(String v){ out[0]=v; latch.countDown(); }
      });
    }});
    try{ latch.await(5, TimeUnit.SECONDS); }catch(InterruptedException ignored){}
    // A timeout or interrupt leaves out[0] null, which counts as not idle.
    return "true".equals(out[0]);
  }

  // 上次在前台却没在运行，需要重新打开
  static boolean shouldReopen(Context c){ return !alive && Cfg.p(c).getBoolean("pos_fg",false); }

  @Override protected void onResume(){
    super.onResume();
    // commit is synchronous so pos_fg is saved even if the process dies soon after.
    alive=true; resumed=true; Cfg.p(this).edit().putBoolean("pos_fg",true).commit();
    if(Brand.generic(this)) RelayService.start(this,false);
    // Before API 21 cookies need an explicit sync manager started on resume and flushed on pause.
    if(Build.VERSION.SDK_INT<21) CookieSyncManager.getInstance().startSync();
    if(web!=null) web.onResume();
    hideBars.run();
  }

  @Override protected void onPause(){
    resumed=false;
    // Cleared on every pause, so shouldReopen only fires when the activity died while still in the
    // foreground.
    Cfg.p(this).edit().putBoolean("pos_fg",false).commit();
    if(Build.VERSION.SDK_INT<21){ CookieSyncManager.getInstance().stopSync(); CookieSyncManager.getInstance().sync(); }
    if(web!=null) web.onPause();
    super.onPause();
  }

  // 错误页不保存
  @Override protected void onSaveInstanceState(Bundle out){
    super.onSaveInstanceState(out);
    // Skipping the save keeps the error page from being restored; the restored WebView then has no
    // URL and onCreate loads home.
    if(web!=null && !showingError) web.saveState(out);
  }

  @Override protected void onActivityResult(int req,int res,Intent data){
    if(req==REQ_FILE){
      // The field is cleared before answering so a chooser opened from the callback is not wiped
      // afterwards.
      ValueCallback<Uri[]> cb=fileCb; fileCb=null;
      if(cb!=null) cb.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(res,data));
      return;
    }
    super.onActivityResult(req,res,data);
  }

  @Override public void onRequestPermissionsResult(int req,String[] perm,int[] grant){
    // Answers only the bridge's storage-permission request with a toast; other codes go to the
    // default handler.
    if(req==WebBridge.REQ_PERM){   // 导出用的存储权限
      // An empty result counts as refused.
      toast(grant.length>0&&grant[0]==PackageManager.PERMISSION_GRANTED ? "可以存文件了，再点一次导出" : "没允许存文件，导出存不下来");
      return;
    }
    super.onRequestPermissionsResult(req,perm,grant);
  }

  @Override protected void onDestroy(){
    alive=false;
    // Cleared only if still pointing here, so a newer instance that already replaced cur is kept.
    if(cur==this) cur=null;
    // Pending retry and hide runnables would touch a destroyed WebView, so both are removed.
    h.removeCallbacks(retry); h.removeCallbacks(hideBars);
    if(fileCb!=null){ fileCb.onReceiveValue(null); fileCb=null; }   // 别让网页一直等选文件的结果
    if(bridge!=null){ bridge.close(); bridge=null; }
    // Destroyed last and nulled so late layout or idle checks see web==null and stop.
    if(web!=null){ web.destroy(); web=null; }
    super.onDestroy();
  }
}
