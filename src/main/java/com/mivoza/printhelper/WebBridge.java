/*
 * Connects a WebView page to the app through a JavaScript interface registered under NAME. The
 * page can list printers and record its choice, open Bluetooth settings, speak text with the
 * device TTS engine, and save downloads into the Downloads folder. The POLYFILL script, run by
 * inject, sends clicks on blob:/data: download links to saveFile as base64, and replaces
 * speechSynthesis with a wrapper over voices, speak and stopSpeak. The tts engine is created in
 * the constructor and shared by the speech methods, and close releases it. On API 23–28 saveFile
 * may only request storage permission and return "perm", so the page must export again once the
 * user allows it.
 */
package com.mivoza.printhelper;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.util.Base64;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 网页和本应用之间的桥,网页通过 window.HPOS 调用:
 *  1. 列出已配对的蓝牙打印机 + USB 打印机(给网页做下拉框),并记住网页选中的那台
 *  2. 把网页"下载"的文件真的存到"下载"文件夹(WebView 自己不管下载)
 *  3. 打开系统蓝牙设置(用户自己点"配对"加新机器)
 *  4. 用本机 TTS 朗读网页给的文字
 */
final class WebBridge {
    /**
     * POLYFILL looks for window.HPOS, so this name and the script must stay in step.
     */
    static final String NAME = "HPOS";
    /**
     * Request code that saveFile passes to requestPermissions.
     */
    static final int REQ_PERM = 7102;
    /**
     * Checked against the decoded bytes, so the base64 text the page sends is about a third larger
     * than this limit.
     */
    private static final int MAX_BYTES = 20 * 1024 * 1024; // 文件上限 20MB

    private final Activity act;
    WebBridge(Activity act) {
        this.act = act;
        // If the engine cannot be created, tts stays null, voices returns "[]", and speak and
        // stopSpeak do nothing.
        try {
            tts = new TextToSpeech(act.getApplicationContext(), new TextToSpeech.OnInitListener() {
                @Override
                public void onInit(int status) {
                    // onInit arrives asynchronously, and ttsOk stays false until it reports
                    // success. Until then, voices and speak act as if there were no engine.
                    ttsOk = status == TextToSpeech.SUCCESS;
                }
            });
        } catch (Throwable e) {
            tts = null;
            RelayService.addLog("朗读起不来：" + e);
        }
    }

    /** 释放本机语音引擎 */
    void close() {
        // Reads the field once, so the null check and shutdown act on the same object.
        TextToSpeech t = this.tts;
        if (t != null) {
            try { t.shutdown(); } catch (Throwable ignored) {}
            // Clearing the field makes later bridge calls return early. It also makes UI-thread
            // runnables that are already queued skip the engine.
            this.tts = null;
        }
    }

    /**
     * 给网页下拉框用:已配对的蓝牙打印机 + USB 打印机,外加当前选中的那台。
     * {"list":[{type:"bt",addr:"AA:BB:..",name:"设备名"},{type:"usb",addr:"0416:5011",name:"USB 0416:5011"}],
     *  "cur":{type:"bt",addr:"..."}}
     * 出错时返回 {"list":[],"err":"..."}
     */
    @JavascriptInterface
    public String printers() {
        try {
            JSONArray arr = new JSONArray();
            // Each entry is split at its first space. "AA:BB:CC:DD:EE:FF Printer" gives addr
            // "AA:BB:CC:DD:EE:FF" and name "Printer". With no space, or a leading space, the whole
            // string becomes the address, and the name falls back to it.
            for (String l : Printers.listBt()) {
                int i = l.indexOf(' ');
                String addr = i > 0 ? l.substring(0, i) : l;
                String name = i > 0 ? l.substring(i + 1).trim() : "";
                arr.put(new JSONObject().put("type", "bt").put("addr", addr)
                        .put("name", name.isEmpty() ? addr : name));
            }
            // For USB entries, the first nine characters become the address: "0416:5011 …" gives
            // "0416:5011". The full string goes into the name, and strings shorter than nine
            // characters are used whole.
            for (String u : Printers.listUsb(act)) {
                arr.put(new JSONObject().put("type", "usb")
                        .put("addr", u.length() >= 9 ? u.substring(0, 9) : u).put("name", "USB " + u));
            }
            // The current choice is read back from Cfg under the key "front", so the page can
            // preselect it.
            JSONObject cur = new JSONObject()
                    .put("type", Cfg.type(act, "front")).put("addr", Cfg.addr(act, "front"));
            return new JSONObject().put("list", arr).put("cur", cur).toString();
        } catch (Throwable e) {
            RelayService.addLog("列打印机没成：" + e);
            // Any failure returns an empty list with an err field instead of throwing into
            // JavaScript.
            return "{\"list\":[],\"err\":\"列不出打印机\"}";
        }
    }

