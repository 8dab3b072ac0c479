/*
 * Runs as a sticky foreground service that polls the server for print jobs on one background
 * thread, prints or plays each job, and reports the outcome, while also hosting the customer
 * display. onCreate takes wake and Wi-Fi locks and starts the display, and onStartCommand starts
 * the single worker thread that runs loop. loop polls /relay/poll and passes each job to handle,
 * which asks /relay/ack with stage got through askGo, prints through Printers, then posts stage
 * done with the result. Status, last success time and a 30-line log are static so screens can read
 * them without binding.
 */
package com.mivoza.printhelper;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONObject;

/** 一直在后台：去服务器拿小票打印，顺带管着副显示屏。 */
public class RelayService extends Service {

    static final String TAG = "YxcPrint";
    /**
     * Sentinels returned by askGo; both are negative, so they cannot collide with a deadline built
     * from elapsedRealtime, which is never negative.
     */
    static final long GO_NO = -1, GO_UNKNOWN = -2;

    // 连接状态，给界面看
    static volatile String status = "还没启动";
    /**
     * Wall-clock time of the last 200 poll reply; 0 means no successful poll yet in this process,
     * which loop also uses to log the first connection.
     */
    static volatile long lastOkAt = 0;

    /**
     * Guarded by synchronizing on the list itself; addLog caps it at 30 entries.
     */
    private static final LinkedList<String> log = new LinkedList<String>(); // 最新在头上
    /**
     * Static handle on the live display so reloadDisplay can reach it from other components;
     * onDestroy sets it back to null.
     */
    private static volatile CustomerDisplay cdNow;
    /**
     * Guarded by the RelayService class lock in onStartCommand; static so repeated start commands
     * and new service instances share one polling thread.
     */
    private static Thread worker;                // 唯一一个，不能开两个

    // 叫副显示屏马上重新加载
    static void reloadDisplay() { CustomerDisplay c = cdNow; if (c != null) c.reloadNow(); }

    /**
     * Insertion order lets the trim in handle evict the oldest ids first; it lives only as long as
     * this service instance and only the worker thread touches it.
     */
    private final LinkedHashSet<String> done = new LinkedHashSet<String>();  // 已打过的，防重打（有上限）
    private CustomerDisplay cd;
    private PowerManager.WakeLock wake;
    private WifiManager.WifiLock wifi;

    /** 启动后台；boot 表示是开机自启来的。 */
    static void start(Context c, boolean boot) {
        Intent i = new Intent(c, RelayService.class);
        // onCreate, not this call, makes the service foreground.
        if (boot) i.putExtra("boot", true);
        c.startService(i);
    }

    static void addLog(String s) {
        // The timestamp goes only into the in-app list; logcat gets the bare message.
        String line = new SimpleDateFormat("HH:mm:ss").format(new Date()) + "  " + s;
        Log.i(TAG, s);
        synchronized (log) {
            log.addFirst(line);
            while (log.size() > 30) log.removeLast();
        }
    }

    static List<String> logLines() {
        // Returns a copy so callers can iterate without holding the lock.
        synchronized (log) { return new ArrayList<String>(log); }
    }

