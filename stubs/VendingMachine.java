// Stand-in for the vending machine, a device, at the other end of the Bluetooth link (see the class comment).
package stubs;

import com.eltato.mavilira.XOREncryption;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Stand-in for the vending machine (a device) at the other end of the app's Bluetooth link. It
 * plays the machine's side of shared/PROTOCOL.md over two streams: what the app writes and what
 * the app reads. Its frames are written by one thread that lives as long as the session.
 */
public class VendingMachine {
    private static final String[] KEYS = {"Qm7#pL2x", "v9Rt!kE4", "Zb3@wN8s", "Hc5$yU1q", "Tj6%eG0m", "Xf2&oD9r"};
    private static final String STOP = "";

    private final InputStream fromApp;
    private final OutputStream toApp;
    private final String level;
    private final LinkedBlockingQueue<String> outgoing = new LinkedBlockingQueue<>();
    private final Random random = new Random();
    /** Every text that the app sent, decoded, in order. */
    public final List<String> received = new CopyOnWriteArrayList<>();
    /** The numbers of the items that the machine gave out. */
    public final List<String> given = new CopyOnWriteArrayList<>();
    /** Another user holds the machine. */
    public volatile boolean busy;
    /** The machine cannot give the next item out. */
    public volatile boolean jammed;
    private volatile boolean accepted, session;
    private volatile String balance, pendingNo, pendingPrice;

    public VendingMachine(InputStream fromApp, OutputStream toApp, String level) {
        this.fromApp = fromApp;
        this.toApp = toApp;
        this.level = level;
    }

    /** The app has connected: the machine starts listening and asks who it is. */
    public void connect() {
        Thread writer = new Thread(() -> {
            try {
                for (String text = outgoing.take(); text != STOP; text = outgoing.take()) {
                    int k = random.nextInt(KEYS.length);
                    toApp.write((k + "!" + XOREncryption.encrypt(text, KEYS[k]) + "\r").getBytes(StandardCharsets.ISO_8859_1));
                    toApp.flush();
                }
            } catch (InterruptedException | IOException e) {
                // the link is gone
            }
        }, "machine-writer");
        Thread reader = new Thread(() -> {
            byte[] buffer = new byte[256];
            try {
                for (int n = fromApp.read(buffer); n > 0; n = fromApp.read(buffer)) {
                    String frame = new String(buffer, 0, n, StandardCharsets.ISO_8859_1);
                    String hex = frame.substring(2);
                    int[] bytes = new int[hex.length() / 2];
                    for (int i = 0; i < bytes.length; i++) {
                        bytes[i] = Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
                    }
                    handle(XOREncryption.decrypt(bytes, KEYS[frame.charAt(0) - '0'], bytes.length));
                }
            } catch (IOException e) {
                // the link is gone
            }
        }, "machine-reader");
        writer.setDaemon(true);
        reader.setDaemon(true);
        writer.start();
        reader.start();
        outgoing.add("KIMSIN SEN?");
    }

    private void handle(String text) {
        received.add(text);
        if (text.equals("BEN MAVI")) {
            accepted = !busy;
            outgoing.add(busy ? "SIRANI BEKLE" : ">;DEVAM MAVI;L:" + level);
        } else if (!accepted) {
            return;
        } else if (text.equals("BASLA")) {
            session = true;
            outgoing.add("?;STATE=BASLADI");
        } else if (text.equals("BITIR")) {
            session = false;
            outgoing.add("?;STATE=BITTI");
        } else if (text.equals("ONAY") && pendingNo != null) {
            if (jammed) {
                outgoing.add("#;CMD=IADE;NUM=" + pendingNo + ";PRC=" + pendingPrice);
            } else {
                given.add(pendingNo);
            }
            pendingNo = null;
        } else if (text.equals("RED")) {
            pendingNo = null;
        } else if (text.matches("-?[0-9]+(\\.[0-9]+)?")) {
            balance = text;
        }
    }

    /** A buyer picks an item on the machine; only a running session sells. */
    public boolean pick(String itemNo, String price) {
        if (!session) {
            return false;
        }
        pendingNo = itemNo;
        pendingPrice = price;
        outgoing.add("#;CMD=SATIS;NUM=" + itemNo + ";PRC=" + price);
        return true;
    }

    /** The balance that the app last sent. */
    public String balance() {
        return balance;
    }

    /** Ends the session's writing thread. */
    public void close() {
        outgoing.add(STOP);
    }
}
