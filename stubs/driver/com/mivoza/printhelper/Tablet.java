/*
 * Lets the helper app be run end to end on a desktop, with output going to files and standard
 * output.
 */
package com.mivoza.printhelper;

// Stand-in for the shop tablet and adb, run by stubs/tablet: it plays Android's part and no more. It powers
// on (BOOT_COMPLETED, a presentation display attached), runs each `am start` as adb does, creates each
// service and activity the app starts, runs the main looper in real time and prints the helper's log.

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

@RunWith(Tablet.Runner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = Tablet.UsbToFile.class, qualifiers = "w1280dp-h800dp-land")
public class Tablet {
    static final List<String> ARGS = read("target/tablet-args");

    /** the original edition's .ap_, or the generic one's with --generic */
    public static class Runner extends RobolectricTestRunner {
        public Runner(Class<?> c) throws InitializationError { super(c); }

        @Override protected Properties getBuildSystemApiProperties() {
            Properties p = new Properties();
            p.putAll(super.getBuildSystemApiProperties());
            if (ARGS.contains("--generic")) p.setProperty("android_resource_apk", "target/app-generic.ap_");
            return p;
        }
    }

    /** the USB printer: its bulk writes go to the --usb file */
    @Implements(UsbDeviceConnection.class)
    public static class UsbToFile extends ShadowUsbDeviceConnection {
        static String out;

        /**
         * The endpoint and timeout are ignored, unlike a real connection; every bulk write is
         * appended to the --usb file.
         */
        @Implementation protected int bulkTransfer(UsbEndpoint e, byte[] b, int len, int timeout) {
            try (OutputStream o = new FileOutputStream(out, true)) { o.write(b, 0, len); } catch (Exception x) { return -1; }
            return len;
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, ServiceController<?>> services = new HashMap<>();
    private final List<ActivityController<?>> activities = new ArrayList<>();
    private List<String> shown = new ArrayList<>();

    static List<String> read(String f) {
        try { return Files.readAllLines(Paths.get(f)); } catch (Exception e) { return new ArrayList<>(); }
    }

    static String opt(String name, String def) {
        int i = ARGS.indexOf(name);
        return i >= 0 && i + 1 < ARGS.size() ? ARGS.get(i + 1) : def;
    }

    @Test public void run() throws Exception {
        System.out.println("tablet: " + app.getPackageName() + " (" + Brand.helper(app) + ")");
        PackageInfo pi = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
        shadowOf(app).grantPermissions(pi.requestedPermissions);
        ShadowDisplayManager.addDisplay("w800dp-h480dp", 2);   // Display.TYPE_EXTERNAL: an HDMI screen
        String bt = opt("--bt", null);
        if (bt != null) pairBt(bt);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        system();

        String usb = opt("--usb", null);
        if (usb != null) {
            UsbToFile.out = usb;
            UsbDevice dev = usbPrinter();
            shadowOf(app.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(dev, true);
            start(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, dev)
                .setClass(app, UsbAttachActivity.class));
        }
        boolean am = false;
        for (int i = 0; i < ARGS.size(); i++) {
            // Only -n and --es are read from each `am start`; other options such as -a or --ei are
            // skipped, unlike adb's am, which applies them.
            if (!"am".equals(ARGS.get(i)) || i + 1 >= ARGS.size() || !"start".equals(ARGS.get(i + 1))) continue;
            am = true;
            Intent it = new Intent();
            for (i += 2; i < ARGS.size() && !"am".equals(ARGS.get(i)); i++) {
                String a = ARGS.get(i);
                if ("-n".equals(a)) it.setComponent(ComponentName.unflattenFromString(ARGS.get(++i)));
                else if ("--es".equals(a)) { it.putExtra(ARGS.get(i + 1), ARGS.get(i + 2)); i += 2; }
            }
            i--;
            // The component's package is always replaced by the app's own package, and only the
            // class name is kept.
            if (it.getComponent() != null) it.setComponent(new ComponentName(app, it.getComponent().getClassName()));
            start(it);
        }
        if (!am) start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));

        long end = System.currentTimeMillis() + 1000L * Long.parseLong(opt("--for", "30"));
        while (System.currentTimeMillis() < end) {
            system();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        String shot = opt("--shot", null);
        if (shot != null && front() != null) shoot(front(), shot);
        if (front() != null) pages(front().getWindow().getDecorView());
        for (ProcessHandle p : (Iterable<ProcessHandle>) ProcessHandle.allProcesses()::iterator)
            if (p.info().commandLine().orElse("").contains(LocalPos.dir(app).getPath() + "/posweb")) {
                System.out.println("tablet: ending posweb " + p.pid());
                p.destroy();
            }
    }

