package com.quadato.datamigration.ui;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The other phone: a second run of the app in its own JVM on this machine (a JUnit run of
 * {@link ReceiverPeer}), whose lines starting with "PEER " are read here.
 */
final class Peer implements AutoCloseable {
    private final Process process;
    private final BlockingQueue<String> lines = new LinkedBlockingQueue<>();

    Peer() throws Exception {
        this(ReceiverPeer.class.getName());
    }

    /** The phone class with -Dphone.* properties. */
    Peer(String phone, String... properties) throws Exception {
        List<String> command = new ArrayList<>();
        command.add(new File(System.getProperty("java.home"), "bin/java").getPath());
        command.add("-Drobolectric.usePreinstrumentedJars=false");
        command.add("-XX:TieredStopAtLevel=1");
        for (String property : properties) {
            command.add("-Dphone." + property);
        }
        command.add("-cp");
        command.add(System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")));
        command.add("org.junit.runner.JUnitCore");
        command.add(phone);
        process = new ProcessBuilder(command).redirectErrorStream(true).start();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                for (String line; (line = in.readLine()) != null; ) {
                    if (line.startsWith("PEER ")) {
                        System.out.println(line);
                        lines.add(line.substring("PEER ".length()));
                    }
                }
            } catch (Exception ignored) {
                // The peer was closed.
            }
        });
        reader.setDaemon(true);
        reader.start();
    }

    /** Tells the phone a line, as its user would. */
    void tell(String line) throws Exception {
        process.getOutputStream().write((line + "\n").getBytes(StandardCharsets.UTF_8));
        process.getOutputStream().flush();
    }

    static void say(String line) {
        System.out.println("PEER " + line);
    }

    /** The rest of the next line from the peer that starts with prefix, waiting up to ms; null if none. */
    String await(String prefix, long ms) throws InterruptedException {
        return await(prefix, "", ms);
    }

    /** The rest of the next line from the peer that starts with prefix and holds text; null if none. */
    String await(String prefix, String text, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        for (long left = ms; left > 0; left = end - System.currentTimeMillis()) {
            String line = lines.poll(left, TimeUnit.MILLISECONDS);
            if (line != null && line.startsWith(prefix) && line.contains(text)) {
                return line.substring(prefix.length());
            }
        }
        return null;
    }

    /** Whether the peer has said a line starting with prefix by now; the lines before it are dropped. */
    boolean said(String prefix) {
        for (String line; (line = lines.poll()) != null; ) {
            if (line.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    /** The other phone is switched off; its ports are free once this returns. */
    @Override
    public void close() throws InterruptedException {
        process.destroy();
        if (!process.waitFor(10, TimeUnit.SECONDS)) {
            process.destroyForcibly().waitFor();
        }
    }
}
