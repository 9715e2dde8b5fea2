/*
 * Finds a paired Bluetooth printer and sends receipt text to it over an RFCOMM socket. The printer
 * is looked up again on every call rather than cached, so pairing changes or switching Bluetooth
 * on or off take effect at once. print stores the last failure in error, and status reports it
 * until a later print succeeds.
 */
package digital.cama.kiosk;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/** Imprimanta de bonuri ESC/POS, împerecheată prin Bluetooth. */
final class ReceiptPrinter {
    private static final UUID SERIAL = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /**
     * Framing bytes: INIT is written before every receipt and FEED_CUT after it, and FEED_CUT
     * begins with four newlines.
     */
    private static final byte[] INIT = {0x1B, 0x40};
    private static final byte[] FEED_CUT = {'\n', '\n', '\n', '\n', 0x1D, 0x56, 0x00};
    private static ReceiptPrinter instance;

    private final Context ctx;
    private final BluetoothAdapter bt;
    private String error;

    private ReceiptPrinter(Context ctx) {
        this.ctx = ctx;
        BluetoothManager m = ctx.getSystemService(BluetoothManager.class);
        // Null when no Bluetooth manager is available; every lookup then reports no printer.
        bt = m == null ? null : m.getAdapter();
    }

    static synchronized ReceiptPrinter get(Context c) {
        Context app = c.getApplicationContext();
        if (instance == null || instance.ctx != app) instance = new ReceiptPrinter(app);
        return instance;
    }

    /** Primul dispozitiv împerecheat de clasă IMAGING. */
    private BluetoothDevice printer() {
        if (bt == null || !bt.isEnabled()) return null;
        try {
            // When several IMAGING devices are paired, the order of the bonded set decides which
            // one is used.
            for (BluetoothDevice d : bt.getBondedDevices()) {
                BluetoothClass c = d.getBluetoothClass();
                if (c != null && c.getMajorDeviceClass() == BluetoothClass.Device.Major.IMAGING)
                    return d;
            }
        } catch (SecurityException ignored) {}
        return null;
    }

    boolean available() { return printer() != null; }

    String status() {
        // Checked in this order, so Bluetooth being off or no printer being paired hides any
        // stored error.
        if (bt == null || !bt.isEnabled()) return "Bluetooth oprit";
        BluetoothDevice d = printer();
        if (d == null) return "Nicio imprimantă împerecheată";
        return error != null ? error : "Imprimantă: " + d.getName();
    }

    /**
     * Synchronized so print jobs go out one connection at a time.
     */
    synchronized boolean print(String text) {
        BluetoothDevice d = printer();
        if (d == null) return false;
        // try-with-resources closes the socket after writing and also on failure.
        try (BluetoothSocket s = d.createRfcommSocketToServiceRecord(SERIAL)) {
            s.connect();
            OutputStream os = s.getOutputStream();
            os.write(INIT);
            // Encoded as UTF-8, so a letter such as ă becomes two bytes.
            os.write(text.getBytes(StandardCharsets.UTF_8));
            os.write(FEED_CUT);
            os.flush();
            error = null;
            return true;
        } catch (Exception e) {
            // Kept until a successful print clears it; status shows it meanwhile.
            error = "Eroare la tipărire: " + e.getMessage();
            return false;
        }
    }
}
