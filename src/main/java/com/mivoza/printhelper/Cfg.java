/*
 * Reads and writes the helper's settings in the private SharedPreferences file "cfg" and supplies
 * defaults where nothing is stored. The server defaults to the local POS URL in the generic build
 * and to DEFAULT_SERVER otherwise. Each printer role keeps its own <role>_type and <role>_addr
 * keys. resolve turns a role into the type and address that will actually be used, falling back
 * from kitchen to front.
 */
package com.mivoza.printhelper;

import android.content.Context;
import android.content.SharedPreferences;

/** 设置存取。打印机类型：net / usb / bt / same（厨房跟前台同一台） */
final class Cfg {
    static final String DEFAULT_SERVER = "https://pos.example";
    static final String NET = "net", USB = "usb", BT = "bt", SAME = "same";

    private Cfg() {
    }

    static SharedPreferences p(Context ctx) {
        return ctx.getSharedPreferences("cfg", Context.MODE_PRIVATE);
    }

    static String server(Context ctx) {
        String s = p(ctx).getString("server",
            Brand.generic(ctx) ? LocalPos.URL : DEFAULT_SERVER).trim();
        while (s.endsWith("/")) s = s.substring(0, s.length() - 1);
        return s;
    }

    static String token(Context ctx) {
        return p(ctx).getString("token", "").trim();
    }

    /** role: front / kitchen */
    static String type(Context ctx, String role) {
        // An unset kitchen type defaults to SAME, and an unset front type to "".
        return p(ctx).getString(role + "_type", "kitchen".equals(role) ? SAME : "");
    }

    static String addr(Context ctx, String role) {
        return p(ctx).getString(role + "_addr", "").trim();
    }

    /** 要不要把收银页叫到前面来，默认开 */
    static boolean openPos(Context ctx) {
        return p(ctx).getBoolean("open_pos", true);
    }

    /** 客显开关：通用版默认关，另一版默认开 */
    static boolean cdOn(Context ctx) {
        // Any stored value except "0" after trimming counts as on.
        return !"0".equals(p(ctx).getString("cd", Brand.generic(ctx) ? "0" : "1").trim());
    }

    /** 时区（IANA 名），格式不对就用 America/Santiago */
    static String tz(Context ctx) {
        String v = p(ctx).getString("tz", "").trim();
        // This needs letters plus one or two slash parts, so "Europe/Paris" passes and "UTC" falls
        // back.
        if (!v.matches("[A-Za-z]+(/[A-Za-z_\\-]+){1,2}")) v = "America/Santiago";
        return v;
    }

    static void put(Context ctx, String k, String v) {
        p(ctx).edit().putString(k, v).commit();
    }

    /** 返回 [类型, 地址, 实际用的角色]；厨房没单设就用前台那台 */
    static String[] resolve(Context ctx, String role) {
        // Any role other than front or kitchen is treated as front.
        String r = "front".equals(role) || "kitchen".equals(role) ? role : "front";
        String t = type(ctx, r);
        // The third element tells the caller which role's settings were used, e.g. "front" for a
        // kitchen set to SAME.
        if ("kitchen".equals(r) && (SAME.equals(t) || t.length() == 0)) {
            return new String[]{type(ctx, "front"), addr(ctx, "front"), "front"};
        }
        return new String[]{t, addr(ctx, r), r};
    }

    static String describe(String type, String addr) {
        if (NET.equals(type)) return "网口 " + (addr.length() > 0 ? addr : "（没填地址）");
        if (USB.equals(type)) return "USB " + (addr.length() > 0 ? addr : "（第一台 USB 打印机）");
        if (BT.equals(type)) return "蓝牙 " + (addr.length() > 0 ? addr : "（没选设备）");
        if (SAME.equals(type)) return "跟前台同一台";
        return "没设置";
    }
}
