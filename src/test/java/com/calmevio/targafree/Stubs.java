// Test helper: runs the stub server (stubs/server, stubs.StubServer) as one child process per test JVM and idles Robolectric's main looper.
package com.calmevio.targafree;

import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * {@code Stubs.start()} before any network use (also before the first https call: the JVM reads the trust store
 * once). Each Robolectric sandbox loads this class again, so the process handle lives in System properties,
 * which every class loader shares. Timeouts count sleeps, not clock time (Robolectric fakes the clock).
 */
public final class Stubs {

    private static final String PROCESS_KEY = "stubs.server.process";
    private static final String HOOK_KEY = "stubs.server.hook";
    private static final String LOCK_KEY = "stubs.server.lock";
    private static final File ROOT = new File(System.getProperty("user.dir"));
    private static final File WORK = new File(ROOT, "target/stubs");
    private static final File LOG = new File(WORK, "server.log");

    private Stubs() {}

    /** The address the stub hosts resolve to (surefire passes -Dstubs.ip). */
    public static String ip() {
        return System.getProperty("stubs.ip", "127.0.0.2");
    }

    /** Starts the server unless it is already running (ours, or one that already answers on ip:80 and ip:443). */
    public static void start() {
        synchronized (lock()) {
            Process running = process();
            if (running != null && running.isAlive()) return;
            if (accepts(80) && accepts(443)) return;
            try {
                WORK.mkdirs();
                resetData();
                String java = new File(System.getProperty("java.home"), "bin/java").getPath();
                ProcessBuilder pb = new ProcessBuilder(java, "-cp", new File(ROOT, "target/test-classes").getPath(),
                        "stubs.StubServer", ip())
                        .directory(ROOT)
                        .redirectErrorStream(true)
                        .redirectOutput(ProcessBuilder.Redirect.appendTo(LOG));
                Process p = pb.start();
                System.getProperties().put(PROCESS_KEY, p);
                if (System.getProperties().putIfAbsent(HOOK_KEY, Boolean.TRUE) == null) {
                    Runtime.getRuntime().addShutdownHook(new Thread(Stubs::destroy, "stubs-shutdown"));
                }
                for (int i = 0; i < 200; i++) { // ~20 s
                    if (!p.isAlive()) throw new IllegalStateException("stub server exited:\n" + logTail());
                    if (accepts(80) && accepts(443)) return;
                    Thread.sleep(100);
                }
                destroy();
                throw new IllegalStateException("stub server not ready after 20 s:\n" + logTail());
            } catch (IOException e) {
                throw new IllegalStateException("cannot start stub server", e);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IllegalStateException(e);
            }
        }
    }

    /** Stops the server this JVM started and waits until it is gone (for "server down" tests). */
    public static void stop() {
        synchronized (lock()) {
            destroy();
        }
    }

    /** Puts the black/white list back to its seed (the server re-seeds when its store file is missing). */
    public static void resetData() {
        new File(WORK, "blackwhite.csv").delete();
    }

    /** Runs the main looper until {@code done} holds; fails after ~20 s. */
    public static void idleUntil(BooleanSupplier done) {
        for (int i = 0; i < 1000; i++) { // ~20 s
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IllegalStateException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        if (!done.getAsBoolean()) throw new AssertionError("condition not met after ~20 s");
    }

    private static Object lock() {
        Object fresh = new Object();
        Object old = System.getProperties().putIfAbsent(LOCK_KEY, fresh);
        return old != null ? old : fresh;
    }

    private static Process process() {
        Object p = System.getProperties().get(PROCESS_KEY);
        return p instanceof Process ? (Process) p : null;
    }

    private static void destroy() {
        Process p = process();
        if (p == null) return;
        p.destroy();
        try {
            if (!p.waitFor(10, TimeUnit.SECONDS)) {
                p.destroyForcibly();
                p.waitFor(10, TimeUnit.SECONDS);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        System.getProperties().remove(PROCESS_KEY);
    }

    private static boolean accepts(int port) {
        try (Socket s = new Socket()) {
            s.connect(new InetSocketAddress(ip(), port), 300);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private static String logTail() {
        try {
            String all = new String(Files.readAllBytes(LOG.toPath()), StandardCharsets.UTF_8);
            return all.length() > 4000 ? all.substring(all.length() - 4000) : all;
        } catch (IOException e) {
            return "(no log: " + e + ")";
        }
    }
}
