/*
 * Runs the generic edition's POS activity under Robolectric and drives its WebView from the
 * outside, as the page would. Each test calls the object registered as the page's HPOS interface,
 * or the WebView's client and chrome client, and checks the result through Robolectric shadows.
 * Those shadows cover paired Bluetooth devices, the USB manager, the media store, text-to-speech
 * and started activities. The fields build a new activity for each test, so no state is shared
 * between tests except the static MediaStub tables.
 */
package com.mivoza.printhelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutManager;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.speech.tts.TextToSpeech;
import android.util.Base64;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowWebView;

/** The generic edition's POS page: its HPOS bridge, file chooser and printer shortcut. */
@RunWith(GenericRunner.class)
public class WebBridgeTest {
    /**
     * setup() takes the activity through create, start and resume, so the WebView and its
     * JavaScript interface exist before any test runs.
     */
    private final ActivityController<PosActivity> ctl = Robolectric.buildActivity(PosActivity.class).setup();
    private final Activity pos = ctl.get();
    /**
     * Searches the decor view tree and takes the first WebView found; the POS page is expected to
     * have exactly one.
     */
    private final WebView web = MainActivityTest.find(pos.getWindow().getDecorView(), WebView.class, new ArrayList<WebView>()).get(0);
    private final ShadowWebView sw = shadowOf(web);
    private final WebBridge hpos = (WebBridge) sw.getJavascriptInterface("HPOS");

    /**
     * A failed setFront must not overwrite the stored choice: after the two rejected calls the
     * front printer type read from Cfg is still "bt".
     */
    @Test public void printersListsPairedAndPluggedOnesAndSetFrontChecksTheChoice() throws Exception {
        shadowOf(pos.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter ad = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice bt = ad.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(bt).setName("BT58");
        shadowOf(ad).setBondedDevices(Collections.singleton(bt));
        shadowOf((UsbManager) pos.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(PrintersTest.usbPrinter(), true);
        assertEquals("ok", hpos.setFront("bt", "00:11:22:33:44:55"));
        JSONObject p = new JSONObject(hpos.printers());
        // Paired Bluetooth printers are listed before plugged USB ones; a USB entry's addr is the
        // vendor and product ids as four hex digits each.
        assertEquals("{\"type\":\"bt\",\"addr\":\"00:11:22:33:44:55\",\"name\":\"BT58\"}", p.getJSONArray("list").get(0).toString());
        assertEquals("{\"type\":\"usb\",\"addr\":\"0416:5011\",\"name\":\"USB 0416:5011 POS58\"}", p.getJSONArray("list").get(1).toString());
        // The current choice carries only type and addr, with no name.
        assertEquals("{\"type\":\"bt\",\"addr\":\"00:11:22:33:44:55\"}", p.getJSONObject("cur").toString());
        // An unknown type and an address with a trailing ";rm" are both rejected with distinct
        // "err:" messages.
        assertEquals("err:类型不对", hpos.setFront("same", ""));
        assertEquals("err:地址不对", hpos.setFront("net", "10.0.0.9;rm"));
        assertEquals("bt", Cfg.type(pos, "front"));
        hpos.openBt();                                                   // pairing a new one: the system's page
        ShadowLooper.idleMainLooper();
        assertEquals(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(pos).getNextStartedActivity().getAction());
    }

    @Test public void saveFileWritesIntoDownloads() throws Exception {
        Robolectric.setupContentProvider(MediaStub.class, MediaStore.AUTHORITY);
        // The slash in the name becomes an underscore, and the empty MIME type is filled in as
        // text/csv from the extension.
        assertEquals("ok:a_b.csv", hpos.saveFile("a/b.csv", "", Base64.encodeToString("x,y".getBytes(), 0)));
        Uri row = MediaStub.rows.keySet().iterator().next();
        assertEquals("text/csv", MediaStub.rows.get(row).getAsString(MediaStore.Downloads.MIME_TYPE));
        // IS_PENDING back at 0 shows the row was released once the bytes were written.
        assertEquals(0, (int) MediaStub.rows.get(row).getAsInteger(MediaStore.Downloads.IS_PENDING));
        assertEquals("x,y", LocalPos.readSmall(MediaStub.files.get(row)));
        assertEquals("err:文件是空的", hpos.saveFile("e.csv", "text/csv", ""));
        assertTrue(hpos.saveFile("m.csv", "text/csv", "@@@").startsWith("err:"));
        assertEquals(1, MediaStub.rows.size());
    }

    @Test public void speaksKnownLanguagesWithTheDevicesTts() {
        ShadowTextToSpeech.addLanguageAvailability(Locale.SIMPLIFIED_CHINESE);
        // The bridge's engine is the last TextToSpeech created, and the shadow does not call
        // onInit by itself, so success is delivered by hand.
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals("[\"zh-CN\"]", hpos.voices());
        hpos.speak("新订单", "zh-CN");
        // French was never made available, so only the Chinese text reaches the spoken list.
        hpos.speak("bonjour", "fr-FR");
        // The speak calls are checked only after idling the main looper, since the spoken text is
        // asserted only then.
        ShadowLooper.idleMainLooper();
        assertEquals(Collections.singletonList("新订单"), tts.getSpokenTextList());
        hpos.stopSpeak();
        ShadowLooper.idleMainLooper();
        assertTrue(tts.isStopped());
    }

    @Test public void polyfillOnOwnPagesOnly() {
        sw.getWebViewClient().onPageFinished(web, "http://other.example/x");
        assertNull(sw.getLastEvaluatedJavascript());
        sw.getWebViewClient().onPageFinished(web, "http://127.0.0.1:8080/pos");
        assertTrue(sw.getLastEvaluatedJavascript().contains("window.__hpos"));
    }

    @Test public void fileChooserAnswersThePageOnceAndPrinterShortcutIsSet() {
        final List<Object> got = new ArrayList<Object>();
        // Records "null" when the page is answered with no files, otherwise the first Uri.
        ValueCallback<Uri[]> cb = v -> got.add(v == null ? "null" : v[0]);
        assertTrue(sw.getWebChromeClient().onShowFileChooser(web, cb, null));
        // Opening a second chooser while the first is pending answers the first with null at once.
        assertTrue(sw.getWebChromeClient().onShowFileChooser(web, cb, null));   // the first one gets null
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(pos).getNextStartedActivityForResult().intent.getAction());
        assertEquals("[null]", got.toString());
        // Destroying the activity answers the still-pending chooser with null, and only once, so
        // the list grows to exactly two entries.
        ctl.pause().stop().destroy();                                        // the second one too, once
        assertEquals("[null, null]", got.toString());
        assertEquals("printer", pos.getSystemService(ShortcutManager.class).getDynamicShortcuts().get(0).getId());
    }
}
