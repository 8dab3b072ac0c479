/*
 * Plays the new-order alert. It first raises media volume to at least 70%, then either rings the
 * system notification sound for the generic brand or plays two raw clips in sequence. play keeps a
 * single MediaPlayer in cur under the class lock, so a new alert releases and cuts off the one
 * still playing.
 */
package com.mivoza.printhelper;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;

// 来单提示音。

final class Sound {

    private Sound() {}

    /** 来单提示：先播中文、再播西班牙文；泛用壳只响系统通知音 */
    static synchronized void newOrder(Context c) {
        // 媒体音量低于七成就抬到七成，只往上抬不往下压
        try {
            AudioManager am = (AudioManager)
                    c.getSystemService(Context.AUDIO_SERVICE);
            int max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            int cur = am.getStreamVolume(AudioManager.STREAM_MUSIC);
            // For example, with max 15 the target is 15*7/10 = 10. A current volume of 8 goes up
            // to 10, and 12 is left alone.
            if (cur < max * 7 / 10)
                am.setStreamVolume(AudioManager.STREAM_MUSIC, max * 7 / 10, 0);
        } catch (Exception ignored) {}

        if (Brand.generic(c)) { ding(c); return; }
        play(c, R.raw.new_order_zh, R.raw.new_order_es);
    }

    /** 响一声系统通知音 */
    private static void ding(Context c) {
        try {
            Uri u = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            Ringtone r = RingtoneManager.getRingtone(
                    c.getApplicationContext(), u);
            if (r == null) return;
            // Using the music stream means the volume raised above also applies here.
            r.setStreamType(AudioManager.STREAM_MUSIC);   // 走媒体音轨、同一个音量
            r.play();
        } catch (Exception e) {
            RelayService.addLog("提示音出错：" + e);
        }
    }

    private static MediaPlayer cur;

    /** 先停掉正在播的，再播 resId；播完接着播 next（0 表示没有下一条） */
    private static synchronized void play(final Context c, int resId, final int next) {
        try {
            if (cur != null) { cur.release(); cur = null; }
            MediaPlayer mp = MediaPlayer.create(c.getApplicationContext(), resId);
            if (mp == null) return;
            cur = mp;
            mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                public void onCompletion(MediaPlayer m) {
                    // This locks the same monitor as the synchronized static methods. cur is
                    // cleared only if it still points at this player, so a newer alert's player is
                    // not dropped.
                    synchronized (Sound.class) {
                        m.release();
                        if (cur == m) cur = null;
                    }
                    // The follow-up call passes 0, so the chain ends after two clips.
                    if (next != 0) play(c, next, 0);
                }
            });
            mp.start();
        } catch (Exception e) {
            RelayService.addLog("播报出错：" + e);
        }
    }
}
