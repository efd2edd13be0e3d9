/*
 * Robolectric tests of VendingActivity talking over a shadow Bluetooth socket to a VendingMachine
 * object from the stubs package, and to the local WebServer. open fills the session, starts the
 * screen with a device address, and reaches into the private btSocket field to join the machine's
 * streams to that socket. The machine then plays the device side of the protocol, keeping what it
 * received, the balance it was sent and what it gave out. The app's reads and server calls finish
 * asynchronously, so tests wait by polling with waitFor or dialogSaying.
 */
package com.eltato.mavilira;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowToast;

import stubs.VendingMachine;
import stubs.WebServer;

@RunWith(RobolectricTestRunner.class)
public class VendingActivityTest {
    private WebServer server;
    private VendingActivity activity;
    private VendingMachine machine;
    /**
     * Feeds the app's socket input; send writes raw bytes into it to test how the app splits
     * lines.
     */
    private OutputStream toApp;

    @Before
    public void startServer() throws Exception {
        server = new WebServer(0, Paths.get("stubs", "webserver-data.txt"));
        System.setProperty("serverUrl", server.url());
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    @After
    public void stop() {
        if (machine != null) {
            machine.close();
        }
        server.stop();
    }

    /** Opens VendingActivity as BtscanActivity does, for user ayse, and lays a new machine on its socket. */
    private void open(String btName) throws Exception {
        if (machine != null) {
            machine.close();
        }
        GlobalClass session = (GlobalClass) RuntimeEnvironment.getApplication();
        session.setuserID("ayse");
        session.setimeiNum("356938035643809");
        session.setOtp("482913");
        session.setAmount("20.0");
        session.setBtName(btName);
        Intent intent = new Intent(session, VendingActivity.class).putExtra("address", "00:11:22:33:AA:01");
        ShadowBluetoothDevice.reset(); // a new socket for this connection
        activity = Robolectric.buildActivity(VendingActivity.class, intent).setup().get();
        // btSocket is private, so reflection reads it; renaming that field in VendingActivity
        // makes every test here fail with NoSuchFieldException.
        Field field = VendingActivity.class.getDeclaredField("btSocket");
        field.setAccessible(true);
        ShadowBluetoothSocket socket = shadowOf((BluetoothSocket) field.get(activity));
        toApp = socket.getInputStreamFeeder();
        // The machine reads the app's writes from the sink and answers through toApp, the same
        // stream send writes to.
        machine = new VendingMachine(socket.getOutputStreamSink(), toApp, "3");
    }

    /** Writes raw bytes to the app, as the machine's serial module may deliver them, and lets the app read them. */
    private void send(String raw) throws Exception {
        // ISO-8859-1 turns each character 0 to 255 into one byte, so the hex text and the carriage
        // returns reach the app byte for byte.
        toApp.write(raw.getBytes(StandardCharsets.ISO_8859_1));
        toApp.flush();
        // The sleep gives the app time to read the bytes before the looper runs whatever it
        // posted.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 500 checks 20 ms apart, about ten seconds, then an assert, so a condition never
        // met fails the test instead of hanging.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Waits for the dialog whose message holds part, and returns it. */
    private AlertDialog dialogSaying(String part) throws InterruptedException {
        // The latest alert is fetched again on each check because a newer dialog can replace it,
        // and only part of the message is matched.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).contains(part));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private Button button() {
        return activity.findViewById(R.id.buttonStart);
    }

    private String amount() {
        return ((TextView) activity.findViewById(R.id.amount)).getText().toString();
    }

    /** Connects to an accepting machine and starts the session. */
    private void startSession() throws Exception {
        open("MVLR-01");
        machine.connect();
        // The button is enabled and the balance sent only after the handshake, so both are awaited
        // before pressing.
        waitFor(() -> button().isEnabled() && machine.balance() != null);
        button().performClick();
        // isSessionBegined is read straight from the activity, so these tests depend on that
        // field's name and visibility.
        waitFor(() -> activity.isSessionBegined);
    }

    @Test
    public void handshakeSendsTheBalanceToAMachineOfTheUsersProvider() throws Exception {
        open("MVLR-01");
        // The button stays off until the machine has connected and answered.
        assertFalse(button().isEnabled());
        machine.connect();
        waitFor(() -> "20.0".equals(machine.balance()));
        // The machine's first received line is the app's greeting, sent before the session's
        // amount.
        assertEquals("BEN MAVI", machine.received.get(0));
        assertTrue(button().isEnabled());
    }

    @Test
    public void linesAreJoinedAcrossReadsAndSplitWithinOneAndALineWithoutAKeyIsIgnored() throws Exception {
        open("MVLR-01");
        // A line with no key arrives before the connection; the handshake must still complete.
        send("noise\r");
        machine.connect();
        waitFor(() -> "20.0".equals(machine.balance()));
        // A machine line as the app reads it: a prefix, '!', the payload coded by
        // XOREncryption.encrypt, and a carriage return.
        String started = "2!" + XOREncryption.encrypt("?;STATE=BASLADI", "Zb3@wN8s") + "\r";
        // Nine characters end mid-payload, so the app must keep the partial line and join it with
        // the next read, which also brings a second whole line.
        send(started.substring(0, 9));
        send(started.substring(9) + "5!" + XOREncryption.encrypt("SIRANI BEKLE", "Xf2&oD9r") + "\r");
        dialogSaying("\u015fu an kullan\u0131mda");
        assertTrue(activity.isSessionBegined);
        // The balance was sent exactly once, so the joined lines did not restart the handshake.
        assertEquals(1, machine.received.stream().filter("20.0"::equals).count());
    }

    @Test
    public void withoutADeviceAddressTheScreenCloses() {
        activity = Robolectric.buildActivity(VendingActivity.class).setup().get();
        // With no address extra, one idle second is enough for the screen to show its
        // connection-error toast and finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("Bluetooth ba\u011flant\u0131 hatas\u0131!", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void otherProviderBusyMachineAndSilenceEndTheSession() throws Exception {
        // A device name outside the user's provider is refused by dialog and no balance is sent.
        open("MVLR-77");
        machine.connect();
        dialogSaying("ba\u015fka bir servis sa\u011flay\u0131c\u0131ya ait");
        assertEquals(null, machine.balance());

        open("MVLR-01");
        // busy makes the machine answer as in use; confirming that dialog closes the screen.
        machine.busy = true;
        machine.connect();
        dialogSaying("\u015fu an kullan\u0131mda").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());

        open("MVLR-01");
        // The machine never connects here, so six idle seconds outlast the app's wait for an
        // answer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals("Bluetooth Cihazdan cevap al\u0131namad\u0131! Tekrar deneyin.", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void startAndStopRunTheSessionOnTheMachine() throws Exception {
        open("MVLR-01");
        machine.connect();
        waitFor(() -> button().isEnabled() && machine.balance() != null);
        // The label changes once the session has begun, by which time the machine has received
        // BASLA.
        assertEquals("BA\u015eLAT", button().getText().toString());
        button().performClick();
        waitFor(() -> activity.isSessionBegined);
        assertTrue(machine.received.contains("BASLA"));
        assertEquals("DURDUR", button().getText().toString());

        button().performClick();
        // Stopping asks for confirmation; only after the positive button does the machine receive
        // BITIR and the screen finish.
        dialogSaying("\u00e7\u0131k\u0131\u015f yapacak m\u0131s\u0131n\u0131z").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> machine.received.contains("BITIR"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void anItemIsPaidOnTheServerAndGivenOutOrRefunded() throws Exception {
        startSession();
        // Item 3 at 2.5 is paid on the server: 20.0 - 2.5 = 17.5, which the screen shows too.
        assertTrue(machine.pick("3", "2.5"));
        waitFor(() -> machine.given.contains("3"));
        assertEquals(new BigDecimal("17.5"), server.user("ayse").balance);
        assertEquals("17.5", amount());

        // With 1.0 left, a 2.5 item can't be paid: the machine receives RED, gives nothing, and
        // the server balance stays.
        server.user("ayse").balance = new BigDecimal("1.0");
        startSession();
        machine.pick("4", "2.5");
        waitFor(() -> machine.received.contains("RED"));
        assertTrue(machine.given.isEmpty());
        assertEquals(new BigDecimal("1.0"), server.user("ayse").balance);

        server.user("ayse").balance = new BigDecimal("20.0");
        startSession();
        machine.jammed = true;
        machine.pick("5", "3.0");
        waitFor(() -> machine.received.contains("ONAY") && "20.0".equals(amount()));
        // A jammed machine gives nothing, receives ONAY, and the payment comes back; compareTo is
        // used because BigDecimal.equals also compares scale, so a balance of 20.00 still passes.
        assertEquals(0, new BigDecimal("20.0").compareTo(server.user("ayse").balance));
        assertTrue(machine.given.isEmpty());
    }
}
