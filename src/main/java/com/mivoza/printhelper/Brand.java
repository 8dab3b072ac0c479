/*
 * Chooses the build variant from the running package name: only YXC_PKG counts as non-generic, and
 * helper and pos return the display names for that variant.
 */
package com.mivoza.printhelper;

import android.content.Context;

/** 同一份代码发两套 APP：包名是 YXC_PKG 的是原版，别的包名算通用版。 */
final class Brand {
    static final String YXC_PKG = "com.mivoza.printhelper";

    private Brand() {
    }

    static boolean generic(Context ctx) {
        return !YXC_PKG.equals(ctx.getPackageName());
    }

    /** 打印助手的名字 */
    static String helper(Context ctx) {
        return generic(ctx) ? "超美打印助手" : "味鲜坊打印助手";
    }

    /** 自己本地收银页的名字 */
    static String pos(Context ctx) {
        return generic(ctx) ? "收银" : "味鲜坊收银";
    }
}
