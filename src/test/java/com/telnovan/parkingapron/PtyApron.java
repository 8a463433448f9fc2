package com.telnovan.parkingapron;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * A socat pty pair with the test playing the apron on one end: the app opens {@link #appPort()},
 * this side reads the app's 8-byte commands and writes whatever frames the test gives.
 */
public class PtyApron implements AutoCloseable {

    private final Process socat;
    private final Path dir;
    private final FileChannel in;
    private final FileChannel out;
    private final BlockingQueue<String> commands = new LinkedBlockingQueue<>();
    private final Thread reader;

    public PtyApron() throws IOException, InterruptedException {
        dir = Files.createTempDirectory("pty");
        socat = socat(dir.resolve("app"), dir.resolve("apron"));
        in = FileChannel.open(dir.resolve("apron"), StandardOpenOption.READ);
        out = FileChannel.open(dir.resolve("apron"), StandardOpenOption.WRITE);
        reader = new Thread(this::read, "test-apron");
        reader.setDaemon(true);
        reader.start();
    }

    /** Starts socat with two linked ptys and waits for both links. */
    static Process socat(Path appEnd, Path apronEnd) throws IOException, InterruptedException {
        Process socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + appEnd, "pty,raw,echo=0,link=" + apronEnd)
                .inheritIO().start();
        for (int i = 0; i < 100 && !(Files.exists(appEnd) && Files.exists(apronEnd)); i++) {
            Thread.sleep(50);
        }
        return socat;
    }

    public String appPort() {
        return dir.resolve("app").toString();
    }

    private void read() {
        ByteBuffer buffer = ByteBuffer.allocate(256);
        StringBuilder pending = new StringBuilder();
        try {
            while (in.read(buffer.clear()) >= 0) {
                for (int i = 0; i < buffer.position(); i++) {
                    pending.append(String.format("%02x", buffer.get(i)));
                    if (pending.length() == 16) {
                        commands.add(pending.toString());
                        pending.setLength(0);
                    }
                }
            }
        } catch (IOException e) {
            // closed
        }
    }

    /** Writes one frame, given in hex, in one write. */
    public void send(String hex) throws IOException {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        out.write(ByteBuffer.wrap(bytes));
    }

    /** The next command the app wrote, as lowercase hex, or null after the timeout. */
    public String nextCommand(long timeoutMillis) throws InterruptedException {
        return commands.poll(timeoutMillis, TimeUnit.MILLISECONDS);
    }

    /** Every command written within the time, oldest first. */
    public List<String> commandsWithin(long millis) throws InterruptedException {
        List<String> list = new ArrayList<>();
        long end = System.currentTimeMillis() + millis;
        String command;
        while ((command = commands.poll(Math.max(0, end - System.currentTimeMillis()), TimeUnit.MILLISECONDS)) != null) {
            list.add(command);
        }
        return list;
    }

    @Override
    public void close() throws IOException {
        reader.interrupt();
        socat.destroy();
        in.close();
        out.close();
        new File(dir.toFile(), "app").delete();
        new File(dir.toFile(), "apron").delete();
        dir.toFile().delete();
    }
}
