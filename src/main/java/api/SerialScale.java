/*
 * Shares one serial-port connection to a scale through jSerialComm and turns incoming text into a
 * weight string. Each weight is delivered on the Swing event thread to a text field and an
 * optional listener. getInstance creates or retargets the instance, and connecting only picks a
 * port and attaches a data listener. open() must be called before any data arrives. Bytes gather
 * in a buffer: processIncoming first looks for a fixed "ddd.ddd" reading, otherwise it flushes the
 * buffer on "kg" or a line end, and publishWeight strips labels and normalizes the result.
 */
package api;

import com.fazecast.jSerialComm.SerialPort;
import com.fazecast.jSerialComm.SerialPortDataListener;
import com.fazecast.jSerialComm.SerialPortEvent;

import java.util.function.Consumer;

import javax.swing.JTextField;
import javax.swing.SwingUtilities;

public final class SerialScale {

    /**
     * Created lazily in getInstance, under the class lock.
     */
    private static SerialScale instance;

    private SerialPort port;
    /**
     * Holds the name the caller asked for, or the system name of the only port when that fallback
     * was used.
     */
    private String portName;
    private int baudRate = 9600;

    private JTextField displayField;
    private Consumer<String> listener;

    /**
     * Carries partial reads from one serial event to the next. It is cleared on every connect and
     * kept short by processIncoming.
     */
    private String buffer = "";

    /**
     * Selects a port and sets its baud rate but leaves it closed.
     */
    private SerialScale(String portName, int baudRate, JTextField displayField) {
        this.displayField = displayField;
        connect(portName, baudRate);
    }

    public final synchronized void setListener(Consumer<String> listener) {
        this.listener = listener;
    }

    /**
     * An empty result never equals a non-blank requested name, so getInstance reconnects whenever
     * no port is known.
     */
    private synchronized String currentPortName() {
        if (portName != null) {
            return portName;
        }

        if (port != null) {
            return port.getSystemPortName();
        }

        return "";
    }

    /**
     * close() removes the old listener and closes the old port first. The newly chosen port stays
     * closed until open() is called.
     */
    private synchronized boolean reconnect(String portName, int baudRate) {
        close();
        return connect(portName, baudRate);
    }

    /**
     * Looks for a port in this order: a system name equal to the trimmed name ignoring case, then
     * SerialPort.getCommPort with that name, then the only available port. The result says whether
     * a port was chosen, not whether it can be opened. The previous port reference is replaced
     * even when the result is null.
     */
    private boolean connect(String portName, int baudRate) {

        this.portName = portName;
        this.baudRate = baudRate;
        this.buffer = "";

        SerialPort[] ports = SerialPort.getCommPorts();
        SerialPort selectedPort = null;

        if (portName != null && !portName.trim().isEmpty()) {
            for (SerialPort serialPort : ports) {
                if (serialPort.getSystemPortName().equalsIgnoreCase(portName.trim())) {
                    selectedPort = serialPort;
                    break;
                }
            }

            if (selectedPort == null) {
                try {
                    selectedPort = SerialPort.getCommPort(portName.trim());
                } catch (Exception ignored) {
                }
            }
        }

        // Con un único puerto disponible se usa ese
        if (selectedPort == null && ports != null && ports.length == 1) {
            selectedPort = ports[0];
            this.portName = selectedPort.getSystemPortName();
        }

        port = selectedPort;

        if (port != null) {
            // The baud rate is set here so that it applies when open() later opens the port.
            port.setBaudRate(baudRate);
            attachListener();
            return true;
        }

        return false;
    }

    private void attachListener() {
        if (port == null) {
            return;
        }

        try {
            // Clears any listener from an earlier call, since open() attaches it again.
            port.removeDataListener();
        } catch (Exception ignored) {
        }

        port.addDataListener(new SerialPortDataListener() {

            @Override
            public int getListeningEvents() {
                return SerialPort.LISTENING_EVENT_DATA_AVAILABLE;
            }

            @Override
            public void serialEvent(SerialPortEvent event) {

                // Runs on the library's event thread. A closed port or any other event type is
                // ignored.
                if (event.getEventType() != SerialPort.LISTENING_EVENT_DATA_AVAILABLE
                        || port == null
                        || !port.isOpen()) {
                    return;
                }

                int available = port.bytesAvailable();

                if (available <= 0) {
                    return;
                }

                byte[] readBuffer = new byte[available];
                int numRead = port.readBytes(readBuffer, readBuffer.length);

                if (numRead <= 0) {
                    return;
                }

                // The bytes are decoded with the platform default charset.
                String raw = new String(readBuffer, 0, numRead);
                processIncoming(raw);
            }
        });
    }

