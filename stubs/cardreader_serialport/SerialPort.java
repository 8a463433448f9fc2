/*
 * Stand-in for the serial-port library the app is built against (not served by any registry):
 * only the members the app calls, over the JDK's file channels and the system's stty.
 */
package cardreader_serialport;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.file.StandardOpenOption;
import java.util.concurrent.TimeUnit;

/**
 * One open serial device. Reading and writing use two channels, so a blocked read never holds up a
 * write, and the read channel is interruptible: interrupting the reading thread closes it.
 */
public class SerialPort {

    private final FileChannel readChannel;
    private final FileChannel writeChannel;
    private final InputStream inputStream;
    private final OutputStream outputStream;

    /**
     * Opens the device for reading and writing and sets it to raw mode at the given baud rate.
     *
     * @param flags extra open flags of the native library; no flag is used here
     * @throws IOException when the device can't be opened or is not a tty
     */
    public SerialPort(File device, int baudrate, int flags) throws IOException {
        readChannel = FileChannel.open(device.toPath(), StandardOpenOption.READ);
        try {
            writeChannel = FileChannel.open(device.toPath(), StandardOpenOption.WRITE);
        } catch (IOException e) {
            readChannel.close();
            throw e;
        }
        try {
            configure(device, baudrate);
        } catch (IOException e) {
            close();
            throw e;
        }
        inputStream = Channels.newInputStream(readChannel);
        outputStream = Channels.newOutputStream(writeChannel);
    }

    private static void configure(File device, int baudrate) throws IOException {
        Process stty = new ProcessBuilder("stty", "-F", device.getPath(), "raw", "-echo", "clocal",
                String.valueOf(baudrate)).redirectErrorStream(true).start();
        try {
            if (!stty.waitFor(10, TimeUnit.SECONDS) || stty.exitValue() != 0) {
                stty.destroyForcibly();
                throw new IOException("stty failed on " + device + ": "
                        + new String(stty.getInputStream().readAllBytes()).trim());
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("interrupted while setting up " + device);
        }
    }

    public InputStream getInputStream() {
        return inputStream;
    }

    public OutputStream getOutputStream() {
        return outputStream;
    }

    public void close() {
        try {
            readChannel.close();
        } catch (IOException ignored) {
            // already closed
        }
        try {
            if (writeChannel != null) {
                writeChannel.close();
            }
        } catch (IOException ignored) {
            // already closed
        }
    }
}
