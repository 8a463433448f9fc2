/*
 * Stand-in for the apron, a device that can't be had here: it plays the apron's controller board
 * on one end of a pty pair (socat), the app's serial port being the other end.
 */
package standin;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Reads the 8-byte commands (55 AA cmd sub b4 b5 b6 checksum, the checksum being the low byte of
 * the sum of the others) and answers in 13-byte frames closed the same way: a status frame every
 * second and after each command, and for each temperature query F0 01/02/03 a frame F0, type,
 * value with its low byte first. The status follows the commands: cover open 0B gives 2 and close
 * 0A gives 1; gzjg 04 gives 2 and 05 gives 1; charging on 06 and off 07 set the charging byte and
 * the current; F0 07 and F0 06 set the cold and hot temperatures.
 */
public class ApronStandIn implements AutoCloseable {

    private final FileChannel in;
    private final FileChannel out;
    private final Thread reader;
    private final ScheduledExecutorService ticker = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "apron-status");
        thread.setDaemon(true);
        return thread;
    });

    private int gzjg = 2;
    private int charging = 0;
    private int cover = 1;
    private int voltage = 2650;
    private int ampere = 0;
    private int temperature = 253;
    private int cold = 300;
    private int hot = 50;

    /**
     * @param end the apron's end of the pty pair
     */
    public ApronStandIn(Path end) throws IOException {
        in = FileChannel.open(end, StandardOpenOption.READ);
        out = FileChannel.open(end, StandardOpenOption.WRITE);
        reader = new Thread(this::readCommands, "apron-commands");
        reader.setDaemon(true);
        reader.start();
        ticker.scheduleAtFixedRate(() -> write(statusFrame()), 1, 1, TimeUnit.SECONDS);
    }

    private void readCommands() {
        ByteBuffer buffer = ByteBuffer.allocate(64);
        byte[] command = new byte[8];
        int filled = 0;
        try {
            while (in.read(buffer.clear()) >= 0) {
                for (int i = 0; i < buffer.position(); i++) {
                    byte b = buffer.get(i);
                    if ((filled == 0 && b != 0x55) || (filled == 1 && b != (byte) 0xAA)) {
                        filled = b == 0x55 ? 1 : 0;
                        command[0] = b;
                        continue;
                    }
                    command[filled++] = b;
                    if (filled == command.length) {
                        filled = 0;
                        handle(command);
                    }
                }
            }
        } catch (IOException e) {
            // the pty is gone or the stand-in closed
        }
    }

    private synchronized void handle(byte[] command) {
        if (checksum(command, 7) != command[7]) {
            return;
        }
        int code = command[2] & 0xff;
        int sub = command[3] & 0xff;
        int value = (command[4] & 0xff) | (command[5] & 0xff) << 8;
        switch (code) {
            case 0x0B:
                cover = 2;
                break;
            case 0x0A:
                cover = 1;
                break;
            case 0x04:
                gzjg = 2;
                break;
            case 0x05:
                gzjg = 1;
                break;
            case 0x06:
                charging = 3;
                ampere = 250;
                break;
            case 0x07:
                charging = 2;
                ampere = 0;
                break;
            case 0xF0:
                if (sub >= 1 && sub <= 3) {
                    int reading = sub == 1 ? temperature : sub == 2 ? cold : hot;
                    write(frame(0xF0, sub, reading & 0xff, reading >> 8 & 0xff, 0, 0, 0, 0, 0, 0));
                    return;
                }
                if (sub == 0x07) {
                    cold = value;
                } else if (sub == 0x06) {
                    hot = value;
                }
                break;
            default:
                break;
        }
        write(statusFrame());
    }

    private synchronized byte[] statusFrame() {
        return frame(0x01, gzjg, charging, 0, 0, voltage & 0xff, voltage >> 8 & 0xff,
                ampere & 0xff, ampere >> 8 & 0xff, cover);
    }

    private static byte[] frame(int... body) {
        byte[] frame = new byte[13];
        frame[0] = 0x55;
        frame[1] = (byte) 0xAA;
        for (int i = 0; i < body.length; i++) {
            frame[i + 2] = (byte) body[i];
        }
        frame[12] = checksum(frame, 12);
        return frame;
    }

    private static byte checksum(byte[] bytes, int length) {
        int sum = 0;
        for (int i = 0; i < length; i++) {
            sum += bytes[i] & 0xff;
        }
        return (byte) sum;
    }

    /** One frame in one write, so the app reads it whole. */
    private synchronized void write(byte[] frame) {
        try {
            out.write(ByteBuffer.wrap(frame));
        } catch (IOException e) {
            // the pty is gone; the app will report the silence
        }
    }

    @Override
    public void close() {
        ticker.shutdownNow();
        reader.interrupt();
        try {
            in.close();
            out.close();
        } catch (IOException ignored) {
            // already closed
        }
    }
}
