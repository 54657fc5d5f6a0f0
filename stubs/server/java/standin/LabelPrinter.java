// Stand-in for the shop's Bluetooth label printer (a device): the other end of the serial-port
// socket that util.PrinterHelper opens, over Robolectric's Bluetooth shadows (the phone's radio).
// It answers "MODEL" with its model, and "PRINT <n>" followed by an n-byte PNG label with "OK",
// keeping each label it printed so that a run can see them.
package standin;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class LabelPrinter {
    private static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private final String model;
    private final List<byte[]> labels = new CopyOnWriteArrayList<>();
    private volatile boolean off;

    public LabelPrinter(String model) {
        this.model = model;
    }

    /** Switches the printer on at this device: it serves the socket the phone opens to it. */
    public LabelPrinter switchOn(BluetoothDevice device) throws IOException {
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(SERIAL_PORT);
        ShadowBluetoothSocket radio = Shadow.extract(socket);
        Thread thread = new Thread(() -> serve(radio.getOutputStreamSink(), radio.getInputStreamFeeder()), "label printer");
        thread.setDaemon(true);
        thread.start();
        return this;
    }

    public void switchOff() {
        off = true;
    }

    /** The labels printed, each a PNG picture. */
    public List<byte[]> labels() {
        return labels;
    }

    private void serve(InputStream commands, OutputStream answers) {
        String answer = null;
        while (!off) {
            try {
                if (answer == null) {
                    String command = readLine(commands);
                    if (command.equals("MODEL")) {
                        answer = model;
                    } else if (command.startsWith("PRINT ")) {
                        labels.add(commands.readNBytes(Integer.parseInt(command.substring("PRINT ".length()))));
                        answer = "OK";
                    }
                } else {
                    answers.write((answer + "\n").getBytes(StandardCharsets.US_ASCII));
                    answers.flush();
                    answer = null;
                }
            } catch (IOException e) {
                // a pipe refuses while the phone's thread that last used its other end is gone,
                // until one that lives reads or writes it: wait and try again
                try {
                    Thread.sleep(20);
                } catch (InterruptedException stop) {
                    return;
                }
            }
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int c = in.read(); c != '\n'; c = in.read()) {
            if (c < 0) {
                throw new IOException("closed");
            }
            line.write(c);
        }
        return line.toString(StandardCharsets.US_ASCII);
    }
}
