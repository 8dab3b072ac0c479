/*
 * Writes a one-time pos.conf into LocalPos's directory and reports whether the POS program has
 * activated it. ensureConf writes fixed defaults plus a fresh random relay_token, then stores the
 * local POS URL and that same token in the helper's own settings, so both sides share one token.
 * activated only looks for a line reading mode=local, which the POS program appends. writeAtomic
 * is the save path: it writes a sibling .tmp file and renames it over the target.
 */
package com.mivoza.printhelper;

import android.content.Context;

import java.io.File;
import java.security.SecureRandom;

/** 通用版安卓平板的收银设置：第一次打开打印助手时写一份，激活后收银程序再往后面加 mode / sync_url /
 *  sync_token。 */
final class Activator {

    private Activator() {
    }

    static File conf(Context ctx) {
        return new File(LocalPos.dir(ctx), "pos.conf");
    }

    /** 收银程序认了激活（pos.conf 里有 mode=local） */
    static boolean activated(Context ctx) {
        File f = conf(ctx);
        if (!f.isFile()) return false;
        try {
            // Each line is trimmed, so "mode=local" with trailing spaces or a trailing \r still
            // counts.
            for (String line : LocalPos.readSmall(f).split("\n"))
                if ("mode=local".equals(line.trim())) return true;
        } catch (Exception ignored) { /* 读不了就按没激活算 */ }
        return false;
    }

    /** 设置只写一次：已有的留下不动。 */
    static synchronized void ensureConf(Context ctx) {
        File f = conf(ctx);
        // An existing file is never rewritten, so lines the POS program appended later survive
        // every call.
        if (f.isFile()) return;
        try {
            LocalPos.dir(ctx).mkdirs();
            // 24 字节随机
            String tk = randomHex(24);
            StringBuilder txt = new StringBuilder()
                .append("# 通用版安卓平板：打印助手第一次打开时写的；激活后收银程序在后面加 mode、sync_url、sync_token\n")
                .append("shop=generic\n")
                .append("order_qr=off\n")
                .append("width=48\n")
                .append("printer=relay:front\n")
                .append("kitchen_printer=relay:kitchen\n")
                .append("drawer=escpos\n")
                .append("relay_token=").append(tk).append("\n");
            writeAtomic(f, txt.toString());
            // 打印助手自己的设置指向本机收银，用同一个 token
            Cfg.put(ctx, "server", LocalPos.URL);
            Cfg.put(ctx, "token", tk);
            RelayService.addLog("写好收银设置（还没激活）");
        } catch (Exception e) {
            RelayService.addLog("收银设置写不了：" + e);
        }
    }

    private static String randomHex(int n) {
        byte[] b = new byte[n];
        new SecureRandom().nextBytes(b);
        StringBuilder sb = new StringBuilder();
        // %02x on a negative byte gives its unsigned value, so -1 becomes "ff" and every byte
        // gives exactly two characters.
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    /** 先写 .tmp 再改名，免得留下半截文件 */
    static void writeAtomic(File f, String txt) throws Exception {
        File tmp = new File(f.getPath() + ".tmp");
        LocalPos.writeSmall(tmp, txt);
        if (!tmp.renameTo(f)) {           // 改名不成：先删旧的再来一次
            f.delete();
            // If the second rename also fails, the exception reaches ensureConf's catch and is
            // logged there.
            if (!tmp.renameTo(f)) throw new Exception("存不了 " + f.getName());
        }
    }
}