    /** 网页下拉框选中某台后,调这个告诉 app 用哪台(type: bt/usb/net) */
    @JavascriptInterface
    public String setFront(String type, String addr) {
        // Only the three transport types are accepted; anything else, including null, is rejected
        // before Cfg is touched.
        if (!("bt".equals(type) || "usb".equals(type) || "net".equals(type))) return "err:类型不对";
        String a = addr == null ? "" : addr.trim();
        if (a.length() > 64 || !a.matches("[0-9A-Fa-f:.\\-]*")) return "err:地址不对";
        Cfg.put(act, K_TYPE, type);
        Cfg.put(act, K_ADDR, a);
        RelayService.addLog("分机选了小票打印机：" + Cfg.describe(type, a));
        return "ok";
    }

    /** 打开系统蓝牙设置页,让用户点"配对"把新打印机加上 */
    @JavascriptInterface
    public void openBt() {
        // JavaScript interface methods run off the UI thread, so the activity is started through
        // runOnUiThread.
        act.runOnUiThread(new Runnable() { public void run() {
            try { act.startActivity(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS)); }
            catch (Throwable e) { RelayService.addLog("打不开蓝牙设置：" + e); }
        }});
    }

    /**
     * 把网页给的一段话用本机语音引擎播出来。
     * lang: "zh-CN"(中文) / "es-ES"(西班牙语)。
     * 没有对应语音就不出声。
     */
    private TextToSpeech tts;
    /**
     * Volatile because onInit writes it while bridge calls read it on the WebView's interface
     * thread.
     */
    private volatile boolean ttsOk;

    @JavascriptInterface
    public String voices() {                       // 本机引擎会哪些语言
        // Returns an empty JSON array until the engine reports success.
        if (tts == null || !ttsOk) return "[]";
        StringBuilder sb = new StringBuilder("[");
        try {
            // A result of zero or more means the language is available in some form. The comma is
            // added only when "zh-CN" is already in the list, giving ["zh-CN","es-ES"] at most.
            if (tts.isLanguageAvailable(Locale.SIMPLIFIED_CHINESE) >= 0) sb.append("\"zh-CN\"");
            if (tts.isLanguageAvailable(new Locale("es")) >= 0)
                sb.append(sb.length() > 1 ? "," : "").append("\"es-ES\"");
        } catch (Throwable ignored) {}
        return sb.append("]").toString();
    }

    @JavascriptInterface
    public void speak(final String text, final String lang) {
        // Checks on the calling thread avoid posting useless work. The runnable checks tts again
        // because close may have run in between.
        if (tts == null || !ttsOk || text == null || text.isEmpty()) return;
        act.runOnUiThread(new Runnable() { public void run() {
            if (tts == null) return;
            try {
                String code = lang == null ? "" : lang.toLowerCase(Locale.ROOT);
                // Only the prefix counts. "zh-TW" maps to simplified Chinese and "es-MX" to plain
                // Spanish, while any other language stays silent.
                Locale loc = code.startsWith("zh") ? Locale.SIMPLIFIED_CHINESE
                        : code.startsWith("es") ? new Locale("es") : null;
                if (loc == null) return;                    // 语言不认识:不出声
                if (tts.setLanguage(loc) < 0) return;       // 引擎不会这语言:不出声
                // QUEUE_ADD plays after any speech already queued. The API 21+ overload takes an
                // utterance id, made distinct per call with nanoTime.
                if (Build.VERSION.SDK_INT >= 21)
                    tts.speak(text, TextToSpeech.QUEUE_ADD, null, "hpos" + System.nanoTime());
                else
                    tts.speak(text, TextToSpeech.QUEUE_ADD, null);
            } catch (Throwable e) { RelayService.addLog("朗读没成：" + e); }
        }});
    }

    @JavascriptInterface
    public void stopSpeak() {                       // 停止朗读
        act.runOnUiThread(new Runnable() { public void run() {
            if (tts != null) { try { tts.stop(); } catch (Throwable ignored) {} }
        }});
    }

    /**
     * 网页点"下载"时来这里。网页把文件整个读成了 base64(见注入脚本):
     *  - 解 base64 → 校验大小
     *  - 清理文件名,没给类型就按扩展名猜
     *  - API 29+ 走 MediaStore 写进"下载";低版本需 WRITE 权限,没有就先申请
     *  - 返回 "ok:文件名" / "perm" / "err:原因",网页按这个弹提示
     *
     * 不抛异常,失败时返回原因。
     */
    @JavascriptInterface
    public String saveFile(String filename, String mime, String base64) {
        try {
            String payload = base64 == null ? "" : base64;
            // A null payload becomes empty and is reported as an empty file. Malformed base64
            // makes decode throw, which the catch turns into "err:…".
            byte[] data = Base64.decode(payload, Base64.DEFAULT);
            if (data.length == 0) return "err:文件是空的";
            if (data.length > MAX_BYTES) return "err:文件太大";
            String name = cleanName(filename);
            String mt = (mime == null || mime.isEmpty()) ? guessMime(name) : mime;
            // API 29+ writes through MediaStore without asking for storage permission. The
            // returned name can differ from the requested one.
            if (Build.VERSION.SDK_INT >= 29) return "ok:" + saveQ(name, mt, data);
            // 低版本:没权限先申请,用户允许后再导一次
            if (Build.VERSION.SDK_INT >= 23 && act.checkSelfPermission(
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                // Only the permission dialog is shown; nothing is saved. The page shows the "perm"
                // message and the user must export again after allowing.
                act.runOnUiThread(new Runnable() { public void run() {
                    act.requestPermissions(new String[]{
                            android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQ_PERM);
                }});
                return "perm";
            }
            return "ok:" + saveOld(name, data);
        } catch (Throwable e) {
            RelayService.addLog("存文件没成：" + e);
            // The script strips the "err:" prefix and shows the rest, so the class name stands in
            // when an exception has no message.
            return "err:" + (e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage());
        }
    }

    private String saveQ(String name, String mime, byte[] data) throws Exception {
        ContentResolver cr = act.getContentResolver();
        ContentValues v = new ContentValues();
        v.put(MediaStore.Downloads.DISPLAY_NAME, name);
        v.put(MediaStore.Downloads.MIME_TYPE, mime);
        v.put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS);
        // Marks the new entry as pending while its bytes are written. The update after the write
        // clears this flag.
        v.put(MediaStore.Downloads.IS_PENDING, 1);
        Uri uri = cr.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, v);
        if (uri == null) throw new Exception("系统不让存");
        try {
            try (OutputStream os = cr.openOutputStream(uri)) {
                if (os == null) throw new Exception("系统不让存");
                os.write(data);
            }
            ContentValues upd = new ContentValues();
            upd.put(MediaStore.Downloads.IS_PENDING, 0);
            cr.update(uri, upd, null, null);
        } catch (Exception e) {
            // A failed write or update deletes the entry it just inserted, then rethrows so
            // saveFile reports the error.
            try { cr.delete(uri, null, null); } catch (Throwable ignored) {}
            throw e;
        }
        // Reads the stored display name back in case the provider changed it. If nothing can be
        // read, the requested name is returned.
        Cursor c = cr.query(uri, new String[]{MediaStore.Downloads.DISPLAY_NAME}, null, null, null);
        if (c != null) { try { if (c.moveToFirst() && c.getString(0) != null) return c.getString(0); } finally { c.close(); } }
        return name;
    }

    private String saveOld(String name, byte[] data) throws Exception {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // Fails only when the folder neither exists nor can be created.
        if (!dir.isDirectory() && !dir.mkdirs()) throw new Exception("「下载」文件夹打不开");
        File out = new File(dir, name);
        String base = name, ext = "";
        int dot = name.lastIndexOf('.');
        // dot > 0 keeps a name that starts with a dot from being split, although cleanName already
        // strips leading dots.
        if (dot > 0) { base = name.substring(0, dot); ext = name.substring(dot); }
        // If "report.xlsx" exists, the next tries are "report (1).xlsx", "report (2).xlsx" and so
        // on. The loop stops at " (999)" whether or not that file exists, and the stream below
        // then writes to it.
        for (int i = 1; out.exists() && i < 1000; i++) out = new File(dir, base + " (" + i + ")" + ext);
        try (FileOutputStream os = new FileOutputStream(out)) { os.write(data); }
        // Registers the new file with the media scanner so other apps and USB file browsing can
        // see it.
        MediaScannerConnection.scanFile(act.getApplicationContext(),
                new String[]{out.getAbsolutePath()}, null, null);
        return out.getName();
    }

    /** 清文件名:去掉斜杠/冒号等非法字符、去开头的点、控长,保留扩展名 */
    static String cleanName(String n) {
        // Backslash, slash, colon, *, ?, double quote, <, >, | and control characters become
        // underscores. Surrounding whitespace is then trimmed.
        String s = n == null ? "" : n.replaceAll("[\\\\/:*?\"<>|\\x00-\\x1f]", "_").trim();
        while (s.startsWith(".")) s = s.substring(1);
        // Names over 100 characters are cut to 100 while keeping an extension of up to 8
        // characters including the dot. A 120-character "….xlsx" becomes its first 95 characters
        // plus ".xlsx"; longer extensions are cut with the rest.
        if (s.length() > 100) {
            String ext = "";
            int d = s.lastIndexOf('.');
            if (d > 0 && s.length() - d <= 8) ext = s.substring(d);
            s = s.substring(0, 100 - ext.length()) + ext;
        }
        // A null name, or one that is empty after cleaning, is saved under this default.
        return s.isEmpty() ? "export.xlsx" : s;
    }

    /**
     * Uses only the file extension, ignoring case. Unknown extensions get the generic binary type.
     */
    private static String guessMime(String name) {
        String n = name.toLowerCase(Locale.ROOT);
        if (n.endsWith(".xlsx")) return "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
        if (n.endsWith(".csv")) return "text/csv";
        if (n.endsWith(".png")) return "image/png";
        if (n.endsWith(".jpg") || n.endsWith(".jpeg")) return "image/jpeg";
        return "application/octet-stream";
    }

    /** 把脚本注入 WebView 页面:让网页"下载"动作变成调上面的 saveFile,并接上本机朗读 */
    static void inject(WebView v) {
        // Runs POLYFILL in the page. The script returns at once if window.HPOS is missing or if
        // the __hpos flag shows it was already installed, so injecting again changes nothing.
        v.evaluateJavascript(POLYFILL, null);
    }

    /**
     * Cfg keys that setFront writes the chosen transport type and address under.
     */
    private static final String K_TYPE = "front_type";
    private static final String K_ADDR = "front_addr";

    /**
     * 注入网页的脚本。
     *
     * Android WebView 不管 <a download> 的 blob:/data: 链接,点了没反应。
     * (1) 拦 HTMLAnchorElement.click,如果是 blob:/data: 且有 download 属性,就用 XHR 把文件读进来,
     *     读成 base64 交给原生 saveFile 写进「下载」文件夹,再弹提示告诉文件放哪;其他链接照旧。
     * (2) 补上 speechSynthesis / SpeechSynthesisUtterance,把朗读交给原生 TTS。
     */
    private static final String POLYFILL =
        "(function(){"
      + "if(window.__hpos||!window.HPOS)return;window.__hpos=1;"
      + "var H=window.HPOS;var K='导出了，在电脑的「下载」文件夹里';"
      // 西语界面判断:这句中文能被 _t 译成别的句子才算西语界面,拿不准一律中文
      + "function es(){try{return typeof _t=='function'&&_t(K)!==K;}catch(e){return false;}}"
      + "function say(m,err){try{if(typeof toast=='function')toast(m,err);}catch(e){}}function bad(){say(es()?'No se pudo guardar el archivo':'文件存不下来',true);}"
      + "var oc=HTMLAnchorElement.prototype.click;"
      + "HTMLAnchorElement.prototype.click=function(){var a=this,h=String(a.href||''),n=a.getAttribute('download');"
      + "if(n===null||(h.indexOf('blob:')!==0&&h.indexOf('data:')!==0))return oc.apply(a,arguments);"
      // 拦下的「下载」链接:XHR → blob → FileReader → base64 → 交原生存盘
      + "var x=new XMLHttpRequest();x.open('GET',h,true);x.responseType='blob';"
      + "x.onload=function(){var b=x.response;if(!b){bad();return;}var r=new FileReader();"
      + "r.onload=function(){var s=String(r.result),res=String(H.saveFile(n||'',b.type||'',s.slice(s.indexOf(',')+1)));"
      + "if(res.indexOf('ok:')===0)say((es()?'Exportado en «Descargas» de la tablet: ':'导出了，在平板的「下载」文件夹里：')+res.slice(3));"
      + "else if(res==='perm')say(es()?'Toque «Permitir» para guardar archivos y vuelva a exportar':'先点「允许」让收银存文件，再导一次',true);"
      + "else say((es()?'No se pudo guardar: ':'文件存不下来：')+res.replace(/^err:/,''),true);};"
      + "r.onerror=bad;r.readAsDataURL(b);};x.onerror=bad;x.send();};"
      // 语音:原生 TTS 包成 WebSpeech 形状
      + "var SS={speaking:false,pending:false,paused:false,onvoiceschanged:null,"
      + "getVoices:function(){try{return JSON.parse(H.voices()).map(function(l){return{lang:l,name:l,voiceURI:l,localService:true,'default':false};});}catch(e){return[];}},"
      + "speak:function(u){if(u&&u.text)H.speak(u.text,String(u.lang||(u.voice&&u.voice.lang)||''));},"
      + "cancel:function(){H.stopSpeak();},pause:function(){},resume:function(){},"
      + "addEventListener:function(){},removeEventListener:function(){}};"
      + "function put(k,v){try{Object.defineProperty(window,k,{value:v,configurable:true,writable:true});}catch(e){try{window[k]=v;}catch(e2){}}}"
      + "put('speechSynthesis',SS);"
      + "if(window.speechSynthesis===SS)put('SpeechSynthesisUtterance',function(t){this.text=String(t||'');this.lang='';this.voice=null;this.rate=1;this.pitch=1;this.volume=1;});"
      + "})();";
}
