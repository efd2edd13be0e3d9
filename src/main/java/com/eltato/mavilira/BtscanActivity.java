/*
 * Scans for nearby Bluetooth devices, lists only those whose label starts with MVLR, and opens
 * VendingActivity for the device the user picks. Discovery starts from onCreate, onResume and any
 * options-menu tap. Two broadcast receivers follow it: one shows a bottom progress dialog while
 * discovery runs, the other records each newly found device in remoteDevices and adds matching
 * rows to btDeviceNames, the list behind the CustomList adapter. A swipe on a row or the
 * long-press menu item maps the row name back to a BluetoothDevice, stores its name in
 * GlobalClass, passes its address as the "address" extra and finishes this screen. Both receivers
 * are registered in onCreate and unregistered in onDestroy.
 */
package com.eltato.mavilira;

import android.Manifest;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.appcompat.app.AppCompatActivity;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;

public class BtscanActivity extends AppCompatActivity {
    private BluetoothAdapter btAdapter;
    private ProgressDialog dialog;
    private ProgressDialog connectDialog;
    private ListView btDevicesListView;
    /**
     * Both action strings are kept in fields so that discoveryMonitor compares against the same
     * values that onCreate uses to build its intent filters.
     */
    private String dStarted = BluetoothAdapter.ACTION_DISCOVERY_STARTED;
    private String dFinished = BluetoothAdapter.ACTION_DISCOVERY_FINISHED;
    /**
     * Rows shown in the list. Each CustomList built here wraps this same list object, so adding to
     * it or clearing it changes what the adapter shows.
     */
    private ArrayList<BtList> btDeviceNames = new ArrayList<>();
    /**
     * Every device seen in the current run, named or not and matching the prefix or not; used to
     * skip repeated ACTION_FOUND broadcasts and to map a chosen row back to its device.
     */
    private ArrayList<BluetoothDevice> remoteDevices = new ArrayList<BluetoothDevice>();
    /**
     * Device picked by the last name lookup in onDismiss or onContextItemSelected; it keeps its
     * value from one lookup to the next.
     */
    private BluetoothDevice device;
    private CustomList aa;
    /**
     * Set by onCreateContextMenu and read by onContextItemSelected, so the menu must be built
     * before its item can be handled.
     */
    private AdapterView.AdapterContextMenuInfo acmi = null;
    /**
     * Request code passed along with the coarse location permission request.
     */
    private static final int MY_PERMISSIONS_REQUEST_COARSE_LOCATION = 124;



    /**
     * Handles ACTION_FOUND. Each device is recorded once, its label falls back from name to
     * hardware address, and only labels starting with MVLR become rows.
     */
    private BroadcastReceiver discoveryResult = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String remoteDeviceName;

