package com.quadato.datamigration.migration;

import android.os.Looper;

import org.robolectric.shadows.ShadowLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The phones of the migration tests. Each phone is a run of the app in a JVM of its own ({@link ReceiverPhone},
 * {@link SenderPhone}) on the test class path; they meet on 127.0.0.1 (the host's network info). A phone tells
 * what it sees in lines starting with "PHONE " and hears the user (the typed code) on its standard input.
 */
final class Phones {
    private Phones() {
    }

    /** Runs the main looper with its clock keeping pace with the wall clock, until done holds or ms pass. */
    static boolean pumpUntil(BooleanSupplier done, long ms) throws InterruptedException {
        long start = System.currentTimeMillis();
        long last = start;
        while (true) {
            long now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
            last = now;
            if (done.getAsBoolean()) {
                return true;
            }
            if (now - start > ms) {
                return false;
            }
            Thread.sleep(20);
        }
    }

    static void pump(long ms) throws InterruptedException {
        pumpUntil(() -> false, ms);
    }

    /**
     * The migration ports are fixed: waits (up to ms) until no other run on this machine listens on them, so that
     * two pairs of phones do not meet each other.
     */
    static void awaitFreePorts(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            try (ServerSocket command = new ServerSocket(48006); ServerSocket data = new ServerSocket(48004)) {
                return;
            } catch (IOException busy) {
                Thread.sleep(500);
            }
        }
    }

    /** -Dphone.log=1 prints the app's log. */
    static void log() {
        if (!System.getProperty("phone.log", "").isEmpty()) {
            ShadowLog.stream = System.out;
        }
    }

    static void say(String line) {
        System.out.println("\nPHONE " + line);
        System.out.flush();
    }

    private static final List<String> HEARD = new CopyOnWriteArrayList<>();

    /** In a phone: waits, running the main looper, for the skip-th line from the user starting with prefix. */
    static String hear(String prefix, int skip, long ms) throws InterruptedException {
        synchronized (HEARD) {
            if (HEARD.isEmpty()) {
                HEARD.add("");
                Thread reader = new Thread(() -> collect(System.in, null, HEARD));
                reader.setDaemon(true);
                reader.start();
            }
        }
        String[] found = new String[1];
        pumpUntil(() -> (found[0] = find(HEARD, prefix, skip)) != null, ms);
        return found[0];
    }

    private static String find(List<String> lines, String prefix, int skip) {
        int seen = 0;
        for (String line : lines) {
            if (line.startsWith(prefix + " ") && seen++ == skip) {
                return line.substring(prefix.length() + 1);
            }
        }
        return null;
    }

    private static void collect(InputStream stream, PrintWriter log, List<String> lines) {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
            for (String line; (line = in.readLine()) != null; ) {
                if (log != null) {
                    log.println(line);
                }
                int at = line.indexOf("PHONE ");
                lines.add(at < 0 ? line : line.substring(at + 6));
            }
        } catch (Exception e) {
            lines.add("GONE " + e);
        }
        lines.add("GONE");
        if (log != null) {
            log.close();
        }
    }

    static String sha1(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-1");
        try (InputStream in = Files.newInputStream(file.toPath())) {
            byte[] buffer = new byte[1 << 16];
            for (int n; (n = in.read(buffer)) > 0; ) {
                digest.update(buffer, 0, n);
            }
        }
        StringBuilder hex = new StringBuilder();
        for (byte b : digest.digest()) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    /** Says "FILE path length sha1" for each file under dir, the path relative to root. */
    static void files(File root, File dir) throws Exception {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File f : files) {
            if (f.isDirectory()) {
                files(root, f);
            } else {
                say("FILE " + root.toPath().relativize(f.toPath()) + " " + f.length() + " " + sha1(f));
            }
        }
    }

    /** One phone, seen from the test: a JVM running a phone class, its lines, its input. */
    static final class Phone implements AutoCloseable {
        private final Process process;
        private final OutputStream input;
        final List<String> lines = new CopyOnWriteArrayList<>();

        Phone(Class<?> phone, String... properties) throws Exception {
            if (phone == ReceiverPhone.class) {
                awaitFreePorts(120000);
            }
            List<String> command = new ArrayList<>();
            command.add(System.getProperty("java.home") + "/bin/java");
            command.add("-XX:TieredStopAtLevel=1");
            command.add("-Drobolectric.usePreinstrumentedJars="
                    + System.getProperty("robolectric.usePreinstrumentedJars", "true"));
            command.add("-Dphone.log=" + System.getProperty("phone.log", ""));
            for (String property : properties) {
                command.add("-Dphone." + property);
            }
            command.add("-cp");
            command.add(System.getProperty("java.class.path"));
            command.add("org.junit.runner.JUnitCore");
            command.add(phone.getName());
            File log = new File("target/phones/" + phone.getSimpleName() + "-" + System.currentTimeMillis() + ".log");
            log.getParentFile().mkdirs();
            process = new ProcessBuilder(command).redirectErrorStream(true).start();
            input = process.getOutputStream();
            PrintWriter logWriter = new PrintWriter(log, "UTF-8");
            Thread reader = new Thread(() -> collect(process.getInputStream(), logWriter, lines));
            reader.setDaemon(true);
            reader.start();
        }

        /** The skip-th line starting with prefix (without it), waiting up to ms; fails when none comes. */
        String await(String prefix, int skip, long ms) throws InterruptedException {
            String[] found = new String[1];
            pumpUntil(() -> (found[0] = find(lines, prefix, skip)) != null || lines.contains("GONE"), ms);
            found[0] = find(lines, prefix, skip);
            assertNotNull(prefix + " " + skip + " not said: " + lines, found[0]);
            return found[0];
        }

        /** The lines starting with prefix (without it) said in the given round, rounds ending with "END". */
        List<String> all(String prefix, int round) {
            List<String> result = new ArrayList<>();
            int ends = 0;
            for (String line : lines) {
                if (ends == round - 1 && line.startsWith(prefix + " ")) {
                    result.add(line.substring(prefix.length() + 1));
                }
                if (line.startsWith("END ")) {
                    ends++;
                }
            }
            return result;
        }

        /** Tells the phone a line, as its user would. */
        void tell(String line) throws Exception {
            input.write((line + "\n").getBytes(StandardCharsets.UTF_8));
            input.flush();
        }

        /** Lets the phone end (its JVM then removes its files), else stops it. */
        @Override
        public void close() throws Exception {
            if (!process.waitFor(20, TimeUnit.SECONDS)) {
                process.destroy();
                if (!process.waitFor(20, TimeUnit.SECONDS)) {
                    process.destroyForcibly().waitFor();
                }
            }
        }
    }
}
