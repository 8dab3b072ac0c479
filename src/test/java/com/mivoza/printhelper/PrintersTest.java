package com.mivoza.printhelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.io.InputStream;
import java.net.ServerSocket;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.shadows.ShadowUsbManager;
import org.robolectric.shadow.api.Shadow;

@RunWith(RobolectricTestRunner.class)
public class PrintersTest {
    private final Application ctx = RuntimeEnvironment.getApplication();

    /** a USB printer: class 7 interface with a bulk OUT endpoint */
    static UsbDevice usbPrinter() {
        UsbInterface itf = new UsbInterface(0, 0, "printer", 7, 1, 2);
        itf.setEndpoints(new UsbEndpoint[]{new UsbEndpoint(0x01, 2, 64, 0)});
        UsbConfiguration cfg = new UsbConfiguration(1, "c", 0, 50);
        cfg.setInterfaces(new UsbInterface[]{itf});
        return new UsbDevice.Builder("/dev/bus/usb/001/002", 0x0416, 0x5011, 0, 0, 0, "W", "POS58", "1.0",
            new UsbConfiguration[]{cfg}, "s1", false, false, false, false, false).build(new android.hardware.usb.IUsbSerialReader.Default());
    }

    private static String read(InputStream in, int n) throws Exception {
        byte[] b = new byte[n];
        for (int off = 0; off < n; ) off += in.read(b, off, n - off);
        return new String(b, "UTF-8");
    }

    @Test public void kitchenOnSameUsesTheFrontPrinter() throws Exception {
        ServerSocket front = Shop.printer();
        Cfg.put(ctx, "front_type", "net");
        Cfg.put(ctx, "front_addr", "127.0.0.1:" + front.getLocalPort());
        Cfg.put(ctx, "kitchen_type", "same");
        Printers.print(ctx, "kitchen", "K1".getBytes(), 0);
        assertEquals("K1", Shop.received(front));
    }

    @Test public void noOrUnknownPrinterIsAnError() {
        for (String type : new String[]{"", "fax"}) {
            Cfg.put(ctx, "front_type", type);
            try {
                Printers.print(ctx, "front", new byte[]{1}, 0);
                fail("printed on " + type);
            } catch (Exception e) {
                assertTrue(e.getMessage(), e.getMessage().contains(type.isEmpty() ? "没设置打印机" : "不认识的打印机类型"));
            }
        }
    }

    /** ShadowUsbManager that keeps the connection it opened last, to read what went over it */
    @Implements(UsbManager.class)
    public static class LastUsbConnection extends ShadowUsbManager {
        static UsbDeviceConnection last;

        @Implementation protected UsbDeviceConnection openDevice(UsbDevice d) {
            return last = super.openDevice(d);
        }
    }

    @Config(shadows = LastUsbConnection.class)
    @Test public void usbPrinterGetsTheBytesOnlyWithPermission() throws Exception {
        UsbManager um = (UsbManager) ctx.getSystemService(Context.USB_SERVICE);
        UsbDevice dev = usbPrinter();
        shadowOf(um).addOrUpdateUsbDevice(dev, false);
        assertEquals(Collections.singletonList("0416:5011 POS58"), Printers.listUsb(ctx));
        Cfg.put(ctx, "front_type", "usb");
        Cfg.put(ctx, "front_addr", "");
        try {
            Printers.print(ctx, "front", new byte[]{1}, 0);
            fail("printed without permission");
        } catch (Exception e) {
            assertTrue(e.getMessage().contains("没有 USB 权限"));
        }
        shadowOf(um).addOrUpdateUsbDevice(dev, true);
        Cfg.put(ctx, "front_addr", "0416:5011");
        Printers.print(ctx, "front", "USB TICKET".getBytes(), 0);
        ShadowUsbDeviceConnection conn = Shadow.extract(LastUsbConnection.last);
        assertEquals("USB TICKET", read(conn.getOutgoingDataStream(), 10));
    }

    @Test public void keeperHoldsTheBluetoothPrinterAndPrintUsesIt() throws Exception {
        shadowOf(ctx).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter ad = BluetoothAdapter.getDefaultAdapter();
        shadowOf(ad).setEnabled(true);
        BluetoothDevice dev = ad.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(dev).setName("BT58");
        shadowOf(ad).setBondedDevices(Collections.singleton(dev));
        assertEquals(Collections.singletonList("00:11:22:33:44:55 BT58"), Printers.listBt());
        Cfg.put(ctx, "front_type", "bt");
        Cfg.put(ctx, "front_addr", "00:11:22:33:44:55");
        final BluetoothSocket socket = dev.createRfcommSocketToServiceRecord(Printers.SPP);
        Printers.startBtKeeper(ctx);
        Printers.startBtKeeper(ctx);                                 // no second keeper
        Shop.until(socket::isConnected);
        int keepers = 0;
        for (Thread t : Thread.getAllStackTraces().keySet()) if ("bt-keeper".equals(t.getName())) keepers++;
        assertEquals(1, keepers);
        Printers.print(ctx, "front", "BT TICKET".getBytes(), 0);
        assertEquals("BT TICKET", read(shadowOf(socket).getOutputStreamSink(), 9));
    }
}