            final String action = intent.getAction();
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                BluetoothDevice remoteDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                // BluetoothDevice equality compares hardware addresses, so a device reported more
                // than once in one run is added only once.
                if (remoteDevices.contains(remoteDevice) == false) {
                    remoteDevices.add(remoteDevice);

                    try {
                        // If getName throws a NullPointerException, the label is treated as
                        // missing and the address is used instead.
                        remoteDeviceName = remoteDevice.getName();
                    } catch (NullPointerException ne) {
                        remoteDeviceName = null;
                        System.out.print("NullPointerException Caught");
                    }
                    // A hardware address is hex pairs separated by colons, so an unnamed device
                    // labelled by its address never starts with MVLR: it stays in remoteDevices
                    // but gets no row.
                    if (remoteDeviceName == null || remoteDeviceName.isEmpty()) {
                        remoteDeviceName = remoteDevice.getAddress();
                    }

                    if (remoteDeviceName != null && !remoteDeviceName.isEmpty()) {

                        // Only vending devices are listed
                        if (remoteDeviceName.startsWith("MVLR")){

                            // Every listed row uses the same drawable. The label is kept as the
                            // row name because the later name-to-device lookup matches on it.
                            BtList b = new BtList(remoteDeviceName, R.drawable.saecorubino200);
                            btDeviceNames.add(b);
                            // invalidateViews redraws the rows already on screen. The setAdapter
                            // call below points the list at the current aa, which onCreate or
                            // onResume may have replaced with a new adapter over the same
                            // btDeviceNames list.
                            btDevicesListView.invalidateViews();

                        }

                        if (btDevicesListView != null) {
                            btDevicesListView.setAdapter(aa);
                        }

                    }
                }
            }
        }

    };

    /**
     * Shows an indeterminate, cancelable progress dialog at the bottom of the screen when
     * discovery starts, and closes it when discovery finishes.
     */
    private BroadcastReceiver discoveryMonitor = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {


            if (dStarted.equals(intent.getAction())) {

                // Replaces the dialog created in onCreate, so dialog always refers to the most
                // recently shown one.
                dialog = ProgressDialog.show(BtscanActivity.this, "", "Bluetooth cihazlar listeleniyor. Listede aradığınız cihazı gördüğünüzde ekrana dokunarak aramayı kesebilirsiniz.", true, true);
                dialog.getWindow().setGravity(Gravity.BOTTOM);

            } else if (dFinished.equals(intent.getAction())) {
                // dialog is never null here, because onCreate assigns it before the receivers are
                // registered.
                dialog.cancel();
                dialog.dismiss();
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_btscan);

        // The adapter and list view are wired up before discovery starts, so found devices have a
        // list to land in.
        aa = new CustomList(this, R.layout.list_single, btDeviceNames);
        btDevicesListView = findViewById(R.id.btDevicesListView);
        btDevicesListView.setAdapter(aa);
        // Enables the long-press menu handled by onCreateContextMenu and onContextItemSelected.
        registerForContextMenu(btDevicesListView);
        // Created here so both dialog fields are non-null before a receiver, the swipe callback or
        // onDestroy uses them.
        dialog = new ProgressDialog(BtscanActivity.this);
        connectDialog = new ProgressDialog(BtscanActivity.this);

        // checkBTState sets btAdapter, which every discovery call below depends on; it stays null
        // on hardware without Bluetooth.
        checkBTState();

        // When the checked permission is missing and no rationale is pending, coarse location is
        // requested with code 124. The request is asynchronous, so the discovery step below runs
        // without waiting for the user's answer.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {

            if (!ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.ACCESS_COARSE_LOCATION)) {

                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                        MY_PERMISSIONS_REQUEST_COARSE_LOCATION);
            }

        }

        // An idle adapter starts a fresh run with empty lists. A running discovery is cancelled
        // and both lists cleared, and onResume or the options menu starts the next run.
        if (btAdapter != null && btAdapter.isDiscovering() == false) {
            remoteDevices.clear();
            btDeviceNames.clear();

            btAdapter.startDiscovery();
        } else if (btAdapter != null) {
            btAdapter.cancelDiscovery();
            remoteDevices.clear();
            btDeviceNames.clear();
        }

        aa = new CustomList(this, R.layout.list_single, btDeviceNames);

        // The same receiver is registered under two filters, one per action; the single
        // unregisterReceiver call in onDestroy removes both registrations.
        registerReceiver(discoveryMonitor, new IntentFilter(dStarted));
        registerReceiver(discoveryMonitor, new IntentFilter(dFinished));
        registerReceiver(discoveryResult, new IntentFilter(BluetoothDevice.ACTION_FOUND));

        // Swiping a row away counts as choosing it: canDismiss allows every row, and onDismiss
        // resolves the row to a device and moves on to VendingActivity.
        SwipeDismissListViewTouchListener touchListener =
                new SwipeDismissListViewTouchListener(
                        btDevicesListView,
                        new SwipeDismissListViewTouchListener.DismissCallbacks() {
                            @Override
                            public boolean canDismiss(int position) {
                                return true;
                            }

                            @Override
                            public void onDismiss(ListView listView, int[] reverseSortedPositions) {

                                for (int position : reverseSortedPositions) {

                                    String deviceName;
                                    BtList b = btDeviceNames.get(position);

                                    if (btAdapter != null) {
                                        // Discovery is stopped before the hand-off, so no more
                                        // ACTION_FOUND broadcasts change the lists while the row
                                        // is removed.
                                        btAdapter.cancelDiscovery();
                                    }

                                    deviceName = b.getName();

                                    // The row label is matched against device names; if two
                                    // devices share a name, the first one found in remoteDevices
                                    // is used.
                                    for (BluetoothDevice myDevice : remoteDevices) {
                                        if (deviceName.equals(myDevice.getName())) {
                                            device = myDevice;
                                            break;
                                        }
                                    }

                                    // On a match the row is removed, a non-cancelable dialog is
                                    // shown, the name goes to GlobalClass and VendingActivity
                                    // receives the address. finish then leads to onDestroy, which
                                    // closes that dialog.
                                    if (device != null) {

                                        btDeviceNames.remove(position);
                                        aa.notifyDataSetChanged();

                                        connectDialog.getWindow().setGravity(Gravity.CENTER);
                                        // ProgressDialog.show creates and shows a new dialog with
                                        // cancelable set to false, replacing the instance created
                                        // in onCreate.
                                        connectDialog = ProgressDialog.show(BtscanActivity.this, "", device.getName() + " cihazına bağlanılıyor. Lütfen bekleyin.", true, false);
                                        connectDialog.show();
                                        ((GlobalClass) BtscanActivity.this.getApplicationContext()).setBtName(device.getName());

                                        Intent i = new Intent(BtscanActivity.this, VendingActivity.class);
                                        i.putExtra("address", device.getAddress());
                                        startActivity(i);
                                        finish();
                                    }

                                }


                            }
                        });
        btDevicesListView.setOnTouchListener(touchListener);

    }

    /**
     * Runs after onCreate and each time the screen returns. An idle adapter starts a fresh run
     * with cleared lists; a running one is only cancelled and the lists are kept.
     */
    @Override
    public void onResume(){
        super.onResume();
        if (btAdapter != null && btAdapter.isDiscovering() == false) {
            remoteDevices.clear();
            btDeviceNames.clear();

            btAdapter.startDiscovery();
        } else if (btAdapter != null) {
            btAdapter.cancelDiscovery();
        }
        aa = new CustomList(this, R.layout.list_single, btDeviceNames);
    }

    /**
     * Discovery stops whenever the screen leaves the foreground; onResume starts it again.
     */
    @Override
    public void onPause() {
        super.onPause();

        if (btAdapter != null) {
            btAdapter.cancelDiscovery();
        }
    }

    /**
     * Both receivers were registered against this activity in onCreate, so they are unregistered
     * here before the activity is destroyed.
     */
    @Override
    protected void onDestroy() {
        if (btAdapter != null) {
            btAdapter.cancelDiscovery();
        }

        unregisterReceiver(discoveryMonitor);
        unregisterReceiver(discoveryResult);

        remoteDevices.clear();
        btDeviceNames.clear();
        aa.clear();

        // Discovery-finished may no longer reach discoveryMonitor, so its dialog is closed here.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }

        // The swipe path shows connectDialog just before calling finish, so it can still be
        // showing when this runs.
        if (connectDialog != null) {
            if (connectDialog.isShowing()) {
                connectDialog.cancel();
                connectDialog.dismiss();
            }
        }

        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.btscan, menu);
        return true;
    }

    /**
     * Every menu item toggles discovery: an idle adapter starts a fresh run after both lists and
     * the adapter are cleared, and a running one is cancelled. Only then is bt_settings reported
     * as handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (btAdapter != null && btAdapter.isDiscovering() == false) {
            remoteDevices.clear();
            btDeviceNames.clear();
            aa.clear();
            btAdapter.startDiscovery();
        } else if (btAdapter != null) {
            btAdapter.cancelDiscovery();
        }

        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.bt_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * A long press on a row keeps that row's position for onContextItemSelected.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        acmi = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // The single entry is the only item in the menu; onContextItemSelected does not check
        // which item was chosen.
        menu.add("Bağlan");
    }

    /**
     * Uses the same name-to-device lookup as the swipe path, but does not remove the row or show a
     * connecting dialog; it always returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        String deviceName;
        // acmi.position indexes btDeviceNames, the adapter's backing list, so the pressed row and
        // this entry match.
        BtList b = btDeviceNames.get(acmi.position);

        if (btAdapter != null) {
            btAdapter.cancelDiscovery();
        }

        deviceName = b.getName();

        for (BluetoothDevice myDevice : remoteDevices) {
            if (deviceName.equals(myDevice.getName())) {
                device = myDevice;
                break;
            }
        }

        if (device != null) {

            ((GlobalClass) this.getApplicationContext()).setBtName(device.getName());
            Intent i = new Intent(this, VendingActivity.class);
            i.putExtra("address", device.getAddress());
            startActivity(i);
            finish();
        }
        return true;
    }

    /**
     * Leaves btAdapter null and shows a toast when the device has no Bluetooth. Otherwise, if
     * Bluetooth is off, it asks the system to turn it on with request code 1; that prompt is
     * asynchronous, so onCreate goes on to discovery without waiting.
     */
    private void checkBTState() {
        // Check device has Bluetooth and that it is turned on
        btAdapter = BluetoothAdapter.getDefaultAdapter();
        if (btAdapter == null) {
            Toast.makeText(getBaseContext(), "Cihaz bluetooth'u desteklemiyor!", Toast.LENGTH_SHORT).show();
        } else {
            if (!btAdapter.isEnabled()) {
                //Prompt user to turn on Bluetooth
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableBtIntent, 1);
            }
        }
    }
}
