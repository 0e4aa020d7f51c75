package com.weldatro.andoz;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Does Android's part under Robolectric, which only records startService: starts each service
 * that was asked for, one instance per class, with the intent it was given, and runs the main
 * looper so that broadcasts reach their receivers. It also serves files over HTTP on 127.0.0.1.
 */
class ServiceHost {

    final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, ServiceController<?>> running = new HashMap<>();
    private int startId;
    private int seen;
    private HttpServer server;

    /** Starts cls with intent as Android does: created on first use, then onStartCommand. */
    @SuppressWarnings("unchecked")
    <T extends Service> T start(Class<T> cls, Intent intent) {
        ServiceController<T> controller = (ServiceController<T>) running.get(cls);
        if (controller == null) {
            controller = Robolectric.buildService(cls, intent).create();
            running.put(cls, controller);
        }
        return controller.withIntent(intent).startCommand(0, ++startId).get();
    }

    /** Destroys cls's instance, so that the next start creates a new one. */
    void destroy(Class<?> cls) {
        ServiceController<?> controller = running.remove(cls);
        if (controller != null) controller.destroy();
    }

    void destroyAll() {
        for (Class<?> cls : new ArrayList<>(running.keySet())) destroy(cls);
        if (server != null) server.stop(0);
    }

    /** Runs the main looper and starts the services asked for until done holds, for 30 s at most. */
    @SuppressWarnings("unchecked")
    boolean await(BooleanSupplier done) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
                start((Class<Service>) Class.forName(intent.getComponent().getClassName()), intent);
            }
            if (done.getAsBoolean()) return true;
            if (System.currentTimeMillis() > end) return false;
            Thread.sleep(10);
        }
    }

    List<Intent> broadcasts() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        synchronized (sent) {
            return new ArrayList<>(sent);
        }
    }

    /** Waits for the next broadcast, after the last one returned here, whose action starts with prefix. */
    Intent next(String prefix) throws Exception {
        Intent[] found = new Intent[1];
        await(() -> {
            List<Intent> sent = broadcasts();
            for (int i = seen; i < sent.size(); i++) {
                if (sent.get(i).getAction().startsWith(prefix)) {
                    seen = i + 1;
                    found[0] = sent.get(i);
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /** Serves handler at path on 127.0.0.1 and returns its url. */
    String serve(String path, HttpHandler handler) throws IOException {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.start();
        }
        server.createContext(path, handler);
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    static HttpHandler body(String type, byte[] content) {
        return exchange -> {
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(200, content.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(content);
            }
        };
    }

    /** A WAV file of silence: 8 kHz, 8-bit mono. */
    static byte[] wav(int samples) {
        ByteBuffer wav = ByteBuffer.allocate(44 + samples).order(ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes()).putInt(36 + samples).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(8000).putInt(8000)
                .putShort((short) 1).putShort((short) 8).put("data".getBytes()).putInt(samples);
        while (wav.hasRemaining()) wav.put((byte) 0x80);
        return wav.array();
    }
}
