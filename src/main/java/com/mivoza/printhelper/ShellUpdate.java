/*
 * Keeps a background loop that asks a release endpoint whether a newer shell build exists,
 * downloads it into the cache, and installs it through PackageInstaller only once the shop is idle
 * and the file's length and SHA-256 match. start launches the thread, which calls once roughly
 * every 30 minutes. once reads the sync settings, fetches small JSON info, then reuses or
 * downloads the APK, and polls idle before calling install. install commits a session whose
 * outcome arrives at InstallResult. That receiver clears the shared installing flag and sets
 * askedAt, which spaces out prompts. installFile sends a given APK down the same install path.
 */
package com.mivoza.printhelper;

import android.app.PendingIntent;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

// 外层新版自更新：定时问有没有新版，下下来核对大小和 sha256，等店里空闲时交给系统安装。
//   · 是设备所有者 → 静默自己装；
//   · 不是 → 系统弹框请店员点「安装」。

final class ShellUpdate {

    private ShellUpdate() {}

    /** 立起「外层新版自己装」的后台线程（已在跑就不再起）。只在泛用壳、安卓 5 以上跑 */
    static synchronized void start(final Context c) {
        if (!Brand.generic(c)) return;
        if (Build.VERSION.SDK_INT < 21) return;
        // start is synchronized on the class, so two concurrent callers cannot both pass this
        // check and launch two loops.
        if (thread != null && thread.isAlive()) return;
        // The loop never ends, so it keeps the application context rather than whatever context
        // the caller passed in.
        final Context appContext = c.getApplicationContext();
        thread = new Thread(new Runnable() {
            public void run() {
                Printers.sleep(2 * 60 * 1000L);   // 开机先等两分钟
                // A failed pass is only logged, and the next one still follows. once can itself
                // wait up to about 27.5 minutes for idle, so passes may be close to an hour apart.
                while (true) {
                    try {
                        once(appContext);
                    } catch (Throwable e) {
                        RelayService.addLog("外层新版检查没成：" + e);
                    }
                    Printers.sleep(30 * 60 * 1000L);
                }
            }
        }, "shell-update");
        thread.start();
    }

    /**
     * Any exception counts as not device owner, which sends install down the path that asks the
     * clerk to confirm.
     */
    static boolean deviceOwner(Context c) {
        try {
            DevicePolicyManager dpm = (DevicePolicyManager)
                    c.getSystemService(Context.DEVICE_POLICY_SERVICE);
            return dpm != null && dpm.isDeviceOwnerApp(c.getPackageName());
        } catch (Throwable e) {
            return false;
        }
    }

    /** 这版壳的版本号 */
    private static int myCode(Context c) {
        return ShellMark.myCode(c);
    }

    /** 同步目标：{sync_url, sync_token, mode} */
    private static String[] syncConf(Context c) throws Exception {
        File f = Activator.conf(c);
        if (!f.isFile()) return new String[]{"", "", ""};
        String url = "", tok = "", mode = "";
        for (String ln : readAll(f).split("\n")) {
            ln = ln.trim();
            // Each substring offset equals its prefix length: 9 for "sync_url=", 11 for
            // "sync_token=" and 5 for "mode=". A key that appears again overwrites the earlier
            // value.
            if (ln.startsWith("sync_url="))   url  = ln.substring(9).trim();
            else if (ln.startsWith("sync_token=")) tok = ln.substring(11).trim();
            else if (ln.startsWith("mode="))  mode = ln.substring(5).trim();
        }
        if (url.endsWith("/")) url = url.substring(0, url.length() - 1);
        return new String[]{url, tok, mode};
    }

