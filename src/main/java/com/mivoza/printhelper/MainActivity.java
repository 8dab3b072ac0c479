package com.mivoza.printhelper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;
import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** 打印助手自己的设置页：看状态，填服务器、令牌和打印机。 */
public class MainActivity extends Activity {
    private static final String[] FRONT_TYPES = {Cfg.NET, Cfg.USB, Cfg.BT};
    private static final String[] KITCHEN_TYPES = {Cfg.SAME, Cfg.NET, Cfg.USB, Cfg.BT};
    private static final String[] TYPE_NAMES = {"网口", "USB", "蓝牙"};

    private final Handler h = new Handler(Looper.getMainLooper());
    private TextView status, log;
    private EditText server, token, frontAddr, kitchenAddr;
    private Spinner frontType, kitchenType;
    private Switch openPos;

    /** 在前台时每 1.5 秒刷新一次状态 */
    private final Runnable refresh = new Runnable() {
        @Override public void run() {
            long ok = RelayService.lastOkAt;
            status.setText("转发：" + RelayService.status
                + (ok == 0 ? "（还没连上过）" : "（" + (System.currentTimeMillis() - ok) / 1000 + " 秒前连上）")
                + "\n本机收银：" + LocalPos.state
                + "\n本机 IP：" + TextUtils.join("、", RelayService.myIps())
                + "\n前台打印机：" + Cfg.describe(Cfg.type(MainActivity.this, "front"), Cfg.addr(MainActivity.this, "front"))
                + "\n后厨打印机：" + Cfg.describe(Cfg.type(MainActivity.this, "kitchen"), Cfg.addr(MainActivity.this, "kitchen")));
            log.setText(TextUtils.join("\n", RelayService.logLines()));
            h.postDelayed(this, 1500);
        }
    };

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        setTitle(Brand.helper(this));
        RelayService.start(this, false);

        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        col.setPadding(pad, pad, pad, pad);
        status = new TextView(this);
        col.addView(status);

        server = field(col, "服务器地址", Cfg.server(this));
        token = field(col, "店铺令牌", Cfg.token(this));
        frontType = types(col, "前台打印机", FRONT_TYPES, Cfg.type(this, "front"));
        frontAddr = field(col, "前台打印机地址（网口填 IP:端口）", Cfg.addr(this, "front"));
        pick(col, frontType, FRONT_TYPES, frontAddr);
        kitchenType = types(col, "后厨打印机", KITCHEN_TYPES, Cfg.type(this, "kitchen"));
        kitchenAddr = field(col, "后厨打印机地址", Cfg.addr(this, "kitchen"));
        pick(col, kitchenType, KITCHEN_TYPES, kitchenAddr);

        openPos = new Switch(this);
        openPos.setText("开机后打开收银台");
        openPos.setChecked(Cfg.openPos(this));
        col.addView(openPos);

        Button save = new Button(this);
        save.setText("保存");
        save.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { save(); }
        });
        col.addView(save);

        log = new TextView(this);
        col.addView(log);
        ScrollView sv = new ScrollView(this);
        sv.addView(col);
        setContentView(sv);
    }

    private EditText field(LinearLayout col, String label, String value) {
        TextView t = new TextView(this);
        t.setText(label);
        col.addView(t);
        EditText e = new EditText(this);
        e.setSingleLine(true);
        e.setText(value);
        col.addView(e);
        return e;
    }

    private Spinner types(LinearLayout col, String label, String[] types, String cur) {
        TextView t = new TextView(this);
        t.setText(label);
        col.addView(t);
        List<String> names = new ArrayList<String>();
        if (types.length > TYPE_NAMES.length) names.add(Cfg.describe(Cfg.SAME, ""));
        names.addAll(Arrays.asList(TYPE_NAMES));
        Spinner s = new Spinner(this);
        s.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, names));
        s.setSelection(Math.max(0, Arrays.asList(types).indexOf(cur)));
        col.addView(s);
        return s;
    }

    /** 「选设备」：列出已配对的蓝牙和插着的 USB 打印机，点一台就填进去 */
    private void pick(LinearLayout col, final Spinner type, final String[] types, final EditText addr) {
        Button b = new Button(this);
        b.setText("选蓝牙 / USB 打印机");
        b.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                final List<String> items = new ArrayList<String>();
                final List<String> kinds = new ArrayList<String>();
                for (String s : Printers.listBt()) { items.add(s); kinds.add(Cfg.BT); }
                for (String s : Printers.listUsb(MainActivity.this)) { items.add(s); kinds.add(Cfg.USB); }
                if (items.isEmpty()) { toast("没有配对的蓝牙打印机，也没插 USB 打印机"); return; }
                new AlertDialog.Builder(MainActivity.this).setTitle("选打印机")
                    .setItems(items.toArray(new String[0]), new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface d, int i) {
                            String s = items.get(i);
                            boolean bt = Cfg.BT.equals(kinds.get(i));
                            int sp = s.indexOf(' ');
                            addr.setText(bt ? (sp > 0 ? s.substring(0, sp) : s) : s.substring(0, Math.min(9, s.length())));
                            type.setSelection(Arrays.asList(types).indexOf(kinds.get(i)));
                        }
                    }).show();
            }
        });
        col.addView(b);
    }

    private void save() {
        Cfg.put(this, "server", server.getText().toString().trim());
        Cfg.put(this, "token", token.getText().toString().trim());
        Cfg.put(this, "front_type", FRONT_TYPES[frontType.getSelectedItemPosition()]);
        Cfg.put(this, "front_addr", frontAddr.getText().toString().trim());
        Cfg.put(this, "kitchen_type", KITCHEN_TYPES[kitchenType.getSelectedItemPosition()]);
        Cfg.put(this, "kitchen_addr", kitchenAddr.getText().toString().trim());
        Cfg.p(this).edit().putBoolean("open_pos", openPos.isChecked()).commit();
        RelayService.addLog("在设置页改了设置");
        RelayService.start(this, false);
        RelayService.reloadDisplay();
        toast("存好了");
    }

    private void toast(String m) { Toast.makeText(this, m, Toast.LENGTH_SHORT).show(); }

    @Override protected void onResume() {
        super.onResume();
        refresh.run();
    }

    @Override protected void onPause() {
        h.removeCallbacks(refresh);
        super.onPause();
    }
}