    private synchronized void processIncoming(String raw) {

        buffer += raw;

        // Caps memory when no reading is recognized: past 200 characters only the last 100 are
        // kept, so 250 characters keep indices 150 to 249.
        if (buffer.length() > 200) {
            buffer = buffer.substring(buffer.length() - 100);
        }

        // Only the first '.' is examined. It needs three characters before it and three after it,
        // e.g. "  012.340kg" has its dot at 5 and gives the candidate "012.340".
        int dot = buffer.indexOf('.');

        // Formato fijo "ddd.ddd"
        if (dot >= 3 && dot + 3 < buffer.length()) {
            String candidate = buffer.substring(dot - 3, dot + 4);

            if (candidate.matches("\\d{3}\\.\\d{3}")) {

                String value;

                // An all-zero reading becomes "0". When trimming zeros leaves a leading dot, a "0"
                // is put back in front.
                if ("000.000".equals(candidate)) {
                    value = "0";
                } else {
                    value = AppUtils.trimLeading(candidate, '0');

                    if (value.startsWith(".")) {
                        value = "0" + value;
                    }
                }

                publishWeight(value);
                // Text after the reading is kept from its last line end or "kg" onward, so a
                // partial next reading stays in the buffer.
                String rest = buffer.substring(dot + 4);
                // Example: a rest of "kg\r\n012." has "kg" at 0, so that bound is 1, and the line
                // end is at 3. The end is therefore 3 and the buffer becomes "012.".
                int kg = rest.toLowerCase().lastIndexOf("kg");
                int end = Math.max(Math.max(rest.lastIndexOf('\n'), rest.lastIndexOf('\r')), kg < 0 ? -1 : kg + 1);
                buffer = rest.substring(end + 1);
                return;
            }
        }

        String lower = buffer.toLowerCase();

        // The fallback takes the whole trimmed buffer as one reading, including any text before
        // the weight. A negative marker makes it "0".
        if (lower.contains("kg") || buffer.contains("\r") || buffer.contains("\n")) {

            String clean = buffer.trim();

            if (clean.contains("NEG.") || clean.contains("NEG\\.")) {
                clean = "0";
            }

            publishWeight(clean);
            buffer = "";
        }
    }

    /**
     * Runs later on the Swing event thread. The regex removes whole tokens and also every single
     * V, N, E, T or O, e.g. "NETO 1.250 KG" becomes "1.250". A bare ".", "-" or "-." becomes "0",
     * and ".5" becomes "0.5" while "-.5" becomes "-0.5".
     */
    private void publishWeight(String livePeso) {
        SwingUtilities.invokeLater(() -> {
            String value = livePeso.toUpperCase();

            value = value.replaceAll("V|KG|NETO|NEG\\.|G\\.|N|E|T|O", "").trim();

            if (value.isEmpty() || ".".equals(value) || "-".equals(value) || "-.".equals(value)) {
                value = "0";
            } else if (value.startsWith(".")) {
                value = "0" + value;
            } else if (value.startsWith("-.")) {
                value = "-0." + value.substring(2);
            }

            if (displayField != null) {
                displayField.setText(value);
            }

            if (listener != null) {
                listener.accept(value);
            }
        });
    }

    /**
     * Later calls reconnect only when a non-blank name differs, ignoring case, from the current
     * one. Otherwise the baud rate argument has no effect. The display field is replaced on every
     * later call, even by null.
     */
    public static synchronized SerialScale getInstance(String portName, int baudRate, JTextField displayField) {

        if (instance == null) {

            // The requested baudRate is used here and below.
            instance = new SerialScale(portName, baudRate, displayField);

        } else {

            if (portName != null
                    && !portName.trim().isEmpty()
                    && !portName.equalsIgnoreCase(instance.currentPortName())) {
                instance.reconnect(portName, baudRate);
            }

            instance.displayField = displayField;
        }

        return instance;
    }

    /**
     * Returns false when no port was chosen and true when the port is already open. Otherwise it
     * attaches the listener again and returns the result of openPort.
     */
    public final synchronized boolean open() {

        if (port == null) {
            return false;
        }

        if (port.isOpen()) {
            return true;
        }

        attachListener();
        return port.openPort();
    }

    public final synchronized boolean isConnected() {
        return port != null && port.isOpen();
    }

    public final synchronized void close() {
        if (port != null) {
            try {
                port.removeDataListener();

                if (port.isOpen()) {
                    port.closePort();
                }
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Encodes with the platform default charset. Nothing is written while the port is closed.
     */
    public final synchronized void write(String data) {
        if (port != null && port.isOpen()) {
            byte[] bytes = data.getBytes();
            port.writeBytes(bytes, bytes.length);
        }
    }

    /**
     * Returns null when no ports exist and the only port when there is just one. Otherwise it
     * returns the first port whose description mentions USB or a common USB-serial chip, and
     * failing that the first port. It does not touch the shared instance.
     */
    public static String detectPort() {

        SerialPort[] ports = SerialPort.getCommPorts();

        if (ports == null || ports.length == 0) {
            return null;
        }

        if (ports.length == 1) {
            return ports[0].getSystemPortName();
        }

        for (SerialPort serialPort : ports) {

            String descriptor
                    = (serialPort.getDescriptivePortName()
                    + " "
                    + serialPort.getPortDescription()).toLowerCase();

            if (descriptor.contains("usb")
                    || descriptor.contains("ch340")
                    || descriptor.contains("pl2303")
                    || descriptor.contains("ftdi")
                    || descriptor.contains("cp210")
                    || descriptor.contains("serial")) {

                return serialPort.getSystemPortName();
            }
        }

        return ports[0].getSystemPortName();
    }
}