    private static void once(Context c) throws Exception {
        // An install session is still outstanding. The flag is cleared by InstallResult or by an
        // exception inside install.
        if (installing) return;

        String[] conf = syncConf(c);
        // term 方案走固定的本机地址，其余走同步站点
        boolean term = "term".equals(conf[2]);
        String infoUrl, binUrl, auth;
        if (term) {
            infoUrl = LocalPos.URL + "/api/term/shell";
            binUrl  = infoUrl + "/bin";
            auth    = "";          // 本机地址，不带口令
        } else {
            // 没激活就不下
            if (!Activator.activated(c)) return;
            if (!conf[0].startsWith("https://") || conf[1].isEmpty()) return;
            infoUrl = conf[0] + "/sync/release/" + APK + ".json";
            binUrl  = conf[0] + "/sync/release/" + APK;
            auth    = conf[1];
        }
        // 信息文件很小，先问版本
        HttpURLConnection hc = open(infoUrl, auth);
        JSONObject j;
        try {
            // A non-200 reply ends the pass silently. The body is capped at 8192 bytes, so a
            // longer one is cut off, fails to parse, and the exception is logged by the loop.
            if (hc.getResponseCode() != 200) return;
            j = new JSONObject(readStream(hc.getInputStream(), 8192));
        } finally {
            hc.disconnect();
        }

        // Missing fields read as 0 or "", which always fail the checks below.
        int code = j.optInt("code");
        long size = j.optLong("size");
        String sha = j.optString("sha256");
        File good = new File(c.getCacheDir(), "shell-update.apk");

        // 不比自己新、大小或 sha256 不像样 → 不装，缓存也删掉
        if (code <= myCode(c) || size <= 0 || sha.length() != 64
                || size > 80L * 1024 * 1024) {
            // A rejected release also removes any earlier cached APK. Rejection covers a code not
            // above ours, a size of 0 or less, a hash not 64 characters long, or a size over 80
            // MiB (83,886,080 bytes).
            good.delete();
            return;
        }

        // 缓存里已有核对过的同一张就直接用，否则重新下载并核对 sha256
        if (!(good.isFile() && good.length() == size && sha.equalsIgnoreCase(LocalPos.sha256(good)))) {
            // Bytes land in .part and are renamed only after verification, so shell-update.apk
            // never holds an unchecked file.
            File part = new File(c.getCacheDir(), "shell-update.apk.part");
            HttpURLConnection dc = open(binUrl, auth);
            // Only the read timeout is raised for the large body; the connect timeout stays at 15
            // s from open.
            dc.setReadTimeout(60000);
            try {
                if (dc.getResponseCode() != 200) return;
                InputStream is = dc.getInputStream();
                OutputStream os = new FileOutputStream(part);
                long got = 0;
                try {
                    byte[] buf = new byte[65536];
                    int n;
                    while ((n = is.read(buf)) > 0) {
                        got += n;
                        // Downloading stops as soon as the advertised size is passed. For example,
                        // with size 1000, chunks of 600 and 600 throw at 1200 before the second
                        // chunk is written. The stale .part is truncated by the next download.
                        if (got > size) throw new Exception("下到的比说的大");
                        os.write(buf, 0, n);
                    }
                } finally {
                    os.close();
                    is.close();
                }
            } finally {
                dc.disconnect();
            }
            // A short download passes the loop but is caught here by the length or hash check.
            if (part.length() != size || !sha.equalsIgnoreCase(LocalPos.sha256(part))) {
                part.delete();
                RelayService.addLog("外层新版下载不对，等下次");
                return;   // 没对上的包绝不装，下次重来
            }
            // The old file is deleted first, so the rename does not depend on overwriting an
            // existing target.
            good.delete();
            if (!part.renameTo(good)) {
                // 改名失败：删掉，下次重新下
                part.delete();
                return;
            }
            RelayService.addLog("外层新版 " + j.optString("name") + " 下好了，等空闲时装");
        }

        boolean own = deviceOwner(c);
        // A device owner installs without a prompt and is not throttled. askedAt starts at 0, so
        // the first prompt is never held back.
        if (!own && System.currentTimeMillis() - askedAt < 2 * 60 * 60 * 1000L) return;   // 刚弹过框的两小时内别又弹
        // 55 checks × 30 s = 27.5 minutes, which is under the 30-minute loop sleep. If the shop
        // never goes idle, the verified cache is reused on the next pass.
        for (int i = 0; i < 55; i++) {   // 每 30 秒看一次是否空闲，等不上就下一轮再说
            if (idle(c)) { install(c, good, own); return; }
            Printers.sleep(30 * 1000L);
        }
    }

    /** 店里此刻歇着吗？最近没被碰过、内层没有在办的单且已空闲一阵、页面也空闲 */
    static boolean idle(Context c) {
        // A touch within the last 5 minutes means busy, and no request is made.
        if (System.currentTimeMillis() - ShellMark.lastTouch < IDLE_MS) return false;
        try {
            HttpURLConnection ic = (HttpURLConnection)
                    new URL(LocalPos.URL + "/api/shell/idle").openConnection();
            ic.setConnectTimeout(3000);
            ic.setReadTimeout(3000);
            try {
                // 非 200 时不据此判忙，只看页面
                if (ic.getResponseCode() == 200) {
                    JSONObject j = new JSONObject(readStream(ic.getInputStream(), 1024));
                    // Busy if the inner side reports orders in flight or fewer than 300 idle
                    // seconds.
                    if (j.optLong("inflight") > 0 || j.optLong("idleSec") < 5 * 60) return false;
                }
            } finally {
                ic.disconnect();
            }
        } catch (Exception notUp) {
            // Any failure here counts as not idle, including refused connections and bad JSON.
            return false;   // 够不着内层 = 没法确认没在点单
        }
        return PosActivity.pageIdle();
    }

    /** 把指定的装包拷进自己的 cache 再装 */
    static String installFile(Context c, File apk) {
        if (Build.VERSION.SDK_INT < 21) return "安卓 5 以下不支持";
        try {
            // A separate fixed name, overwritten on each call, leaves the downloaded
            // shell-update.apk alone.
            File good = new File(c.getCacheDir(), "shell-adb.apk");
            InputStream is = new FileInputStream(apk);
            OutputStream os = new FileOutputStream(good);
            try {
                byte[] buf = new byte[65536]; int n;
                while ((n = is.read(buf)) > 0) os.write(buf, 0, n);
            } finally { is.close(); os.close(); }
            // This path skips the idle and installing checks. The returned text only says the
            // session was started; the real outcome comes later through InstallResult.
            install(c, good, deviceOwner(c));
            return "adb 让装外层：" + apk.getName();
        } catch (Exception e) { return "adb 让装外层没成：" + e; }
    }

