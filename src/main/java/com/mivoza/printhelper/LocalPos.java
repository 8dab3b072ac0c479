package com.mivoza.printhelper;

import android.content.Context;
import android.provider.Settings;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 在本机起收银程序（posweb），看着它，退了就再起，带新版替换和回滚。
 */
final class LocalPos {
    private LocalPos() {}

    static final int PORT = 8080;
    static final String URL = "http://127.0.0.1:" + PORT;

    static volatile String state = "没开";

    /** 收银程序下好新版后自己退出用的退出码，看到它就换新版再起。 */
    private static final int EXIT_FOR_UPDATE = 75;

    private static volatile Process proc;
    private static Thread watchdog;
    private static Context appContext;            // pingOK 里判断是不是通用版要用
    private static final StringBuilder tail = new StringBuilder();

    /** 允许导入的文件，路径相对于 dir()。 */
    static final String[] IMPORT_NAMES = {
        "posweb", "pos.conf",
        "data/pos_state.json", "data/pos_menu.json",
        "data/pos_customers.json", "data/pos_platform_seen.json",
    };

    static File dir(Context ctx) { return new File(ctx.getFilesDir(), "pos"); }

    /** 本机标识：ANDROID_ID 去掉非字母数字的字符。 */
    static String machine(Context ctx) {
        String a = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
        return a == null ? "" : a.replaceAll("[^0-9A-Za-z]", "");
    }

    /**
     * 起得来的最低要求：程序 + pos.conf；非通用版还要有状态和菜单文件。
     */
    static boolean configured(Context ctx) {
        File d = dir(ctx);
        boolean exe = new File(d, "posweb").isFile() && new File(d, "pos.conf").isFile();
        if (Brand.generic(ctx))
            return exe;
        return exe && new File(d, "data/pos_state.json").isFile()
            && new File(d, "data/pos_menu.json").isFile();
    }

    /** 本机收银程序是否在跑。 */
    static boolean up(Context ctx) {
        appContext = ctx.getApplicationContext();
        return pingOK(dir(ctx));
    }

