/*
 * Copies the POS binary that matches this device's CPU from the APK assets to "posweb" in
 * LocalPos's directory. This happens only in the generic build, and only when the installed copy's
 * version stamp is missing or older than posweb.ver. Versions are read by running the binary with
 * -version. ensure stages the new copy, test-runs it, moves the current binary to posweb.old and
 * then swaps the new one in. note keeps a status line for display.
 */
package com.mivoza.printhelper;

import android.content.Context;
import android.os.Build;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/** 收银程序内置在 APK 里（assets/posweb-<abi> + posweb.ver 版本戳），这里按 CPU 挑自己那份放出来。 */
final class Bundled {
    /** 放没放上、放成了哪个版本、为什么没放 */
    static volatile String note = "";

    private Bundled() {
    }

    /** 按设备 ABI 的顺序挑。返回要放的资源名，CPU 对不上号的返回 null */
    static String pickAsset() {
        // ABIs are tried in the order the device lists them and the first known one wins, so a
        // list of arm64-v8a then armeabi-v7a picks posweb-arm64.
        String[] abis = Build.VERSION.SDK_INT >= 21 ? Build.SUPPORTED_ABIS
            : new String[]{Build.CPU_ABI, Build.CPU_ABI2};
        if (abis == null) return null;
        for (String abi : abis) {
            if ("arm64-v8a".equals(abi)) return "posweb-arm64";
            if ("armeabi-v7a".equals(abi)) return "posweb-arm";
            if ("x86_64".equals(abi)) return "posweb-amd64";
        }
        return null;
    }

    /** 装包里收银程序的版本戳 */
    static String bundledVer(Context ctx) {
        try {
            InputStream in = ctx.getAssets().open("posweb.ver");
            try {
                // A single read of at most 64 bytes; the stamp is assumed to arrive in one chunk.
                byte[] b = new byte[64];
                int n = in.read(b);
                return n <= 0 ? "" : new String(b, 0, n, "UTF-8").trim();
            } finally {
                in.close();
            }
        } catch (Exception e) {
            return "";   // 没有版本文件就当没内置
        }
    }

    /** 跑 -version 读版本戳，只认 YYYYmmdd-HHMM 格式，对不上就当装坏了。
     *  返回空串——没有、或这颗芯片执行不了 */
    static String installedVer(File bin) {
        if (!bin.isFile()) return "";
        Process p = null;
        try {
            bin.setExecutable(true, true);   // 幂等
            p = new ProcessBuilder(bin.getAbsolutePath(), "-version")
                .redirectErrorStream(true).start();
            final InputStream out = p.getInputStream();
            final String[] ver = {""};
            // The read runs on its own daemon thread so join can give up after 10 s; if nothing
            // arrived, ver[0] stays "" and the method returns "".
            Thread t = new Thread(new Runnable() {
                @Override public void run() {
                    try {
                        byte[] b = new byte[256];
                        int n = out.read(b);
                        if (n > 0) ver[0] = new String(b, 0, n, "UTF-8").trim();
                    } catch (Exception ignored) {
                    }
                }
            }, "posweb-ver");
            t.setDaemon(true);
            t.start();
            t.join(10000);                   // 防啥都不打印卡死
            String s = ver[0];
            // Only eight digits, a dash and four digits pass; any other output counts as not
            // installed.
            return s.matches("\\d{8}-\\d{4}") ? s : "";
        } catch (Exception e) {
            return "";                       // 执行不了就当没装
        } finally {
            // The process is destroyed on every path, including after a timeout.
            if (p != null) p.destroy();
        }
    }

    /** 把内置收银程序放到 posweb：先写进 posweb.bundle.part 试跑一下，合格了再换上，
     *  原来那份改名成 posweb.old。已装的版本不比内置的旧就不动。
     *  不论装没装新的，都把 note 更新成当前是哪个版本 */
    static synchronized boolean ensure(Context ctx) {
        if (!Brand.generic(ctx)) return false;
        String bundled = bundledVer(ctx);
        if (bundled.length() == 0) return false;
        String asset = pickAsset();
        if (asset == null) {
            note = "这台平板的 CPU 不支持（" + Build.CPU_ABI + "）";
            return false;
        }
        File dir = LocalPos.dir(ctx);
        dir.mkdirs();
        File live = new File(dir, "posweb");

        // 版本戳格式固定，字面比较就行
        String installed = installedVer(live);
        // Stamps are fixed width, so string order equals time order; an installed copy that is
        // equal or newer is kept, and an empty stamp always leads to installing.
        if (installed.length() > 0 && installed.compareTo(bundled) >= 0) {
            note = "收银程序 " + installed;
            return false;
        }

        File part = new File(dir, "posweb.bundle.part");
        try {
            InputStream in = ctx.getAssets().open(asset);
            OutputStream out = new FileOutputStream(part);
            try {
                byte[] b = new byte[65536];
                int n;
                while ((n = in.read(b)) > 0) out.write(b, 0, n);
            } finally {
                out.close();
                in.close();
            }
            part.setExecutable(true, true);
            // 试跑读不出版本戳，说明这颗 CPU 上跑不起来，不换上去
            if (installedVer(part).length() == 0) {
                part.delete();
                note = "安装包里的收银程序在这台平板上跑不起来（" + asset + "）";
                RelayService.addLog(note);
                return false;
            }
            File prev = new File(dir, "posweb.old");
            if (live.isFile()) {
                prev.delete();
                // If the current binary cannot be moved aside, the staged copy is dropped and the
                // live one stays untouched.
                if (!live.renameTo(prev)) { part.delete(); return false; }
            }
            if (!part.renameTo(live)) {
                prev.renameTo(live);   // 新的没换上就把原件接回原位
                return false;
            }
            // After a successful swap, any posweb.new and posweb.new.ok left in the directory are
            // removed.
            new File(dir, "posweb.new").delete();
            new File(dir, "posweb.new.ok").delete();
            note = "收银程序 " + bundled;
            RelayService.addLog("放好了安装包里的收银程序 " + bundled
                + "（" + asset + "）" + (installed.length() > 0 ? "，换下 " + installed : ""));
            return true;
        } catch (Exception e) {
            part.delete();   // 搬一半或写不下就删掉半截文件
            note = "收银程序没放好：" + e;
            RelayService.addLog(note);
            return false;
        }
    }
}