    private static void install(Context c, File apk, boolean own) {
        // The flag is set first so that once skips its passes while a session is open.
        installing = true;
        ShellMark.mark(c, PosActivity.alive);
        try {
            PackageInstaller pi = c.getPackageManager().getPackageInstaller();
            PackageInstaller.SessionParams p = new PackageInstaller.SessionParams(
                    PackageInstaller.SessionParams.MODE_FULL_INSTALL);
            // The session is restricted to an update of this same package.
            p.setAppPackageName(c.getPackageName());
            int id = pi.createSession(p);
            PackageInstaller.Session session = pi.openSession(id);
            try {
                // The APK is written as a single split sized to the file length.
                OutputStream os = session.openWrite("base.apk", 0, apk.length());
                InputStream is = new FileInputStream(apk);
                try {
                    byte[] buf = new byte[65536]; int n;
                    while ((n = is.read(buf)) > 0) os.write(buf, 0, n);
                    // fsync makes the written bytes durable before the session is committed.
                    session.fsync(os);
                } finally {
                    is.close();
                    os.close();
                }
                // From API 31 a PendingIntent must declare its mutability. It is made mutable so
                // the installer can add its status extras.
                int flag = Build.VERSION.SDK_INT >= 31
                        ? PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
                        : PendingIntent.FLAG_UPDATE_CURRENT;
                // Using the session id as the request code gives each session its own
                // PendingIntent.
                PendingIntent result = PendingIntent.getBroadcast(c, id,
                        new Intent(c, InstallResult.class), flag);
                RelayService.addLog(own
                        ? "收银专用机：自己装外层新版"
                        : "外层新版：弹框请店员点安装");
                // commit returns at once. installing stays true until InstallResult reports back.
                session.commit(result.getIntentSender());
            } finally {
                session.close();
            }
        } catch (Throwable e) {
            installing = false;
            RelayService.addLog("外层新版装不上：" + e);
        }
    }

    // —— 装包结果 ——
    public static class InstallResult extends BroadcastReceiver {
        @Override
        public void onReceive(Context c, Intent intent) {
            // A missing status reads as -999, which falls into the else branch and is logged as a
            // failure.
            int st = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, -999);
            // The clerk must confirm. askedAt starts the two-hour pause, and installing is cleared
            // so later passes can try again.
            if (st == PackageInstaller.STATUS_PENDING_USER_ACTION) {
                askedAt = System.currentTimeMillis();
                installing = false;
                // 需要店员确认：把系统的「是否安装」页打开
                Intent ai = intent.getParcelableExtra(Intent.EXTRA_INTENT);
                if (ai != null) {
                    // A receiver context has no activity task, so NEW_TASK is needed to start the
                    // system screen.
                    ai.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    try { c.startActivity(ai); } catch (Exception e) {
                        RelayService.addLog("「是否安装」打不开：" + e);
                    }
                }
            } else {
                installing = false;
                if (st != PackageInstaller.STATUS_SUCCESS) {
                    // A failure also delays the next non-owner prompt by two hours.
                    askedAt = System.currentTimeMillis();
                    RelayService.addLog("外层新版没装上（" + st + "）："
                            + intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE));
                }
            }
        }
    }

    static final String APK = "HuggiePOS-android.apk";
    private static Thread thread;
    /**
     * Both flags are written by the receiver and read by the update thread, hence volatile.
     */
    private static volatile long askedAt;
    private static volatile boolean installing;

    /** 空闲判定的时长（5 分钟） */
    private static final long IDLE_MS = 5 * 60 * 1000L;

    // —— 本模块用的小工具 ——
    private static HttpURLConnection open(String url, String auth) throws Exception {
        HttpURLConnection hc = (HttpURLConnection) new URL(url).openConnection();
        hc.setConnectTimeout(15000);
        hc.setReadTimeout(20000);
        // Without a token, a marker header is sent; with one, a Bearer token.
        if (auth.isEmpty()) hc.setRequestProperty("X-YXC", "1");
        else hc.setRequestProperty("Authorization", "Bearer " + auth);
        return hc;
    }

    private static String readStream(InputStream is, int cap) throws Exception {
        try {
            byte[] buf = new byte[cap];
            int n = 0, r;
            while (n < cap && (r = is.read(buf, n, cap - n)) > 0) n += r;
            return new String(buf, 0, n, "UTF-8");
        } finally {
            is.close();
        }
    }

    private static String readAll(File f) throws Exception {
        // The config file is read up to 64 KiB.
        return readStream(new FileInputStream(f), 65536);
    }
}
