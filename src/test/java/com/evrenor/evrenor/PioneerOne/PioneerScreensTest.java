/*
 * Exercises the Pioneer screens under Robolectric against a shadow Bluetooth LE car whose write
 * characteristic records every byte array the app sets on it. setUp binds a real
 * BlueTooth4p0_Service and makes every GATT connection to the car expose the OrderUtils service,
 * so the app's own link code runs unchanged. Each test opens a screen through MainActivity with
 * open, links the car with connect and carAccepts, then taps or holds keys and inspects the
 * recorded frames through awaitFrame, last and nextFrame. The main looper's clock moves only
 * through idle, while the sender threads write in real time, so frame checks poll with Await or
 * sleep instead of reading at once.
 */
package com.evrenor.evrenor.PioneerOne;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.BLUETOOTH;
import static android.Manifest.permission.BLUETOOTH_ADMIN;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.evrenor.evrenor.AppServerRule;
import com.evrenor.evrenor.Await;
import com.evrenor.evrenor.MainActivity;
import com.evrenor.evrenor.PioneerOne.DialogView.PoCalibrationDialog;
import com.evrenor.evrenor.R;
import com.evrenor.evrenor.tools.AppConfig;
import com.evrenor.evrenor.tools.BlueToothGroup.BlueTooth4p0_Helper;
import com.evrenor.evrenor.tools.BlueToothGroup.BlueTooth4p0_Service;
import com.evrenor.evrenor.tools.Helper.LocalStorageHelper;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.FutureTask;

/**
 * The Pioneer screens as MainActivity.startApp opens them, driving a shadow JDY-16 car. Animations
 * follow the clock frame by frame (paused choreographer); the views' draw threads end at their
 * first frame, as Robolectric's SurfaceView holder gives no canvas, and every test stops the
 * 40 ms command stream it starts.
 */
@RunWith(RobolectricTestRunner.class)
public class PioneerScreensTest {

    /**
     * Applied as a JUnit rule around every test; no test calls it directly.
     */
    @Rule
    public final AppServerRule server = new AppServerRule();

    /**
     * The address the device list hands back in connect; result and scan assertions compare
     * against it.
     */
    private static final String MAC = "20:91:48:00:00:16";
    private final Application app = RuntimeEnvironment.getApplication();
    /** Every frame the app puts on the car's ffe1 characteristic. */
    private final List<byte[]> frames = Collections.synchronizedList(new ArrayList<>());
    /**
     * Fetched again in each setUp; tests read its GATT list to find the links the app opened,
     * newest last.
     */
    private BluetoothDevice car;