    /** the system's part: creates what the app started, finishes what it closed, prints new log lines */
    private void system() {
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent s; (s = shadowOf(app).getNextStartedService()) != null; ) {
            ServiceController<?> c = services.get(s.getComponent().getClassName());
            if (c == null) {
                c = Robolectric.buildService(load(s), s).create();
                services.put(s.getComponent().getClassName(), c);
            }
            c.withIntent(s).startCommand(0, services.size());
        }
        for (Intent a; (a = shadowOf(app).getNextStartedActivity()) != null; ) start(a);
        for (ActivityController<?> c : new ArrayList<>(activities)) {
            if (c.get().isFinishing()) {
                activities.remove(c);
                c.pause().stop().destroy();
                if (front() != null) activities.get(activities.size() - 1).resume();
            }
        }
        List<String> log = RelayService.logLines();
        int known = shown.isEmpty() ? -1 : log.indexOf(shown.get(0));
        for (int i = (known < 0 ? log.size() : known) - 1; i >= 0; i--) System.out.println("log: " + log.get(i));
        shown = log;
    }

    @SuppressWarnings("unchecked")
    private static <T> Class<T> load(Intent i) {
        try { return (Class<T>) Class.forName(i.getComponent().getClassName()); } catch (ClassNotFoundException e) { throw new RuntimeException(e); }
    }

    private Activity front() {
        return activities.isEmpty() ? null : activities.get(activities.size() - 1).get();
    }

    private void start(Intent it) {
        // Intents for other packages, and implicit ones such as the Bluetooth settings page, are
        // only printed and never resolved or opened, unlike Android.
        if (it.getComponent() == null || !it.getComponent().getPackageName().equals(app.getPackageName())) {
            System.out.println("tablet: system screen " + it);
            return;
        }
        System.out.println("tablet: start " + it.getComponent().getShortClassName() + " " + (it.getExtras() == null || it.hasExtra(UsbManager.EXTRA_DEVICE) ? "" : it.getExtras()));
        for (ActivityController<?> c : activities) {
            if (c.get().getClass().getName().equals(it.getComponent().getClassName())) {
                c.newIntent(it);
                return;
            }
        }
        if (front() != null) activities.get(activities.size() - 1).pause();
        ActivityController<?> c = Robolectric.buildActivity(load(it), it);
        activities.add(c);
        c.setup();
        system();
    }

    private void pairBt(String out) throws Exception {
        BluetoothAdapter ad = BluetoothAdapter.getDefaultAdapter();
        shadowOf(ad).setEnabled(true);
        BluetoothDevice dev = ad.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(dev).setName("BT58");
        shadowOf(ad).setBondedDevices(Collections.singleton(dev));
        // The fixed paired printer has no real link: whatever the app writes to its RFCOMM socket
        // is copied by a daemon thread into the --bt file.
        final InputStream sink = shadowOf(dev.createRfcommSocketToServiceRecord(Printers.SPP)).getOutputStreamSink();
        Thread t = new Thread(() -> {
            byte[] b = new byte[4096];
            try (OutputStream o = new FileOutputStream(out, true)) {
                for (int n; (n = sink.read(b)) > 0; ) { o.write(b, 0, n); o.flush(); }
            } catch (Exception ignored) { }
        });
        t.setDaemon(true);
        t.start();
        System.out.println("tablet: paired Bluetooth printer 00:11:22:33:44:55 (give it as the bt printer)");
    }

    private static UsbDevice usbPrinter() {
        UsbInterface itf = new UsbInterface(0, 0, "printer", 7, 1, 2);
        itf.setEndpoints(new UsbEndpoint[]{new UsbEndpoint(0x01, 2, 64, 0)});
        UsbConfiguration cfg = new UsbConfiguration(1, "c", 0, 50);
        cfg.setInterfaces(new UsbInterface[]{itf});
        return new UsbDevice.Builder("/dev/bus/usb/001/002", 0x0416, 0x5011, 0, 0, 0, "W", "POS58", "1.0",
            new UsbConfiguration[]{cfg}, "s1", false, false, false, false, false)
            .build(new android.hardware.usb.IUsbSerialReader.Default());
    }

    /** the WebView loads no page here: the URL it was given tells what it shows */
    private void pages(View v) {
        if (v instanceof WebView) System.out.println("tablet: " + front().getClass().getSimpleName() + " loads " + shadowOf((WebView) v).getLastLoadedUrl());
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) pages(((ViewGroup) v).getChildAt(i));
    }

    private static void shoot(Activity a, String file) throws Exception {
        View v = a.getWindow().getDecorView();
        Bitmap b = Bitmap.createBitmap(Math.max(1, v.getWidth()), Math.max(1, v.getHeight()), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        try (OutputStream o = new FileOutputStream(file)) { b.compress(Bitmap.CompressFormat.PNG, 100, o); }
        System.out.println("tablet: screenshot of " + a.getClass().getSimpleName() + " in " + file);
    }
}