    /**
     * 确认 8080 上回话的是本目录下的 posweb：先看 whoami 的 mode，再拿它报的 pid 对 cmdline。
     */
    private static boolean pingOK(File d) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(URL + "/sync/whoami").openConnection();
            c.setConnectTimeout(2000);
            c.setReadTimeout(3000);
            if (c.getResponseCode() != 200) { c.disconnect(); return false; }
            InputStream in = c.getInputStream();
            byte[] buf = new byte[512];
            int n = in.read(buf);
            c.disconnect();
            JSONObject v = new JSONObject(
                new String(buf, 0, Math.max(n, 0), "UTF-8"));
            String mode = v.optString("mode");
            // 通用版的 mode 也可以是空或 term，其余只认 local
            if (!"local".equals(mode)
                && !(Brand.generic(appContext) && (mode.isEmpty() || "term".equals(mode)))) {
                state = "8080 被别的程序占了（不是本机收银程序）";
                return false;
            }
            String who = readSmall(new File("/proc/" + v.optInt("pid") + "/cmdline"));
            if (!who.startsWith(new File(d, "posweb").getAbsolutePath())) {
                state = "8080 被别的程序占了";
                return false;
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    static synchronized void start(final Context ctx) {
        if (watchdog != null && watchdog.isAlive()) return;
        if (!configured(ctx) && !Brand.generic(ctx)) {
            state = "没装（还是连服务器）";
            return;
        }
        // 看门狗一直活着，只拿 Application 的 Context
        final Context appCtx = ctx.getApplicationContext();
        watchdog = new Thread(new Runnable() {
            @Override public void run() { watch(appCtx); }
        }, "localpos");
        watchdog.setDaemon(true);
        watchdog.start();
    }

    private static void watch(Context ctx) {
        appContext = ctx;
        File d = dir(ctx);
        File data = new File(d, "data");
        data.mkdirs();
        if (Bundled.ensure(ctx))
            killStale(d);
        if (Brand.generic(ctx))
            Activator.ensureConf(ctx);
        boolean unproven = false;        // 刚换上的新版，还没证明自己能活
        int quickCrashes = 0;
        while (true) {
            if (!configured(ctx)) {
                state = Brand.generic(ctx)
                    ? "收银程序没放好：" + Bundled.note
                    : "关了（收银页连服务器）";
                Printers.sleep(3000);
                continue;
            }
            if (System.currentTimeMillis() < pausedUntil) {
                state = "正在放账，等一下";
                Printers.sleep(1000);
                continue;
            }
            // 上次起的还活着就接着用
            if (pingOK(d)) {
                state = "在跑（接着用上一次起的）";
                int fails = 0;
                while (fails < 3 && configured(ctx) && System.currentTimeMillis() >= pausedUntil) {
                    Printers.sleep(5000);
                    if (pingOK(d)) { fails = 0; continue; }
                    fails++;
                }
                killStale(d);   // 连着三次不应，杀掉，下一圈重起
                continue;
            }
            killStale(d);
            if (swapIfReady(d)) unproven = true;
            File bin = new File(d, "posweb");
            bin.setExecutable(true, true);
            long t0 = System.currentTimeMillis();
            int code = -1;
            try {
                List<String> cmd = new ArrayList<String>();
                cmd.add(bin.getAbsolutePath());
                cmd.add("-addr=127.0.0.1:" + PORT);
                cmd.add("-state=" + new File(data, "pos_state.json").getAbsolutePath());
                cmd.add("-conf=" + new File(d, "pos.conf").getAbsolutePath());
                cmd.add("-tz=" + Cfg.tz(ctx));
                cmd.add("-log=" + new File(d, "log.txt").getAbsolutePath());
                if (Brand.generic(ctx))
                    cmd.add("-machine=" + machine(ctx));
                ProcessBuilder pb = new ProcessBuilder(cmd);
                if (Brand.generic(ctx)) {
                    String base = Cfg.p(ctx).getString("act_base", "");
                    String shop = Cfg.p(ctx).getString("shop_url", "");
                    String trialPub = Cfg.p(ctx).getString("trial_pub", "");
                    if (base.length() > 0) {
                        pb.environment().put("POS_ACT_BASE", base);
                    }
                    if (shop.length() > 0) {
                        pb.environment().put("POS_ACT_SHOP", shop);
                    }
                    if (trialPub.length() > 0) {
                        pb.environment().put("POS_TRIAL_PUB", trialPub);
                    }
                }
                pb.directory(data);
                pb.redirectErrorStream(true);
                proc = pb.start();
                state = "在跑";
                RelayService.addLog("本机收银程序起来了");
                drain(proc.getInputStream());
                // 新版活过 60 秒就算站住了
                boolean[] proof = {unproven};
                code = waitFor(proc, t0, proof);
                if (!proof[0]) unproven = false;
            } catch (Throwable e) {
                RelayService.addLog("本机收银程序起不来：" + e);
            }
            proc = null;
            long ran = System.currentTimeMillis() - t0;
            if (code == EXIT_FOR_UPDATE) {
                RelayService.addLog("本机收银程序要换新版");
                unproven = swapIfReady(d);
                quickCrashes = 0;
                continue;
            }
            state = "退了（" + code + "），马上再起";
            RelayService.addLog("本机收银程序退了（" + code + "），2 秒后再起");
            if (code != 0 && lastOutput().length() > 0) RelayService.addLog("它最后说：" + lastOutput());
            if (ran < 20000) quickCrashes++; else quickCrashes = 0;
            // 新版连着很快就退：换回旧版
            if (quickCrashes >= 3 && unproven && rollback(d)) {
                RelayService.addLog("新版起不来，换回旧版");
                unproven = false;
                quickCrashes = 0;
            }
            Printers.sleep(quickCrashes >= 3 ? 10000 : 2000);
        }
    }

    /**
     * 有 posweb.new 和记着它 SHA-256 的 posweb.new.ok 且对得上时，换上新版，旧版留作 posweb.old。
     */
    private static boolean swapIfReady(File d) {
        File neu = new File(d, "posweb.new");
        File ok = new File(d, "posweb.new.ok");
        if (!neu.isFile() || !ok.isFile()) return false;
        try {
            if (!readSmall(ok).trim().equals(sha256(neu))) {
                RelayService.addLog("新版文件对不上，不换");
                neu.delete();
                ok.delete();
                return false;
            }
            File cur = new File(d, "posweb");
            File old = new File(d, "posweb.old");
            old.delete();
            if (cur.isFile() && !cur.renameTo(old)) return false;
            if (!neu.renameTo(cur)) {
                old.renameTo(cur);
                return false;
            }
            ok.delete();
            cur.setExecutable(true, true);
            RelayService.addLog("换上了新版收银程序");
            return true;
        } catch (Exception e) {
            RelayService.addLog("换新版出错：" + e);
            return false;
        }
    }

    private static boolean rollback(File d) {
        File cur = new File(d, "posweb");
        File old = new File(d, "posweb.old");
        File bad = new File(d, "posweb.bad");
        if (!old.isFile()) return false;
        try {
            // 记下坏版本的指纹
            writeSmall(new File(d, "posweb.bad.sha"), sha256(cur));
        } catch (Exception ig) {}
        bad.delete();
        cur.renameTo(bad);                  // 留着以后查
        return old.renameTo(cur);
    }

    private static int waitFor(Process p, long t0, boolean[] unproven) throws InterruptedException {
        while (true) {
            try { return p.exitValue(); }
            catch (IllegalThreadStateException ignored) {}
            if (unproven[0] && (System.currentTimeMillis() - t0) > 60000) unproven[0] = false;
            Thread.sleep(1000);
        }
    }

    static void writeSmall(File f, String s) throws Exception {
        OutputStream o = new FileOutputStream(f);
        try { o.write(s.getBytes("UTF-8")); } finally { o.close(); }
    }

    /**
     * 按 cmdline 前缀找出之前起的 posweb 进程并杀掉。
     */
    private static void killStale(File d) {
        String self = new File(d, "posweb").getAbsolutePath();
        File[] pids = new File("/proc").listFiles();
        if (pids == null) return;
        for (File p : pids) {
            String name = p.getName();
            if (name.length() == 0 || name.charAt(0) < '0' || name.charAt(0) > '9') continue;
            try {
                if (readSmall(new File(p, "cmdline")).startsWith(self)) {
                    android.os.Process.killProcess(Integer.parseInt(name));
                    RelayService.addLog("停掉了上一次的收银程序（" + name + "）");
                }
            } catch (Exception ignored) {}
        }
        Printers.sleep(1000);
    }

    /**
     * 在后台读收银程序的输出（stdout 和 stderr 合在一起），留最后约 16K 给 lastOutput。
     */
    private static void drain(final InputStream out) {
        synchronized (tail) { tail.setLength(0); }
        Thread t = new Thread(new Runnable() { @Override public void run() {
            byte[] b = new byte[4096]; int n;
            try {
                while ((n = out.read(b)) > 0) {
                    synchronized (tail) {
                        tail.append(new String(b, 0, n, "UTF-8"));
                        if (tail.length() > 16384) tail.delete(0, tail.length() - 16384);
                    }
                }
            } catch (Exception ign) {}
        }}, "localpos-drain");
        t.setDaemon(true);
        t.start();
    }

    /** 收银程序最后的输出；有 panic 之类的标记就从标记处起，最多 600 字。 */
    static String lastOutput() {
        synchronized (tail) {
            String s = tail.toString().trim();
            for (String m : new String[]{"panic:", "fatal error:", "SIGSEGV", "SIGSYS"}) {
                int i = s.indexOf(m);
                if (i >= 0) {
                    s = s.substring(i);
                    break;
                }
            }
            return s.length() > 600 ? s.substring(0, 600) : s;
        }
    }

    static String readSmall(File f) throws Exception {
        InputStream in = new FileInputStream(f);
        try {
            byte[] b = new byte[4096];
            int n = in.read(b);
            return n <= 0 ? "" : new String(b, 0, n, "UTF-8").replace('\u0000', ' ');
        } finally { in.close(); }
    }

    static String sha256(File f) throws Exception {
        MessageDigest m = MessageDigest.getInstance("SHA-256");
        InputStream in = new FileInputStream(f);
        try {
            byte[] b = new byte[65536]; int n;
            while ((n = in.read(b)) > 0) m.update(b, 0, n);
        } finally { in.close(); }
        StringBuilder sb = new StringBuilder();
        for (byte x : m.digest()) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    /**
     * 关掉本机收银程序：把 pos.conf 改名成 pos.conf.off，再停掉进程。
     */
    static String turnOff(Context ctx) {
        File conf = new File(dir(ctx), "pos.conf");
        File off = new File(dir(ctx), "pos.conf.off");
        off.delete();
        boolean turnedOff = !conf.isFile() || conf.renameTo(off);
        Process p = proc;
        if (p != null) p.destroy();
        return turnedOff ? "本机收银程序关了" : "关不掉（改不了 pos.conf 的名）";
    }

    /** 导入数据文件时在这个时刻之前不起收银程序。 */
    static volatile long pausedUntil;

    static String importFile(Context ctx, String src, String name) {
        boolean known = false;
        for (String n : IMPORT_NAMES) if (n.equals(name)) known = true;
        if (!known) return "不认识的文件名 " + name;
        File in = new File(src);
        if (!in.isFile()) return "找不到 " + src;
        File d = dir(ctx);
        File out = new File(d, name + ".import");
        out.getParentFile().mkdirs();   // IMPORT_NAMES 里有带 data/ 目录的
        // 换数据文件前先停掉收银程序，暂停 60 秒不让它再起
        if (name.startsWith("data/")) {
            pausedUntil = System.currentTimeMillis() + 60000;
            Process p = proc;
            if (p != null) p.destroy();
            killStale(d);
        }
        try {
            InputStream is = new FileInputStream(in);
            OutputStream os = new FileOutputStream(out);
            try {
                byte[] b = new byte[65536]; int n;
                while ((n = is.read(b)) > 0) os.write(b, 0, n);
            } finally { os.close(); is.close(); }
            File f = new File(d, name);
            // 先拷到 .import 再改名换上
            if (!out.renameTo(f)) {
                f.delete();
                if (!out.renameTo(f)) return name + " 没放成（改不了名）";
            }
            if ("posweb".equals(name)) {
                f.setExecutable(true, true);
                Process p = proc;
                if (p != null) p.destroy();   // 看门狗会起新的
            }
            if ("pos.conf".equals(name)) pausedUntil = 0;
            return "放好了 " + name;
        } catch (Exception e) {
            return name + " 没放成：" + e;
        }
    }
}