    @Before
    public void setUp() {
        // With the choreographer paused, frame callbacks run only when idle advances the clock, so
        // animation state depends on the milliseconds each test passes.
        ShadowChoreographer.setPaused(true);
        // Granted up front so the Bluetooth button goes straight to the device list; the tests
        // about permission requests deny some of these again.
        shadowOf(app).grantPermissions(BLUETOOTH, BLUETOOTH_ADMIN, ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION);
        // The service is created here, and its binder is registered as the answer to any
        // bindService call the app makes for this component.
        BlueTooth4p0_Service service = Robolectric.setupService(BlueTooth4p0_Service.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, BlueTooth4p0_Service.class), service.onBind(null));
        // A primary service under OrderUtils.UUID_SERVICE that carries only the write
        // characteristic.
        BluetoothGattService ffe0 = new BluetoothGattService(OrderUtils.UUID_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        ffe0.addCharacteristic(new BluetoothGattCharacteristic(OrderUtils.UUID_WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE) {
            @Override
            public boolean setValue(byte[] value) {
                // Cloned so each recorded frame keeps the bytes it had when set, even if the
                // caller reuses its array.
                frames.add(value.clone());
                return super.setValue(value);
            }
        });
        // The adapter yields a device for this address, which the app reaches again when it
        // connects by the same address.
        car = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC);
        shadowOf(car).setName("JDY-16");
        // Runs on every new connection to the car, so each reconnect also finds the service during
        // discovery.
        shadowOf(car).setGattConnectionInterceptor(gatt -> shadowOf(gatt).addDiscoverableService(ffe0));
    }

    @Test
    public void drawThreadsEndWithoutASurface() throws Exception {
        // Collects throwables from any thread, since the draw threads cannot report to the test
        // thread.
        List<Throwable> errors = Collections.synchronizedList(new ArrayList<>());
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // Replaces the process-wide default handler for the duration of the test only; the finally
        // block puts the previous one back.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
            errors.add(e);
            e.printStackTrace();
        });
        try {
            PoMainActivity main = open("4", PoMainActivity.class).get(); // draws the wheel and the dial
            connect(main);
            // Held keys move the wheel and the dial, so their draw threads start before the
            // touches end.
            letGo(hold(main, R.id.btn_text_d), MotionEvent.ACTION_UP);
            main.onBackPressed();
            PoTrjMainActivity trj = open("3", PoTrjMainActivity.class).get(); // draws only the wheel
            connect(trj);
            letGo(hold(trj, R.id.btn_d), MotionEvent.ACTION_UP);
            // Polls until no live thread has an ExpandView frame on its stack, proving every draw
            // thread returned.
            Await.until("the draw threads to end",
                    () -> Thread.getAllStackTraces().values().stream().noneMatch(PioneerScreensTest::inDrawCode));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        // Only errors thrown from ExpandView code fail the test; other threads' uncaught errors
        // are printed but ignored.
        assertTrue(errors.toString(), errors.stream().noneMatch(e -> inDrawCode(e.getStackTrace())));
    }

    @Test
    public void keysHeldAsTheLinkDropsLetGoOnRelease() throws Exception {
        PoTrjMainActivity screen = open("3", PoTrjMainActivity.class).get();
        BluetoothGatt gatt = connect(screen);
        View[] keys = hold(screen, R.id.btn_d);
        // Status 0 with STATE_DISCONNECTED is fed straight into the app's callback while both keys
        // are still down.
        shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, 0, BluetoothProfile.STATE_DISCONNECTED);
        idle(20);
        // Even after the link dropped, releasing the keys must return the wheel and speed and end
        // the stream.
        letGo(keys, MotionEvent.ACTION_UP);
    }

    @Test
    public void cancelledTouchesLetGoOfTheWheelAndPedal() throws Exception {
        PoZppcMainActivity screen = open("5", PoZppcMainActivity.class).get();
        connect(screen);
        // ACTION_CANCEL instead of ACTION_UP must release the wheel and the pedal just as fully.
        letGo(hold(screen, R.id.btn_d), MotionEvent.ACTION_CANCEL);
    }

    @Test
    public void calibrationConfirmBeforeTheLinkDoesNothing() {
        Activity steps = Robolectric.buildActivity(PoCalibrationActivity.class).setup().get();
        idle(20);
        steps.findViewById(R.id.confirmBtn).performClick();
        // Without a link the confirm click must leave the first step circle showing
        // main_lightGreen.
        assertEquals(app.getColor(R.color.main_lightGreen), ((TextView) steps.findViewById(R.id.circleText1)).getCurrentTextColor());
    }

    @Test
    public void deviceListSkipsItsPlaceholderAndTakesCarsFoundOffTheUiThread() throws Exception {
        PoDeviceListActivity list = Robolectric.buildActivity(PoDeviceListActivity.class).setup().get();
        View scanButton = list.findViewById(R.id.button_scan);
        scanButton.performClick();
        // Five seconds with no result leaves the list with only a placeholder row at position 0.
        idle(5000);
        ListView found = list.findViewById(R.id.new_devices);
        found.performItemClick(found.getAdapter().getView(0, null, found), 0, 0);
        // Clicking the placeholder must not close the list, as it carries no address.
        assertFalse(list.isFinishing());

        scanButton.performClick();
        BluetoothAdapter.LeScanCallback scan = shadowOf(BluetoothAdapter.getDefaultAdapter()).getSingleLeScanCallback();
        // onLeScan runs on a separate thread; get() waits for it and rethrows anything it threw,
        // so the adapter update must be safe from there.
        FutureTask<Void> binder = new FutureTask<>(() -> scan.onLeScan(car, -50, new byte[0]), null);
        new Thread(binder).start();
        binder.get();
        idle(20);
        // Rows read as the name, a newline, then the address.
        assertEquals("JDY-16\n" + MAC, found.getItemAtPosition(0));
    }

    /** Connected, picks the drive gear and holds the left arrow and the throttle for a while. */
    private static View[] hold(Activity screen, int drive) {
        // The gear must be chosen first, or the arrow and throttle only warn and send nothing.
        screen.findViewById(drive).performClick();
        View[] keys = {screen.findViewById(R.id.btn_arrow_left), screen.findViewById(R.id.btn_accelerate)};
        for (View key : keys) touch(key, MotionEvent.ACTION_DOWN);
        // About half a second of holding lets the wheel and speed move away from their centre and
        // the sender thread start.
        idle(500);
        return keys;
    }

    /** Ends the touches with the action given; the wheel and the speed return and the stream stops. */
    private void letGo(View[] keys, int action) throws InterruptedException {
        for (View key : keys) touch(key, action);
        // 2500 ms lets both animations run back to centre before the stream is expected to go
        // quiet.
        idle(2500);
        assertStreamStops();
    }

    private static boolean inDrawCode(StackTraceElement[] stack) {
        for (StackTraceElement e : stack) {
            // Matches any class whose name has a package or outer segment ExpandView, which covers
            // every draw thread the wheel and dial start.
            if (e.getClassName().contains(".ExpandView.")) return true;
        }
        return false;
    }

    @Test
    public void bluetoothButtonAsksLocationScansAndConnectsTheChosenCar() throws Exception {
        PoTrjMainActivity screen = open("3", PoTrjMainActivity.class).get();
        // Location denied, so the Bluetooth tap has to ask before picking a device.
        shadowOf(app).denyPermissions(ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION);
        screen.findViewById(R.id.btn_bluetooth).performClick();
        idle(20);
        ShadowActivity.PermissionsRequest ask = shadowOf(screen).getLastRequestedPermission();
        assertArrayEquals(new String[]{ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION}, ask.requestedPermissions);
        // Pops anything already started so that the next read sees only what the permission result
        // launches.
        shadowOf(screen).getNextStartedActivity();
        // 0 is PERMISSION_GRANTED for both entries, so the flow continues into the device list.
        screen.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, new int[]{0, 0});

        Intent pick = shadowOf(screen).getNextStartedActivity();
        PoDeviceListActivity list = Robolectric.buildActivity(PoDeviceListActivity.class, pick).setup().get();
        list.findViewById(R.id.button_scan).performClick();
        BluetoothAdapter.LeScanCallback scan = shadowOf(BluetoothAdapter.getDefaultAdapter()).getSingleLeScanCallback();
        // A second device named differently must not be listed, while the car is reported twice
        // and must appear once.
        BluetoothDevice speaker = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("20:91:48:00:00:99");
        shadowOf(speaker).setName("Speaker");
        scan.onLeScan(speaker, -60, new byte[0]);
        scan.onLeScan(car, -50, new byte[0]);
        scan.onLeScan(car, -50, new byte[0]);
        idle(5000);
        ListView found = list.findViewById(R.id.new_devices);
        // One row: the speaker was filtered out and the duplicate report of the car was merged.
        assertEquals(1, found.getCount());
        found.performItemClick(found.getAdapter().getView(0, null, found), 0, 0);
        assertTrue(list.isFinishing());
        assertEquals(MAC, shadowOf(list).getResultIntent().getStringExtra(PoDeviceListActivity.EXTRA_DEVICE_ADDRESS));
        // Picking a car must also stop the scan, leaving no registered LE callback.
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());

        shadowOf(screen).receiveResult(pick, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        carAccepts();
        // With nothing stored, the link sends 0xE7, 1, 128, 128, 255;
        // connectingSendsTheStoredLimitsElseTheDefaults shows the stored values replace the 1 and
        // the 255.
        assertArrayEquals(bytes(0xE7, 1, 128, 128, 255), awaitFrame(0xE7));
        idle(20);
        assertEquals(R.drawable.po_pic_icon_bluetooth_light,
                shadowOf(((ImageButton) screen.findViewById(R.id.btn_bluetooth)).getDrawable()).getCreatedFromResId());
        assertEquals(app.getString(R.string.btConnectedText), ShadowToast.getTextOfLatestToast());
        screen.findViewById(R.id.btn_bluetooth).performClick();
        // While linked, the Bluetooth button must not open the device list again.
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void gearsGateTheWheelAndPedals() throws Exception {
        ActivityController<PoMainActivity> controller = open("4", PoMainActivity.class);
        PoMainActivity screen = controller.get();
        TextView p = screen.findViewById(R.id.btn_text_p), n = screen.findViewById(R.id.btn_text_n),
                d = screen.findViewById(R.id.btn_text_d);
        View left = screen.findViewById(R.id.btn_arrow_left), gas = screen.findViewById(R.id.btn_accelerate);
        d.performClick();
        // Before any link, choosing a gear only toasts unlinkCar.
        assertEquals(app.getString(R.string.unlinkCar), ShadowToast.getTextOfLatestToast());

        connect(screen);
        // After linking, btn_text_n is the one drawn white.
        assertEquals(0xFFFFFFFF, n.getCurrentTextColor());
        // Cleared so the check below sees only frames caused by the refused presses.
        frames.clear();
        // The throttle is refused in the gear the link leaves selected.
        press(gas);
        assertWarned(R.string.shiftGearWarring);
        n.performClick();
        assertWarned(R.string.shiftGearWarring);
        p.performClick();
        idle(20);
        assertEquals(0xFFFFFFFF, p.getCurrentTextColor());
        assertEquals(0xFF9E9E9E, n.getCurrentTextColor());
        press(left);
        assertWarned(R.string.shiftGearWarring);
        d.performClick();
        assertWarned(R.string.shiftGearWarring);
        idle(1000);
        // A second of clock after all those refused presses must produce no frame at all.
        assertTrue(frames.isEmpty());

        n.performClick();
        // Going through btn_text_n first lets btn_text_d be accepted; going straight from
        // btn_text_p was refused above.
        d.performClick();
        idle(20);
        assertEquals(0xFFFFFFFF, d.getCurrentTextColor());
        touch(gas, MotionEvent.ACTION_DOWN);
        idle(500);
        // Byte 2 above 128 while the throttle is held in this gear.
        assertTrue((nextFrame()[2] & 0xFF) > 128);
        touch(gas, MotionEvent.ACTION_UP);
        idle(2500);
        assertStreamStops();
        screen.onBackPressed();
        // Fully destroyed so its link and binding are gone before the second screen opens.
        controller.pause().stop().destroy();

        PoZppcMainActivity zppc = open("5", PoZppcMainActivity.class).get();
        LinearLayout zn = zppc.findViewById(R.id.btn_n), zd = zppc.findViewById(R.id.btn_d);
        zd.performClick();
        assertEquals(app.getString(R.string.unlinkCar), ShadowToast.getTextOfLatestToast());
        connect(zppc);
        // The ZPPC screen marks its gear keys through the text in each LinearLayout's second
        // child.
        assertEquals(0xFFFFFFFF, ((TextView) zn.getChildAt(1)).getCurrentTextColor());
        press(zppc.findViewById(R.id.btn_slow));
        assertWarned(R.string.shiftGearWarring);
        zd.performClick();
        idle(20);
        // Once btn_d is chosen, btn_n's text drops to 0xFF81C784 and btn_d's becomes white.
        assertEquals(0xFF81C784, ((TextView) zn.getChildAt(1)).getCurrentTextColor());
        assertEquals(0xFFFFFFFF, ((TextView) zd.getChildAt(1)).getCurrentTextColor());
    }

    @Test
    public void heldArrowStreamsTheWheelAndPedalsTheSpeed() throws Exception {
        PoMainActivity screen = open("4", PoMainActivity.class).get();
        connect(screen);
        View left = screen.findViewById(R.id.btn_arrow_left);
        touch(left, MotionEvent.ACTION_DOWN);
        idle(700);
        byte[] f = nextFrame();
        // Byte 1 carries the wheel position; holding left drives it below the centre value 128.
        int pos = f[1] & 0xFF;
        assertTrue(pos > 10 && pos < 128);
        // Frame layout: 0x66, wheel, speed, the XOR of those two, then 0x99. With the wheel at,
        // say, 100 and speed at 128, the fourth byte is 100 ^ 128 = 228.
        assertArrayEquals(bytes(0x66, pos, 128, pos ^ 128, 0x99), f);
        idle(700);
        // Held longer, the wheel keeps moving further from centre.
        assertTrue((nextFrame()[1] & 0xFF) < pos);
        touch(left, MotionEvent.ACTION_UP);
        idle(2000);
        assertStreamStops();

        // After btn_text_r the throttle drives byte 2 below 128 rather than above it.
        screen.findViewById(R.id.btn_text_r).performClick();
        View gas = screen.findViewById(R.id.btn_accelerate), brake = screen.findViewById(R.id.btn_slow);
        touch(gas, MotionEvent.ACTION_DOWN);
        idle(700);
        f = nextFrame();
        int speed = f[2] & 0xFF;
        assertArrayEquals(bytes(0x66, 128, speed, 128 ^ speed, 0x99), f);
        assertTrue(speed > 1 && speed < 128);
        touch(gas, MotionEvent.ACTION_UP);
        touch(brake, MotionEvent.ACTION_DOWN);
        // idle(50) runs four 16 ms steps, 64 ms in all, enough for the brake to act on the speed.
        idle(50);
        int braked = nextFrame()[2] & 0xFF;
        // Braking pulls the speed back toward 128 without crossing it.
        assertTrue(braked > speed && braked < 128);
        touch(brake, MotionEvent.ACTION_UP);
        idle(2500);
        assertStreamStops();
    }

    @Test
    public void calibrationSendsAlignmentFramesThenTheChosenLimits() throws Exception {
        ActivityController<PoTrjMainActivity> main = open("3", PoTrjMainActivity.class);
        View calibrate = main.get().findViewById(R.id.calibrationBtn);
        calibrate.performClick();
        // Without a link the calibration button only toasts this text and starts nothing.
        assertEquals("请连接蓝牙后再进行校准操作", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main.get()).getNextStartedActivity());
        connect(main.get());
        calibrate.performClick();
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        // Paused as it would be once the calibration screen covers it.
        main.pause();
        ActivityController<PoCalibrationActivity> calibration = Robolectric.buildActivity(PoCalibrationActivity.class, intent).setup();
        idle(20);
        Activity steps = calibration.get();
        steps.findViewById(R.id.helpBtn).performClick();
        Intent help = shadowOf(steps).getNextStartedActivity();
        assertEquals(PoCalibrationDialog.class.getName(), help.getComponent().getClassName());
        // Setting up the help dialog from its intent checks that it opens without error.
        Robolectric.buildActivity(PoCalibrationDialog.class, help).setup();

        // The four steps run in the screen's fixed order, each confirmed with the position the car
        // was driven to; the header passed is the one each step's frames must carry.
        int maxLeft = calibrationStep(steps, R.id.btn_arrow_left, 0xE1);
        int leftCentre = calibrationStep(steps, R.id.btn_arrow_right, 0xE3);
        int maxRight = calibrationStep(steps, R.id.btn_arrow_right, 0xE4);
        int rightCentre = calibrationStep(steps, R.id.btn_arrow_left, 0xE2);
        // Expected ordering of the chosen positions after driving left, back right, further right,
        // then back left.
        assertTrue(maxLeft < leftCentre && leftCentre < maxRight && rightCentre < maxRight);
        // The final frame orders them as maxLeft, rightCentre, leftCentre, maxRight, not in the
        // order the steps ran.
        assertArrayEquals(bytes(0xE7, maxLeft, rightCentre, leftCentre, maxRight), awaitFrame(0xE7));
        // Sending the limits closes the calibration screen.
        assertTrue(steps.isFinishing());
        calibration.pause().stop().destroy();
        main.resume();
    }

    @Test
    public void connectingSendsTheStoredLimitsElseTheDefaults() throws Exception {
        // apply() updates the stored values in memory at once, so the screen opened next already
        // reads 30 and 220.
        LocalStorageHelper.getStorage(app).edit().putInt(AppConfig.storage_po_maxLeft, 30)
                .putInt(AppConfig.storage_po_maxRight, 220).apply();
        PoZppcMainActivity screen = open("5", PoZppcMainActivity.class).get();
        connect(screen);
        // The stored values take bytes 1 and 4 while the middle two stay at 128.
        assertArrayEquals(bytes(0xE7, 30, 128, 128, 220), awaitFrame(0xE7));
    }

    @Test
    public void leavingDisconnectsAndUnbinds() throws Exception {
        ActivityController<PoMainActivity> c = open("7", PoMainActivity.class);
        // appId 7 opens the same screen class with the left arrow hidden.
        assertEquals(View.GONE, c.get().findViewById(R.id.btn_arrow_left).getVisibility());
        BluetoothGatt gatt = connect(c.get());
        c.get().findViewById(R.id.toBackBtn).performClick();
        idle(20);
        // The back button closes the GATT link without a new connection being made.
        assertTrue(shadowOf(gatt).isClosed());
        assertEquals(1, shadowOf(car).getBluetoothGatts().size());
        assertTrue(c.get().isFinishing());
        c.pause().stop().destroy();

        ActivityController<PoMainActivity> other = open("4", PoMainActivity.class);
        BluetoothGatt second = connect(other.get());
        other.pause().stop().destroy();
        idle(20);
        // Destroying the activity without the back button must also close the link.
        assertTrue(shadowOf(second).isClosed());
        assertEquals(2, shadowOf(car).getBluetoothGatts().size());
        // Both screens released their binding to the service.
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
    }

    @Test
    public void refusalsWarnAndADroppedLinkReconnects() throws Exception {
        // A screen left before must not keep the next one from reconnecting.
        ActivityController<PoTrjMainActivity> first = open("3", PoTrjMainActivity.class);
        first.get().onBackPressed();
        first.pause().stop().destroy();

        PoTrjMainActivity screen = open("3", PoTrjMainActivity.class).get();
        View bt = screen.findViewById(R.id.btn_bluetooth);
        // Steering before any link warns unlinkCar.
        press(screen.findViewById(R.id.btn_arrow_left));
        assertWarned(R.string.unlinkCar);
        shadowOf(app).denyPermissions(ACCESS_FINE_LOCATION);
        bt.performClick();
        idle(20);
        ShadowActivity.PermissionsRequest ask = shadowOf(screen).getLastRequestedPermission();
        shadowOf(screen).getNextStartedActivity();
        // -1 is PERMISSION_DENIED; one refused location permission is enough to toast this text
        // and open nothing.
        screen.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, new int[]{0, -1});
        idle(20);
        assertEquals("权限不足，无法使用蓝牙设备", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(screen).getNextStartedActivity());
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION);

        bt.performClick();
        Intent pick = shadowOf(screen).getNextStartedActivity();
        PoDeviceListActivity list = Robolectric.buildActivity(PoDeviceListActivity.class, pick).setup().get();
        list.findViewById(R.id.button_scan).performClick();
        idle(5000);
        ListView found = list.findViewById(R.id.new_devices);
        // An empty scan leaves the none_found placeholder as the first row.
        assertEquals(app.getString(R.string.none_found), found.getItemAtPosition(0));
        // A cancelled pick must not start any connection.
        shadowOf(screen).receiveResult(pick, Activity.RESULT_CANCELED, null);
        assertTrue(shadowOf(car).getBluetoothGatts().isEmpty());

        BluetoothGatt gatt = connect(screen);
        // Cleared so the awaitFrame at the end can only match a frame sent after the reconnect.
        frames.clear();
        shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, 0, BluetoothProfile.STATE_DISCONNECTED);
        idle(20);
        // The dropped link turns the Bluetooth icon back to normal.
        assertEquals(R.drawable.po_pic_icon_bluetooth_normal,
                shadowOf(((ImageButton) bt).getDrawable()).getCreatedFromResId());
        press(screen.findViewById(R.id.btn_arrow_left));
        assertWarned(R.string.unlinkCar);
        // The app opened a second GATT to the car by itself after the drop.
        assertEquals(2, shadowOf(car).getBluetoothGatts().size());
        carAccepts();
        assertArrayEquals(bytes(0xE7, 1, 128, 128, 255), awaitFrame(0xE7));
    }

    private <T extends Activity> ActivityController<T> open(String appId, Class<T> screen) {
        // Each call builds a fresh MainActivity, so the screen under test starts exactly as
        // startApp launches it.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.startApp(appId);
        Intent intent = shadowOf(main).getNextStartedActivity();
        // Fails early if this appId leads to another screen class.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        // idle(20) runs two 16 ms steps, 32 ms, letting the screen's first posted work and the
        // service binding go through.
        idle(20);
        return controller;
    }

    /** Picks the car in the device list (as its result) and lets it accept the link. */
    private BluetoothGatt connect(Activity screen) throws InterruptedException {
        screen.findViewById(R.id.btn_bluetooth).performClick();
        Intent pick = shadowOf(screen).getNextStartedActivity();
        // Answers the device-list request directly, as if the car had been picked there.
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK,
                new Intent().putExtra(PoDeviceListActivity.EXTRA_DEVICE_ADDRESS, MAC));
        BluetoothGatt gatt = carAccepts();
        // The 0xE7 frame is taken as the sign the link is ready; it can match an older one, which
        // is why callers needing a fresh frame clear the list first.
        awaitFrame(0xE7);
        idle(20);
        return gatt;
    }

    private BluetoothGatt carAccepts() {
        List<BluetoothGatt> gatts = shadowOf(car).getBluetoothGatts();
        // The newest GATT is used, since reconnects add links to the car's list rather than
        // replacing them.
        BluetoothGatt gatt = gatts.get(gatts.size() - 1);
        shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, 0, BluetoothProfile.STATE_CONNECTED);
        return gatt;
    }

    private int calibrationStep(Activity steps, int arrow, int step) throws InterruptedException {
        frames.clear();
        touch(steps.findViewById(arrow), MotionEvent.ACTION_DOWN);
        idle(800);
        // Read after 800 ms of holding, so the arrow has moved the wheel away from where the step
        // began.
        byte[] f = nextFrame();
        int pos = f[1] & 0xFF;
        // Calibration frames use 0x55, the position, the step header, their XOR, then 0xAA; for
        // position 40 in step 0xE1 the fourth byte is 40 ^ 0xE1 = 0xC9.
        assertArrayEquals(bytes(0x55, pos, step, pos ^ step, 0xAA), f);
        touch(steps.findViewById(arrow), MotionEvent.ACTION_UP);
        idle(20);
        steps.findViewById(R.id.confirmBtn).performClick();
        return pos;
    }

    private byte[] awaitFrame(int header) throws InterruptedException {
        // Succeeds as soon as any recorded frame has the header, however old.
        Await.until("a frame " + Integer.toHexString(header), () -> last(header) != null);
        return last(header);
    }

    private byte[] last(int header) {
        // Iterating a synchronized list needs its lock held, or a sender thread could add a frame
        // mid-scan.
        synchronized (frames) {
            // Scans from the end so the newest frame with the header wins.
            for (int i = frames.size() - 1; i >= 0; i--) {
                if ((frames.get(i)[0] & 0xFF) == header) return frames.get(i);
            }
        }
        return null;
    }

    /** A frame built after the clock last moved (up to two sender threads may be running). */
    private byte[] nextFrame() throws InterruptedException {
        int mark = frames.size();
        // Waiting for three more frames ensures the one returned was built after this call, even
        // with two sender threads running.
        Await.until("streamed frames", () -> frames.size() >= mark + 3);
        return frames.get(frames.size() - 1);
    }

    /** The wheel and the speed stop streaming only once back at their centre. */
    private void assertStreamStops() throws InterruptedException {
        // Gives up after ten seconds and fails if frames keep arriving.
        long end = System.currentTimeMillis() + 10000;
        int count;
        do {
            count = frames.size();
            // 150 ms spans several 40 ms sends, so a window with no new frame means the stream has
            // ended.
            Thread.sleep(150);
            assertTrue("the stream goes on", System.currentTimeMillis() < end);
        } while (count != frames.size());
    }

    private void assertWarned(int text) {
        idle(20);
        assertEquals(app.getString(text), ShadowToast.getTextOfLatestToast());
        // Reset so a later check cannot pass on this same toast.
        ShadowToast.reset();
    }

    /** Moves the clock frame by frame, so animations advance with it. */
    private static void idle(long millis) {
        // Steps in 16 ms frames, rounding up: idle(20) runs two steps, 32 ms, and idle(500) runs
        // 32 steps, 512 ms.
        for (long t = 0; t < millis; t += 16) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
    }

    private static void press(View v) {
        touch(v, MotionEvent.ACTION_DOWN);
        // No clock passes between the two events, so only the immediate effect of a tap is seen.
        touch(v, MotionEvent.ACTION_UP);
    }

    private static void touch(View v, int action) {
        // Downtime 0, position 0,0 and no meta state; the event goes straight to the view's own
        // touch handling.
        v.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, 0, 0, 0));
    }

    private static byte[] bytes(int... values) {
        byte[] out = new byte[values.length];
        // The cast keeps only the low 8 bits, so 0xE7 matches the signed byte the app writes.
        for (int i = 0; i < values.length; i++) out[i] = (byte) values[i];
        return out;
    }

    @Test
    public void aQuickSecondPressLeavesOneSenderThread() throws Exception {
        // Threads already in the sender loop before this test are recorded and left out of the
        // counts.
        List<Thread> others = senders(Collections.emptyList());
        ActivityController<PoTrjMainActivity> main = open("3", PoTrjMainActivity.class);
        connect(main.get());
        main.get().findViewById(R.id.calibrationBtn).performClick();
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        main.pause();
        Activity steps = Robolectric.buildActivity(PoCalibrationActivity.class, intent).setup().get();
        idle(20);
        View left = steps.findViewById(R.id.btn_arrow_left);
        touch(left, MotionEvent.ACTION_DOWN);
        // Waiting for frames proves the sender loop is running before the quick release and press.
        nextFrame();
        // The release stops the stream and the press restarts it, inside the loop's 40 ms sleep.
        touch(left, MotionEvent.ACTION_UP);
        touch(left, MotionEvent.ACTION_DOWN);
        // The release and the new press must not leave two sender threads alive.
        Await.until("one sender thread", () -> senders(others).size() == 1);
        touch(left, MotionEvent.ACTION_UP);
        Await.until("no sender thread", () -> senders(others).isEmpty());
    }

    @Test
    public void beforeTheBindingAndTheLinkTheHelperAnswersNothing() {
        // Built with a no-op callback and not yet bound, so no service or link exists yet.
        BlueTooth4p0_Helper helper = new BlueTooth4p0_Helper(app, () -> { });
        assertFalse(helper.isBTEnable());
        assertNull(helper.getPoOrderUtils());
        idle(20);
        // Still null after the looper runs, as there is no link even once binding can go through.
        assertNull(helper.getPoOrderUtils());
        helper.unbindBTService();
    }

    @Test
    public void aDeviceWithoutTheCarServiceIsDroppedAndShortNotificationsAreRead() throws Exception {
        PoMainActivity screen = open("4", PoMainActivity.class).get();
        BluetoothDevice speaker = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("20:91:48:00:00:99");
        screen.findViewById(R.id.btn_bluetooth).performClick();
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putExtra(PoDeviceListActivity.EXTRA_DEVICE_ADDRESS, speaker.getAddress()));
        BluetoothGatt gatt = shadowOf(speaker).getBluetoothGatts().get(0);
        shadowOf(gatt).addDiscoverableService(new BluetoothGattService(
                UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb"), BluetoothGattService.SERVICE_TYPE_PRIMARY));
        shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, 0, BluetoothProfile.STATE_CONNECTED);
        idle(20);
        // Lacking the car service, the link is closed and the icon stays normal.
        assertTrue(shadowOf(gatt).isClosed());
        assertEquals(R.drawable.po_pic_icon_bluetooth_normal,
                shadowOf(((ImageButton) screen.findViewById(R.id.btn_bluetooth)).getDrawable()).getCreatedFromResId());

        BluetoothGatt link = connect(screen);
        BluetoothGattCharacteristic ffe9 = new BluetoothGattCharacteristic(OrderUtils.UUID_NOTIFICATION,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        // A one-byte value on the notification characteristic must be read without closing the
        // link.
        ffe9.setValue(new byte[]{1});
        shadowOf(link).getGattCallback().onCharacteristicChanged(link, ffe9);
        assertFalse(shadowOf(link).isClosed());
    }

    @Test
    public void theServiceEndingClosesALinkLeftMidConnect() throws Exception {
        // Created but not bound through setUp, so this test controls when the service is
        // destroyed.
        ServiceController<BlueTooth4p0_Service> service = Robolectric.buildService(BlueTooth4p0_Service.class).create();
        // Registers this service's binder in place of the one setUp registered.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, BlueTooth4p0_Service.class), service.get().onBind(null));
        ActivityController<PoMainActivity> c = open("4", PoMainActivity.class);
        c.get().findViewById(R.id.btn_bluetooth).performClick();
        shadowOf(c.get()).receiveResult(shadowOf(c.get()).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putExtra(PoDeviceListActivity.EXTRA_DEVICE_ADDRESS, MAC));
        // The car never accepted, so the link is still mid-connect when the screen goes.
        c.pause().stop().destroy();
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
        service.destroy();
        // Destroying the service must close the link the screen left behind.
        assertTrue(shadowOf(shadowOf(car).getBluetoothGatts().get(0)).isClosed());
    }

    /** Live threads inside the 40 ms sender loop, besides the given ones. */
    private static List<Thread> senders(List<Thread> besides) {
        List<Thread> out = new ArrayList<>();
        Thread.getAllStackTraces().forEach((t, stack) -> {
            // Only frames whose class is exactly OrderUtils and whose method is run count, so the
            // thread must currently be inside the sender loop.
            if (!besides.contains(t) && Arrays.stream(stack).anyMatch(f -> f.getMethodName().equals("run")
                    && f.getClassName().equals(OrderUtils.class.getName()))) out.add(t);
        });
        return out;
    }
}
