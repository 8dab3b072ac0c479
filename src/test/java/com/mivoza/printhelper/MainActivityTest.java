package com.mivoza.printhelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    static <T extends View> List<T> find(View v, Class<T> type, List<T> out) {
        if (type.isInstance(v)) out.add(type.cast(v));
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) find(((ViewGroup) v).getChildAt(i), type, out);
        return out;
    }

    @Test public void savedSettingsAreStoredAndRestartTheRelay() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("味鲜坊打印助手", a.getTitle());
        View root = a.findViewById(android.R.id.content);
        Intent relay = shadowOf(a).getNextStartedService();
        assertEquals(RelayService.class.getName(), relay.getComponent().getClassName());
        assertTrue(find(root, TextView.class, new ArrayList<TextView>()).get(0).getText().toString()
            .contains("前台打印机：没设置"));

        List<EditText> fields = find(root, EditText.class, new ArrayList<EditText>());
        fields.get(0).setText("http://127.0.0.1:8081");
        fields.get(1).setText(" T9 ");
        fields.get(2).setText("127.0.0.1:9100");
        find(root, Spinner.class, new ArrayList<Spinner>()).get(0).setSelection(0);
        find(root, Switch.class, new ArrayList<Switch>()).get(0).setChecked(false);
        for (Button b : find(root, Button.class, new ArrayList<Button>()))
            if ("保存".contentEquals(b.getText())) b.performClick();
        assertEquals("http://127.0.0.1:8081", Cfg.server(a));
        assertEquals("T9", Cfg.token(a));
        assertEquals("网口 127.0.0.1:9100", Cfg.describe(Cfg.type(a, "front"), Cfg.addr(a, "front")));
        assertEquals(Cfg.SAME, Cfg.type(a, "kitchen"));
        assertFalse(Cfg.openPos(a));
        assertEquals(RelayService.class.getName(), shadowOf(a).getNextStartedService().getComponent().getClassName());

        // the relay, started as the system does, waits for a token
        fields.get(1).setText("");
        for (Button b : find(root, Button.class, new ArrayList<Button>()))
            if ("保存".contentEquals(b.getText())) b.performClick();
        Robolectric.buildService(RelayService.class, relay).create().startCommand(0, 1);
        RelayBranchesTest.waitStatus("还没填令牌（打开打印助手设置）");
    }
}
