/*
 * Stores the version code current when the mark is set, so justUpdated fires once, on the first
 * start of a newer version.
 */
package com.mivoza.printhelper;

import android.content.Context;

/**
 * 通用版"升级后自己重开收银台"的标记。
 *
 * 标记记下置上时的版本号；只有程序真换成了更新的版本后第一次启动，
 * justUpdated 才返回 true，并同时清掉标记（只重开一次）。
 */
final class ShellMark {
    static volatile long lastTouch = System.currentTimeMillis();

    private ShellMark() {}

    /** 置上/撤掉标记。 */
    static void mark(Context c, boolean on) {
        Cfg.p(c).edit().putInt("shell_reopen_from", on ? myCode(c) : 0).commit();
    }

    /**
     * 是否刚被新版替换过；是就同时取走标记（一次性）。返回 true 就该重开收银台了。
     */
    static boolean justUpdated(Context c) {
        int was = Cfg.p(c).getInt("shell_reopen_from", 0);
        // Marked at 12 and now running 13 returns true and clears the mark; still at 12 keeps it.
        // If the version can't be read, myCode returns MAX_VALUE, which counts as newer.
        if (was > 0 && myCode(c) > was) {
            Cfg.p(c).edit().putInt("shell_reopen_from", 0).commit();
            return true;
        }
        return false;
    }

    /** 本程序的版本号。 */
    static int myCode(Context c) {
        try { return c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionCode; }
        catch (Exception e) { return Integer.MAX_VALUE; }   // 读不到版本就返回最大值
    }
}
