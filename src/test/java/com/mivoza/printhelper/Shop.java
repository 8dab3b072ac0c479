package com.mivoza.printhelper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/** The tests' own relay server on loopback: polls get the scripted answers in turn, acks are recorded. */
class Shop {
    final HttpServer http;
    final String url;
    final BlockingQueue<String> answers = new LinkedBlockingQueue<String>();   // "status body"
    final BlockingQueue<JSONObject> acks = new LinkedBlockingQueue<JSONObject>();
    volatile String go = "{\"go\":true,\"ms\":0}";
    volatile int failDone;   // this many done acks are answered 500

    Shop() throws Exception {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 8);
        http.setExecutor(Executors.newCachedThreadPool());
        http.createContext("/relay/poll", ex -> {
            String a = null;
            try { a = answers.poll(200, TimeUnit.MILLISECONDS); } catch (InterruptedException ignored) { }
            if (a == null) a = "200 {}";
            send(ex, Integer.parseInt(a.substring(0, 3)), a.substring(4));
        });
        http.createContext("/relay/ack", ex -> {
            try {
                JSONObject o = new JSONObject(new String(read(ex.getRequestBody()), "UTF-8"));
                String reply = "got".equals(o.optString("stage")) ? go : "{}";
                acks.add(o);
                send(ex, "done".equals(o.optString("stage")) && failDone-- > 0 ? 500 : 200, reply);
            } catch (Exception e) {
                send(ex, 500, "{}");
            }
        });
        http.start();
        url = "http://127.0.0.1:" + http.getAddress().getPort();
    }

    void job(String id, String printer, String data) {
        answers.add("200 {\"job\":{\"id\":\"" + id + "\",\"printer\":\"" + printer + "\",\"data\":\""
            + android.util.Base64.encodeToString(data.getBytes(), android.util.Base64.NO_WRAP) + "\"}}");
    }

    /** the next ack, "id stage ok err" */
    String ack() throws Exception {
        JSONObject o = acks.poll(20, TimeUnit.SECONDS);
        if (o == null) return null;
        return o.optString("id") + " " + o.optString("stage")
            + (o.has("ok") ? " " + o.optBoolean("ok") : "") + (o.has("err") ? " " + o.optString("err") : "");
    }

    static byte[] read(InputStream in) throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) b.write(buf, 0, n);
        return b.toByteArray();
    }

    /** what the next connection to a printer socket sends */
    static String received(ServerSocket ps) throws Exception {
        ps.setSoTimeout(20000);
        try (Socket s = ps.accept()) {
            return new String(read(s.getInputStream()), "UTF-8");
        }
    }

    /** waits up to 30 s for c */
    static void until(java.util.function.BooleanSupplier c) throws InterruptedException {
        for (int i = 0; i < 600 && !c.getAsBoolean(); i++) Thread.sleep(50);
        org.junit.Assert.assertTrue("timed out", c.getAsBoolean());
    }

    static ServerSocket printer() throws Exception {
        return new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
    }

    private static void send(HttpExchange ex, int code, String body) {
        try {
            byte[] b = body.getBytes("UTF-8");
            ex.sendResponseHeaders(code, b.length);
            try (OutputStream o = ex.getResponseBody()) { o.write(b); }
        } catch (Exception ignored) { }
    }
}
