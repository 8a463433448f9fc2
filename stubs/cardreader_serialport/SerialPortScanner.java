/*
 * Stand-in for the serial-port library's scanner (not served by any registry): lists this
 * machine's serial ports by their device names.
 */
package cardreader_serialport;

import java.io.File;
import java.util.Arrays;
import java.util.regex.Pattern;

public class SerialPortScanner {

    /**
     * Serial device names as the kernel gives them: 8250 UARTs, USB adapters, modems, Arm UARTs.
     */
    private static final Pattern SERIAL_NAME = Pattern.compile("tty(S|USB|ACM|AMA|mxc)\\d+");

    /**
     * The device folder: /dev, or the folder in the system property serialport.dir.
     */
    private final File deviceDir = new File(System.getProperty("serialport.dir", "/dev"));

    /**
     * Names such as "ttyS0" and "ttyS4", sorted; links count, as device managers make them.
     */
    public String[] listPorts() {
        String[] names = deviceDir.list((dir, name) -> SERIAL_NAME.matcher(name).matches());
        if (names == null) {
            return new String[0];
        }
        Arrays.sort(names);
        return names;
    }
}