    @Override public void onCreate() {
        super.onCreate();
        PosActivity.ensureShortcut(this);
        LocalPos.start(this);
        // A partial wake lock keeps the CPU running so polling continues with the screen off; it
        // stays held until onDestroy.
        wake = ((PowerManager) getSystemService(Context.POWER_SERVICE))
                .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "yxc:relay");
        wake.acquire();
        // If the Wi-Fi manager is unavailable the service runs without the Wi-Fi lock.
        WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wm != null) {
            wifi = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "yxc:relay");
            wifi.acquire();
        }
        PendingIntent pi = PendingIntent.getActivity(this, 0,
                new Intent(this, MainActivity.class), 0);
        Notification n = new Notification.Builder(this)
                .setContentTitle(Brand.helper(this))
                .setContentText("在等收银单")
                .setSmallIcon(android.R.drawable.stat_notify_sync_noanim)
                .setContentIntent(pi)
                .setOngoing(true)
                .build();
        // Ongoing notification with id 1; tapping it opens MainActivity.
        startForeground(1, n);

        // 副显示屏
        cdNow = cd = new CustomerDisplay(this);
        // cdNow was set on the line above so reloadDisplay can reach this display from other
        // components.
        cd.start();
        // 蓝牙打印机保活
        Printers.startBtKeeper(getApplicationContext());
    }

    /**
     * Runs on every start request; a boot start only leaves a flag that maybeOpenPos consumes
     * after the first successful poll.
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // 开机自启来的（带 boot）先不打开收银台，记下来，等连上服务器再开。
        // 否则收银台该重开、或通用版程序刚升级过，就把收银台重新打开。
        if (intent != null && intent.getBooleanExtra("boot", false)) {
            // commit writes synchronously, so the flag is stored before the worker can poll and
            // read it.
            Cfg.p(this).edit().putBoolean("open_pending", true).commit();
        } else if (PosActivity.shouldReopen(this)
                || (Brand.generic(this) && ShellMark.justUpdated(this))) {
            // A failed launch is only logged, so the worker thread below still starts.
            try {
                Intent go = new Intent(this, PosActivity.class);
                go.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(go);
                addLog("收银台重新打开了（程序刚重启过）");
            } catch (Exception e) { addLog("收银台重新打开没成：" + e); }
        }
        // 通用版才有自更新
        if (Brand.generic(this)) ShellUpdate.start(this);
        synchronized (RelayService.class) {
            // A second start command or a new service instance starts a new thread only if the old
            // one has died.
            if (worker == null || !worker.isAlive()) {
                worker = new Thread(new Runnable() { public void run() { loop(); } }, "relay");
                worker.start();
            }
        }
        // START_STICKY has the system recreate the service after it is killed; the restart
        // delivers a null intent, which skips the boot branch and goes to the reopen check.
        return START_STICKY;
    }

    @Override public void onDestroy() {
        if (cd != null) cd.stop();
        cdNow = null;
        // Releases each lock only if held, so a partly completed onCreate does not make this
        // throw.
        if (wake != null && wake.isHeld()) wake.release();
        if (wifi != null && wifi.isHeld()) wifi.release();
        super.onDestroy();
    }

    @Override public IBinder onBind(Intent i) { return null; }

    /**
     * Never returns; each pass rereads server and token from Cfg, so changed settings take effect
     * on the next poll.
     */
    private void loop() {
        addLog("打印助手启动");
        int fails = 0;
        for (;;) {
            final String server = Cfg.server(this);
            final String key = Cfg.token(this);
            // With no token, wait 5 s and check again without contacting the server.
            if (key.length() == 0) {
                status = Brand.generic(this) ? "还没设好（点「收银」图标打开一次）"
                                             : "还没填令牌（打开打印助手设置）";
                Printers.sleep(5000); continue;
            }
            try {
                HttpURLConnection c = open(server + "/relay/poll");
                c.setRequestProperty("Authorization", "Bearer " + key);
                c.setRequestProperty("X-YXC-Caps", "sound");   // 告诉服务器我能播报声音
                c.setConnectTimeout(10000);
                // The 30 s read timeout bounds how long one poll waits for an answer; expiry lands
                // in the catch and counts as a failure.
                c.setReadTimeout(30000);
                int st = c.getResponseCode();
                // Auth errors wait 10 s and other non-200 codes wait 3 s; neither changes fails,
                // so neither affects the backoff below.
                if (st == 401 || st == 403) {
                    status = "令牌不对（服务器不认）";
                    drain(c); Printers.sleep(10000); continue;
                }
                if (st != 200) {
                    status = "服务器出错 HTTP " + st;
                    drain(c); Printers.sleep(3000); continue;
                }
                JSONObject msg = new JSONObject(new String(readAll(c.getInputStream()), "UTF-8"));
                c.disconnect();
                // Logs only on the first success or after failures, so steady polling does not
                // flood the 30-line log.
                if (fails > 0 || lastOkAt == 0) addLog("连上服务器");
                fails = 0; lastOkAt = System.currentTimeMillis(); status = "在线";
                // Runs after every successful poll but does real work only when the boot flag is
                // set.
                maybeOpenPos();
                // A kicked reply ignores any job in it and waits 5 s before polling again.
                if (msg.optBoolean("kicked", false)) {
                    status = "另一台收银机在用同一个令牌";
                    Printers.sleep(5000); continue;
                }
                JSONObject job = msg.optJSONObject("job");
                // No job: poll again at once.
                if (job == null) { fails = 0; continue; }
                handle(server, key, job);
            } catch (Exception e) {
                fails++;
                status = "连不上服务器（" + e.getClass().getSimpleName() + "）";
                // Logs only the first failure and every 20th so the short log stays readable.
                if (fails == 1 || fails % 20 == 0) addLog("连不上服务器：" + e);
                // Backoff grows 1 s per failure up to 10 s; for example 3 failures wait 3 s, and
                // 12 or more wait 10 s.
                Printers.sleep(Math.min(10000, 1000L * fails));
            }
        }
    }

    /** 问服务器这单要不要打，同时告诉它这单收到了。
     *  返回服务器定的生效时刻(本机 elapsedRealtime,可能已过=立刻打),-1 服务器不等了,-2 没拿到。 */
    private long askGo(String server, String key, String id) {
        try {
            HttpURLConnection c = open(server + "/relay/ack");
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setConnectTimeout(5000);
            c.setReadTimeout(5000);
            c.setRequestProperty("Authorization", "Bearer " + key);
            c.setRequestProperty("Content-Type", "application/json");
            JSONObject req = new JSONObject();
            req.put("id", id);
            req.put("stage", "got");
            OutputStream os = c.getOutputStream();
            os.write(req.toString().getBytes("UTF-8")); os.close();
            // Any non-200 reply is treated as no answer, not as a refusal.
            if (c.getResponseCode() != 200) { drain(c); return GO_UNKNOWN; }
            JSONObject r = new JSONObject(new String(readAll(c.getInputStream()), "UTF-8"));
            c.disconnect();
            // go=false 是服务器明说不用打了；拿不到答复才是 GO_UNKNOWN
            if (!r.optBoolean("go", false)) return GO_NO;
            // Turns the server's relative delay into a local monotonic deadline; ms=1500 at
            // elapsedRealtime 100000 gives 101500, and a negative ms is clamped to 0, meaning
            // print now.
            return SystemClock.elapsedRealtime() + Math.max(0, r.optLong("ms", 0));
        } catch (Exception e) { return GO_UNKNOWN; }
    }

    /**
     * Settles one job, then reports it with stage done; err stays null on success, and the only
     * case with no report is the server saying it no longer wants the job.
     */
    private void handle(String server, String key, JSONObject job) {
        String id = job.optString("id");
        String kind = job.optString("printer", "front");
        String where = "kitchen".equals(kind) ? "后厨" : "前台";
        String err = null;             // 没打的原因，null 表示好了

        // A repeated id is neither asked about nor printed again, but it is still reported as done
        // with ok true.
        if (done.contains(id)) {
            addLog("单子 " + shortId(id) + " 打过了，不重打");
        } else {
            // The deadline from askGo is passed to Printers.print unchanged.
            long go = askGo(server, key, id);
            if (go == GO_NO) {
                addLog(where + "单 " + shortId(id) + " 服务器已经不等了，不打");
                // Returns before the done report because the server has said it is no longer
                // waiting.
                return;
            }
            // With no answer nothing is printed, and err makes the done report carry ok false.
            if (go == GO_UNKNOWN) {
                err = "没收到服务器确认，没打";
                addLog(where + "单 " + shortId(id) + " 没收到服务器确认，没打");
            }
            // Sound jobs play a cue instead of printing; they are added to done without running
            // the 300-id trim.
            if (err == null && "sound".equals(kind)) {
                Sound.newOrder(this);
                done.add(id); addLog("播报新订单");
            } else if (err == null && !"front".equals(kind) && !"kitchen".equals(kind)) {
                // 不认识的打印机：明白地报错，不改打前台
                err = "助手不认识这种单（" + kind + "），请升级打印助手";
                addLog(err);
            } else if (err == null) {
                try {
                    // A bad Base64 payload throws into the same catch as a printer error; the id
                    // goes into done only after print returns.
                    byte[] bytes = Base64.decode(job.optString("data"), Base64.DEFAULT);
                    Printers.print(this, kind, bytes, go);
                    done.add(id);
                    // Keeps at most 300 ids, removing the oldest first through the set's insertion
                    // order.
                    while (done.size() > 300) {
                        String first = done.iterator().next(); done.remove(first);
                    }
                    addLog(where + "打好了（" + bytes.length + " 字节）");
                } catch (Exception e) {
                    // Falls back to toString when the exception has no message, so err cannot stay
                    // null here.
                    err = e.getMessage() == null ? e.toString() : e.getMessage();
                    addLog(where + "没打出来：" + err);
                }
            }
        }
        // 回报最终结果
        for (int i = 0; i < 3; i++) {       // 回话短重试
            // Up to three attempts 1 s apart; a non-200 or an exception retries, and after the
            // third failure the result is only logged.
            try {
                HttpURLConnection c = open(server + "/relay/ack");
                c.setRequestMethod("POST");
                c.setDoOutput(true);
                c.setConnectTimeout(10000);
                c.setReadTimeout(15000);
                c.setRequestProperty("Authorization", "Bearer " + key);
                c.setRequestProperty("Content-Type", "application/json");
                JSONObject o = new JSONObject();
                o.put("id", id); o.put("stage", "done");
                o.put("ok", err == null);
                if (err != null) o.put("err", err);
                OutputStream os = c.getOutputStream();
                os.write(o.toString().getBytes("UTF-8")); os.close();
                int st = c.getResponseCode();
                // drain reads the body and disconnects; the status was already read just above.
                drain(c);
                if (st == 200) return;
                Printers.sleep(1000);
            } catch (Exception e) { Printers.sleep(1000); }
        }
        addLog("回话没发出去（单子 " + shortId(id) + "）");

    }

    // 单号只取末 6 位，日志里好看
    private static String shortId(String id) {
        // For example "abc1234567" becomes "234567"; ids of 6 characters or fewer are returned
        // whole.
        return id.length() > 6 ? id.substring(id.length() - 6) : id;
    }

    // 开机后第一次连上服务器时，按设置打开收银台
    private void maybeOpenPos() {
        // Clears the flag before checking Cfg.openPos, so a boot with the option off still uses it
        // up and it never fires again on later reconnects.
        if (!Cfg.p(this).getBoolean("open_pending", false)) return;
        Cfg.p(this).edit().putBoolean("open_pending", false).commit();
        if (!Cfg.openPos(this)) return;
        try {
            Intent go = new Intent(this, PosActivity.class);
            go.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(go);
            addLog("打开了全屏收银台");
        } catch (Exception e) { addLog("打不开收银页：" + e); }
    }

    /** 本机的局域网 IPv4 地址。 */
    static List<String> myIps() {
        // Collects only site-local IPv4 addresses (10/8, 172.16/12, 192.168/16) from interfaces
        // that are up and not loopback; on an exception it returns what it has so far, possibly
        // empty.
        List<String> ips = new ArrayList<String>();
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!ni.isUp() || ni.isLoopback()) continue;
                for (InetAddress a : Collections.list(ni.getInetAddresses())) {
                    if (a instanceof Inet4Address && a.isSiteLocalAddress()) ips.add(a.getHostAddress());
                }
            }
        } catch (Exception e) { /* 拿不到就返回已有的 */ }
        return ips;
    }

    /**
     * HTTPS connections use the shared factory from tls; plain HTTP URLs skip it.
     */
    static HttpURLConnection open(String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // 很老的安卓 TLS1.2 默认关着，这里手动打开。
        if (c instanceof HttpsURLConnection) {
            ((HttpsURLConnection) c).setSSLSocketFactory(tls());
        }
        c.setRequestProperty("User-Agent", "YXC-PrintHelper/1");
        c.setUseCaches(false);
        return c;
    }

    private static SSLSocketFactory tlsF;
    /**
     * Built once on first use and cached in tlsF; synchronized so concurrent first calls build
     * only one factory.
     */
    static synchronized SSLSocketFactory tls() throws Exception {
        if (tlsF != null) return tlsF;
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(null, null, null);  // 系统自带信任库
        final SSLSocketFactory base = ctx.getSocketFactory();
        tlsF = new SSLSocketFactory() {
            // Enables whichever of TLSv1.2, TLSv1.1 and TLSv1 the socket supports and disables
            // every other protocol.
            private Socket fix(Socket s) {
                if (s instanceof SSLSocket) {
                    SSLSocket ss = (SSLSocket) s;
                    List<String> p = new ArrayList<String>();
                    for (String x : ss.getSupportedProtocols()) {
                        if (x.equals("TLSv1.2") || x.equals("TLSv1.1") || x.equals("TLSv1")) p.add(x);
                    }
                    ss.setEnabledProtocols(p.toArray(new String[0]));
                }
                return s;
            }
            public String[] getDefaultCipherSuites() { return base.getDefaultCipherSuites(); }
            public String[] getSupportedCipherSuites() { return base.getSupportedCipherSuites(); }
            // Every createSocket overload delegates to the default factory and passes the socket
            // through fix.
            public Socket createSocket(Socket s, String h, int p, boolean a) throws IOException {
                return fix(base.createSocket(s, h, p, a));
            }
            public Socket createSocket(String h, int p) throws IOException { return fix(base.createSocket(h, p)); }
            public Socket createSocket(String h, int p, InetAddress l, int lp) throws IOException { return fix(base.createSocket(h, p, l, lp)); }
            public Socket createSocket(InetAddress h, int p) throws IOException { return fix(base.createSocket(h, p)); }
            public Socket createSocket(InetAddress h, int p, InetAddress l, int lp) throws IOException { return fix(base.createSocket(h, p, l, lp)); }
        };
        return tlsF;
    }

    /**
     * Reads until read returns 0 or less and closes the stream even if reading throws.
     */
    static byte[] readAll(InputStream in) throws Exception {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        byte[] b = new byte[8192];
        try {
            for (int n; (n = in.read(b)) > 0; ) bo.write(b, 0, n);
        } finally { in.close(); }
        return bo.toByteArray();
    }

    /**
     * Reads error codes from the error stream because getInputStream throws for 4xx and 5xx;
     * errors are swallowed and the connection is always disconnected.
     */
    private static void drain(HttpURLConnection c) {
        try {
            int st = c.getResponseCode();
            InputStream in = st >= 400 ? c.getErrorStream() : c.getInputStream();
            if (in != null) readAll(in);
        } catch (Exception e) { /* 排空连接，留着连接池好用 */ }
        finally { c.disconnect(); }
    }
}
