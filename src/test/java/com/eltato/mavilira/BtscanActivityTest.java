/*
 * Robolectric tests of BtscanActivity, which lists the machines a Bluetooth scan finds and hands a
 * chosen one to VendingActivity. Each test opens the screen through MainActivity's scan button,
 * feeds it the broadcasts the Bluetooth stack would send, and drives the list by swipes, the
 * long-press menu and the options menu. A pick is judged by the session's device name, the Intent
 * sent to VendingActivity with its address extra, and the screen finishing.
 */
package com.eltato.mavilira;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BtscanActivityTest {
    private BtscanActivity activity;
    private ListView list;

    /** Opens the scan screen as MainActivity does. */
    @Before
    public void open() {
        // Enabled before setup so the activity's creation sees Bluetooth on; the no-Bluetooth test
        // builds its own activity instead.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.buttonScan).performClick();
        // The Intent is taken from what the button fired, so any extras MainActivity adds reach
        // the screen too.
        Intent scan = shadowOf(main).getNextStartedActivity();
        activity = Robolectric.buildActivity(BtscanActivity.class, scan).setup().get();
        list = activity.findViewById(R.id.btDevicesListView);
        // Clears whatever the screen started while being set up, so assertPicked and the null
        // check in the swipe test see only Intents caused by the test's own action.
        shadowOf(activity).clearNextStartedActivities();
    }

    private static BluetoothDevice device(String address, String name) {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(name);
        return device;
    }

    private void broadcast(Intent intent) {
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        // sendBroadcast only queues delivery; idling the main looper runs the receivers before the
        // test asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** What the Bluetooth stack broadcasts for a scan that finds these devices. */
    private void scan(BluetoothDevice... devices) {
        // DISCOVERY_STARTED comes first, as from the stack; the scan test expects a progress
        // dialog to be showing after it.
        broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
        for (BluetoothDevice d : devices) {
            broadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, d));
        }
    }

    private void swipe(int row, float fraction) {
        View view = list.getChildAt(row);
        // The drag starts 10 px from the left at the row's vertical middle and moves only
        // sideways, so vertical travel stays zero and the listener turns it into a swipe once past
        // the slop.
        float y = view.getTop() + view.getHeight() / 2f, x = 10;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int step = 1; step <= 4; step++) {
            // Four equal steps reach the given fraction of the width: on a 480 px list, 0.8 ends
            // at 10 + 384 = 394 px, a travel of 384 past the half-width of 240, while 0.3 travels
            // only 144 px.
            x = 10 + list.getWidth() * fraction * step / 4;
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * step, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        // The up is sent at the last move's x, so the listener measures the same final distance.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void assertPicked(String name, String address) {
        assertEquals(name, ((GlobalClass) activity.getApplicationContext()).getBtName());
        Intent vending = shadowOf(activity).getNextStartedActivity();
        assertEquals(VendingActivity.class.getName(), vending.getComponent().getClassName());
        assertEquals(address, vending.getStringExtra("address"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void scanListsEachVendingMachineOnce() {
        // The fourth device repeats the first one's address and the third has a name unlike the
        // machines', so exactly two rows are expected.
        scan(device("00:11:22:33:AA:01", "MVLR-01"), device("00:11:22:33:AA:02", "MVLR-02"),
                device("00:11:22:33:BB:01", "Telefon"), device("00:11:22:33:AA:01", "MVLR-01"));
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        assertEquals(2, list.getAdapter().getCount());
        for (int row = 0; row < 2; row++) {
            assertEquals("MVLR-0" + (row + 1), ((TextView) list.getChildAt(row).findViewById(R.id.textViewName)).getText());
            assertNotNull(((ImageView) list.getChildAt(row).findViewById(R.id.imageView)).getDrawable());
        }
        // Only the finishing broadcast closes the progress dialog.
        broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        assertFalse(progress.isShowing());
    }

    @Test
    public void swipingARowPicksItAndAShortDragDoesNot() {
        scan(device("00:11:22:33:AA:01", "MVLR-01"), device("00:11:22:33:AA:02", "MVLR-02"));
        swipe(1, 0.3f);
        // A 0.3 drag stays under half the width: no screen starts and both rows remain.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(2, list.getAdapter().getCount());

        swipe(1, 0.8f);
        assertPicked("MVLR-02", "00:11:22:33:AA:02");
        // A swipe both picks its row and removes it, unlike the long-press menu below.
        assertEquals(1, list.getAdapter().getCount());
    }

    @Test
    public void longPressMenuPicksTheRowAndKeepsIt() {
        scan(device("00:11:22:33:AA:01", "MVLR-01"), device("00:11:22:33:AA:02", "MVLR-02"));
        list.getChildAt(0).performLongClick();
        // Item 0 of the long-press menu is the pick; the looper is idled so the click's handler
        // runs before assertPicked.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertPicked("MVLR-01", "00:11:22:33:AA:01");
        assertEquals(2, list.getAdapter().getCount());
    }

    @Test
    public void withoutBluetoothTheScreenSaysSoAndListsNothing() {
        // Set before a fresh activity is built, because the support check happens at creation; the
        // menu item must then list nothing.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        activity = Robolectric.buildActivity(BtscanActivity.class).setup().get();
        assertEquals("Cihaz bluetooth'u desteklemiyor!", ShadowToast.getTextOfLatestToast());
        shadowOf(activity).clickMenuItem(R.id.bt_settings);
        assertEquals(0, ((ListView) activity.findViewById(R.id.btDevicesListView)).getAdapter().getCount());
    }

    @Test
    public void menuItemStartsAnIdleScanAndCancelsARunningOne() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // cancelDiscovery makes the first click meet an idle adapter, so the menu item is seen to
        // toggle: idle starts a scan, running cancels it.
        adapter.cancelDiscovery();
        shadowOf(activity).clickMenuItem(R.id.bt_settings);
        assertTrue(adapter.isDiscovering());
        shadowOf(activity).clickMenuItem(R.id.bt_settings);
        assertFalse(adapter.isDiscovering());
    }
}
