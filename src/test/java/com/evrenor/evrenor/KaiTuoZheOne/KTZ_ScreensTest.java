/*
 * Tests the car app's scan screen and its two Bluetooth LE control screens under Robolectric.
 * MainActivity.startApp launches the scan screen for an app id, a simulated ACTION_FOUND broadcast
 * fills its list, and tapping a row yields the control screen's intent. connectedControl binds the
 * real KTZ_BluetoothLeService and wraps the shadow GATT callback: every write is recorded in sent,
 * and the other events still reach the service. It then offers service ffe0 with characteristic
 * ffe1. Tests compare the recorded frames with expected bytes and push notifications in through
 * receive.
 */
package com.evrenor.evrenor.KaiTuoZheOne;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Looper;
import android.os.Process;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.evrenor.evrenor.AppServerRule;
import com.evrenor.evrenor.Await;
import com.evrenor.evrenor.MainActivity;
import com.evrenor.evrenor.R;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class KTZ_ScreensTest {

    @Rule
    public final AppServerRule server = new AppServerRule();

    /**
     * Every tapped car uses this address, so the GATT looked up in connectedControl belongs to it.
     */
    private static final String ADDR = "20:91:48:00:00:01";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * ffe1 allows write without response and notify; the screen is expected to turn notifications
     * on by writing its 2902 descriptor.
     */
    private final BluetoothGattCharacteristic ffe1 = new BluetoothGattCharacteristic(uuid("ffe1"),
            BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE | BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
    private final BluetoothGattDescriptor ccc = new BluetoothGattDescriptor(uuid("2902"), 0);
    private ActivityController<? extends Activity> control;
    private BluetoothGatt gatt;
    /**
     * A CopyOnWriteArrayList, since writes may be recorded on the app's threads while Await reads
     * the list on the test thread.
     */
    private final List<byte[]> sent = new CopyOnWriteArrayList<>();

    @After
    public void closeControlScreen() {
        if (control != null) control.pause().stop().destroy();
    }

    private static UUID uuid(String shortId) {
        // Expands a 16-bit id into the Bluetooth base UUID; for example "ffe1" gives
        // 0000ffe1-0000-1000-8000-00805f9b34fb.
        return UUID.fromString("0000" + shortId + "-0000-1000-8000-00805f9b34fb");
    }

    private Intent startApp(String id) {
        // Grants the Bluetooth and location permissions, reports LE support and turns the adapter
        // on, so the scan screen passes the start-up checks that scanScreenErrorPaths breaks one
        // by one.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.startApp(id);
        // The intent MainActivity started for this app id, which scanFor uses to build the scan
        // screen.
        return shadowOf(main).getNextStartedActivity();
    }

    private static void found(String address, String name) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        // Sends ACTION_FOUND as the system does during discovery; a null name is passed through as
        // well.
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private KTZ_MainActivity scanFor(String appId, String deviceName) {
        KTZ_MainActivity scan = Robolectric.buildActivity(KTZ_MainActivity.class, startApp(appId)).setup().get();
        scan.findViewById(R.id.button_scan).performClick();
        found(ADDR, deviceName);
        // Runs the queued receiver work, so the list reflects the found device before the caller
        // looks.
        ShadowLooper.idleMainLooper();
        return scan;
    }

    private static Intent tapRow(KTZ_MainActivity scan, int position) {
        ListView list = scan.findViewById(R.id.listView_scan);
        // Clicks the row with a view built from the adapter; the position doubles as the item id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        return shadowOf(scan).getNextStartedActivity();
    }

    /** Scans, taps the car, opens the control screen it asks for and waits until it is connected. */
    private Activity connectedControl(String appId, String deviceName) throws Exception {
        Intent intent = tapRow(scanFor(appId, deviceName), 0);
        // The service is created for real, and bindService returns its own onBind binder, so the
        // control screen talks to it in-process.
        KTZ_BluetoothLeService service = Robolectric.setupService(KTZ_BluetoothLeService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, KTZ_BluetoothLeService.class), service.onBind(intent));
        control = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
        Activity screen = control.get();
        ShadowLooper.idleMainLooper();
        TextView state = screen.findViewById(R.id.textView_ConnectionState);
        // Right after setup the screen shows the connecting text in blue; green connected is
        // awaited only after the service is offered below.
        assertEquals(screen.getString(R.string.connecting), state.getText().toString());
        assertEquals(Color.BLUE, state.getCurrentTextColor());

        // The service's connection made the only GATT for ADDR. Its callback is swapped for one
        // that forwards state, discovery and change events, and records writes instead of
        // forwarding them.
        gatt = shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDR)).getBluetoothGatts().get(0);
        BluetoothGattCallback inService = shadowOf(gatt).getGattCallback();
        shadowOf(gatt).setGattCallback(new BluetoothGattCallback() { // the device side: sees every write
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                inService.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                inService.onServicesDiscovered(g, status);
            }

            @Override
            public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
                inService.onCharacteristicChanged(g, c);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                sent.add(c.getValue().clone());
            }
        });
        // The service is offered only after the wrapper is in place, so the discovery that leads
        // to the connected state runs through it.
        BluetoothGattService ffe0 = new BluetoothGattService(uuid("ffe0"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        ffe1.addDescriptor(ccc);
        ffe0.addCharacteristic(ffe1);
        shadowOf(gatt).addDiscoverableService(ffe0);
        Await.until("connected", () -> state.getText().toString().equals(screen.getString(R.string.connected)));
        assertEquals(Color.GREEN, state.getCurrentTextColor());
        return screen;
    }

    private void awaitFrame(String what, int... bytes) throws InterruptedException {
        byte[] frame = new byte[bytes.length];
        // Casting each int to a byte lets values such as 0xF0 or 200 be written unsigned.
        for (int i = 0; i < bytes.length; i++) frame[i] = (byte) bytes[i];
        // Passes once any recorded write equals the frame, whatever was sent before or after it.
        Await.until(what, () -> sent.stream().anyMatch(f -> Arrays.equals(frame, f)));
    }

    private void receive(String data) {
        // A fresh characteristic with the ffe1 id carries the text in the default charset, and the
        // current callback, the wrapper, forwards it to the service.
        BluetoothGattCharacteristic notified = new BluetoothGattCharacteristic(uuid("ffe1"), 0, 0);
        notified.setValue(data.getBytes());
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, notified);
        ShadowLooper.idleMainLooper();
    }

    private static void touch(View bar, float fromTop) {
        // Presses at a fraction of the bar's height from its top: 0 is the top, 1 the bottom and
        // 0.5 the middle.
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, bar.getHeight() * fromTop, 0));
    }

    private static AlertDialog dialogFrom(Activity a, int buttonId) {
        a.findViewById(buttonId).performClick();
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void scanListsTheAcceptedNamesAndReportsAfterTenSeconds() {
        // App 1 lists the JDY-08 found at ADDR.
        KTZ_MainActivity scan = scanFor("1", "JDY-08");
        assertEquals(scan.getString(R.string.scanning), text(scan, R.id.scanTV));
        // JYD-08 is listed. JDY-16, lower-case jdy-08, a nameless device and a repeat of ADDR add
        // no row, which leaves two rows with ADDR first.
        found("20:91:48:00:00:02", "JYD-08");
        found("20:91:48:00:00:03", "JDY-16");
        found("20:91:48:00:00:04", "jdy-08");
        found("20:91:48:00:00:05", null);
        found(ADDR, "JDY-08");
        ShadowLooper.idleMainLooper();
        ListView list = scan.findViewById(R.id.listView_scan);
        assertEquals(2, list.getAdapter().getCount());
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("JYD-08", ((TextView) row.findViewById(R.id.tv_deviceName)).getText().toString());
        assertEquals("20:91:48:00:00:02", ((TextView) row.findViewById(R.id.tv_deviceAddr)).getText().toString());

        assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering());
        // Ten seconds after the scan starts, discovery stops, the found toast shows and the scan
        // label is cleared.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertFalse(BluetoothAdapter.getDefaultAdapter().isDiscovering());
        assertEquals(scan.getString(R.string.find_device_toast), ShadowToast.getTextOfLatestToast());
        assertEquals("", text(scan, R.id.scanTV));
    }

    @Test
    public void scanScreenErrorPaths() {
        // App 6 does not list JDY-08, so after ten seconds the list is empty and both the
        // no-device toast and label show.
        KTZ_MainActivity balance = scanFor("6", "JDY-08");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(0, ((ListView) balance.findViewById(R.id.listView_scan)).getAdapter().getCount());
        assertEquals(balance.getString(R.string.no_device_toast), ShadowToast.getTextOfLatestToast());
        assertEquals(balance.getString(R.string.no_deviceTV), text(balance, R.id.scanTV));

        // With the adapter off, a new scan screen asks for Bluetooth to be enabled through
        // startActivityForResult.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        Activity off = Robolectric.buildActivity(KTZ_MainActivity.class, balance.getIntent()).setup().get();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE,
                shadowOf(off).getNextStartedActivityForResult().intent.getAction());

        // Without LE support the screen finishes at once with a toast.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        Activity noLe = Robolectric.buildActivity(KTZ_MainActivity.class, balance.getIntent()).setup().get();
        assertTrue(noLe.isFinishing());
        assertEquals(noLe.getString(R.string.no_bluetooth), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tappingARowOpensTheControlScreenOfTheApp() {
        Intent car = tapRow(scanFor("1", "JDY-08"), 0);
        assertEquals(KTZ_ControlActivity.class.getName(), car.getComponent().getClassName());
        assertEquals("JDY-08", car.getStringExtra(KTZ_ControlActivity.EXTRAS_DEVICE_NAME));
        assertEquals(ADDR, car.getStringExtra(KTZ_ControlActivity.EXTRAS_DEVICE_ADDRESS));

        // App 6 accepts JDY-16 and opens the _phc screen with the same extra keys. Tapping also
        // stops discovery and shows the found toast.
        KTZ_MainActivity balanceScan = scanFor("6", "JDY-16");
        Intent balance = tapRow(balanceScan, 0);
        assertEquals(KTZ_ControlActivity_phc.class.getName(), balance.getComponent().getClassName());
        assertEquals("JDY-16", balance.getStringExtra(KTZ_ControlActivity.EXTRAS_DEVICE_NAME));
        assertEquals(ADDR, balance.getStringExtra(KTZ_ControlActivity.EXTRAS_DEVICE_ADDRESS));
        assertFalse(BluetoothAdapter.getDefaultAdapter().isDiscovering());
        assertEquals(balanceScan.getString(R.string.find_device_toast), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void controlScreenConnectsEnablesNotificationsAndReconnects() throws Exception {
        Activity screen = connectedControl("1", "JDY-08");
        // Connecting must write ENABLE_NOTIFICATION_VALUE into the 2902 descriptor.
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, ccc.getValue());

        TextView state = screen.findViewById(R.id.textView_ConnectionState);
        // After a disconnection the main looper runs one task at a time, at most 10000, so the red
        // disconnected state is seen before the screen reconnects by itself.
        shadowOf(gatt).notifyDisconnection(ADDR);
        String disconnected = screen.getString(R.string.disconnected);
        for (int i = 0; i < 10000 && !state.getText().toString().equals(disconnected); i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        assertEquals(disconnected, state.getText().toString());
        assertEquals(Color.RED, state.getCurrentTextColor());
        Await.until("reconnected", () -> state.getText().toString().equals(screen.getString(R.string.connected)));
    }

    @Test
    public void carControlsGoOutInTheirFrames() throws Exception {
        Activity screen = connectedControl("1", "JDY-08");
        // With the left bar at its top, the right at its bottom, lamp 77 and head 33, the F0 frame
        // reads 2A 06 23 F0 200 0 F0 77 33. The second byte, 6, counts the bytes after 0x23.
        touch(screen.findViewById(R.id.verticalSeekBar_Gas_L), 0);
        touch(screen.findViewById(R.id.verticalSeekBar_Gas_R), 1);
        ((SeekBar) screen.findViewById(R.id.seekBar_Lamplight)).setProgress(77);
        ((SeekBar) screen.findViewById(R.id.seekBar_Head)).setProgress(33);
        awaitFrame("F0 frame", 0x2A, 0x06, 0x23, 0xF0, 200, 0, 0xF0, 77, 33);

        // An empty name is confirmed; F0 frames still go out afterwards, now with lamp 78.
        dialogFrom(screen, R.id.button_SetName).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ((SeekBar) screen.findViewById(R.id.seekBar_Lamplight)).setProgress(78);
        awaitFrame("F0 frame after an empty name", 0x2A, 0x06, 0x23, 0xF0, 200, 0, 0xF0, 78, 33);

        AlertDialog mode = dialogFrom(screen, R.id.button_SetMode);
        mode.findViewById(R.id.RadioButton_AutomaticMode).performClick();
        mode.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Automatic mode goes out as F2 with value 2 and relabels the button; no activity is
        // started for it.
        awaitFrame("F2 frame", 0x2A, 0x02, 0x23, 0xF2, 2);
        Await.until("mode label", () -> text(screen, R.id.button_SetMode).equals(screen.getString(R.string.Mode_2)));
        assertNull(shadowOf(screen).getNextStartedActivity());

        AlertDialog name = dialogFrom(screen, R.id.button_SetName);
        ((EditText) name.findViewById(R.id.EditText_Name)).setText("ABCDEFGHIJKL");
        name.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Twelve letters are cut to ten. The length byte 11 counts F1 plus those ten bytes, and
        // confirming a name then kills the process and starts the home screen.
        awaitFrame("F1 frame", 0x2A, 11, 0x23, 0xF1, 'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J');
        Await.until("app ends", () -> ShadowProcess.wasKilled(Process.myPid()));
        assertTrue(shadowOf(screen).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
    }

    @Test
    public void aNameOutsideAsciiGoesOutAsItsBytes() throws Exception {
        Activity screen = connectedControl("1", "JDY-08");
        AlertDialog name = dialogFrom(screen, R.id.button_SetName);
        ((EditText) name.findViewById(R.id.EditText_Name)).setText("车A");
        name.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The name's UTF-8 bytes, three for 车 and one for A, follow F1, and zeros pad them to ten.
        // The length byte 5 counts F1 plus the four name bytes.
        awaitFrame("F1 frame", 0x2A, 5, 0x23, 0xF1, 0xE8, 0xBD, 0xA6, 'A', 0, 0, 0, 0, 0, 0);
    }

    @Test
    public void controlScreensCloseBeforeTheServiceBinds() throws Exception {
        for (String[] car : new String[][] {{"1", "JDY-08"}, {"6", "JDY-16"}}) {
            Intent intent = tapRow(scanFor(car[0], car[1]), 0);
            // The service is made unbindable, so both the car screen and the balance screen are
            // set up and destroyed while unbound; the test passes if nothing throws.
            shadowOf(app).declareComponentUnbindable(new ComponentName(app, KTZ_BluetoothLeService.class));
            Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
                    .setup().pause().stop().destroy();
        }
    }

    @Test
    public void incomingDataMovesTheBarrierAndPicksTheWarning() throws Exception {
        Activity screen = connectedControl("1", "JDY-08");
        // Before any data arrives, the screen shows Warning_5.
        Await.until("silence warning", () -> text(screen, R.id.textView_Warning).equals(screen.getString(R.string.Warning_5)));
        ProgressBar barrier = screen.findViewById(R.id.progressBar_Barrier);

        // A message starting "41" sets the barrier to the number that follows: "41123" gives 123.
        receive("41123");
        Await.until("barrier", () -> barrier.getProgress() == 123);
        Await.until("normal warning", () -> text(screen, R.id.textView_Warning).equals(screen.getString(R.string.Warning_1)));
        // A "51" message carries two four-digit values. 950 and 950 give Warning_2, 950 and 100
        // give Warning_3, and 100 and 950 give Warning_4.
        int[][] cases = {{950, 950, R.string.Warning_2}, {950, 100, R.string.Warning_3}, {100, 950, R.string.Warning_4}};
        for (int[] c : cases) {
            receive(String.format("51%04d%04d", c[0], c[1]));
            Await.until("warning " + c[2], () -> text(screen, R.id.textView_Warning).equals(screen.getString(c[2])));
        }

        // After a malformed, a short and an unknown message, "41045" still sets the barrier to 45,
        // and the warning stays Warning_4.
        receive("41x9");
        receive("5");
        receive("99999");
        receive("41045");
        Await.until("barrier", () -> barrier.getProgress() == 45);
        assertEquals(screen.getString(R.string.Warning_4), text(screen, R.id.textView_Warning));
    }

    @Test
    public void balanceCarSendsBothSeekbarsWithTheirXor() throws Exception {
        Activity screen = connectedControl("6", "JDY-16");
        assertEquals(KTZ_ControlActivity_phc.class, screen.getClass());
        // The balance screen sends 33, left, right, their XOR and CC. Left at the top is 0xFF and
        // right at the bottom 0x01, so 0xFF ^ 0x01 = 0xFE.
        touch(screen.findViewById(R.id.verticalSeekBar_Gas_L), 0);
        touch(screen.findViewById(R.id.verticalSeekBar_Gas_R), 1);
        awaitFrame("33 frame", 0x33, 0xFF, 0x01, 0xFE, 0xCC);
        // The right bar halfway down gives 128, and 0xFF ^ 128 = 0x7F.
        touch(screen.findViewById(R.id.verticalSeekBar_Gas_R), 0.5f);
        awaitFrame("33 frame", 0x33, 0xFF, 128, 0xFF ^ 128, 0xCC);
    }
}
