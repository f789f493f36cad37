package com.evrenor.evrenor.mooncar;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.DetailedState;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.evrenor.evrenor.AppServerRule;
import com.evrenor.evrenor.Await;
import com.evrenor.evrenor.MainActivity;
import com.evrenor.evrenor.R;
import com.evrenor.evrenor.mooncar.controller.SerialPortOrderController;
import com.evrenor.evrenor.mooncar.pojo.ProgrammingPojo;
import com.evrenor.evrenor.mooncar.tools.WifiTools.WifiUtils;
import com.joyhonest.wifination.wifination;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.simple.eventbus.EventBus;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The MoonCar screen as startApp("2") opens it. The shadow WiFi manager plays the network and the
 * wifination stand-in plays the car, answering on Robolectric's clock; its log() shows the orders.
 */
@RunWith(RobolectricTestRunner.class)
public class MoonCarTest {

    @Rule
    public final AppServerRule server = new AppServerRule();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Null until open() runs; close() uses that to skip the screen teardown.
     */
    private ActivityController<MainActivity_MoonCar> controller;
    /**
     * Captured when the test object is built, so close() can put back the handler that
     * buildsAProgramAndPlansItsRoute replaces.
     */
    private final Thread.UncaughtExceptionHandler uncaught = Thread.getDefaultUncaughtExceptionHandler();
    private MainActivity_MoonCar car;

    private void open() {
        // Granted up front so that permission checks in the app see these permissions as granted.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // startApp's intent is recorded by Robolectric rather than started; the next line builds
        // the car screen from that recorded intent and drives it to resumed.
        main.startApp("2");
        controller = Robolectric.buildActivity(MainActivity_MoonCar.class,
                shadowOf(main).getNextStartedActivity()).setup();
        car = controller.get();
        ShadowLooper.idleMainLooper();
        // Robolectric's fake holder only stores callbacks, so surfaceCreated is called by hand to
        // give the screen the event a device would send.
        for (SurfaceHolder.Callback c : surface().getCallbacks()) c.surfaceCreated(surface());
        ShadowChoreographer.setPaused(true); // animation frames move the clock only when a test does
    }

    /** A few frames: each lets a pending layout pass run, which holds back handler messages. */
    private static void frame() {
        for (int i = 0; i < 5; i++) ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
    }

    private ShadowSurfaceView.FakeSurfaceHolder surface() {
        return (ShadowSurfaceView.FakeSurfaceHolder) ((SurfaceView) car.findViewById(R.id.lineSurfaceView)).getHolder();
    }

    @After
    public void close() throws InterruptedException {
        // Restored before the early return, so even a test that never opened the screen leaves the
        // global handler as it found it.
        Thread.setDefaultUncaughtExceptionHandler(uncaught);
        if (controller == null) return;
        // Matches the surfaceCreated calls made in open().
        for (SurfaceHolder.Callback c : surface().getCallbacks()) c.surfaceDestroyed(surface());
        controller.pause().stop().destroy();
        // The order loops share static state: ended here, so none sends its packet in the next test.
        new SerialPortOrderController();
        // Waits until no thread's stack holds a frame of SerialPortOrderController or of its
        // nested classes, since startsWith also matches names with a $ suffix.
        Await.until("the order loops to end", () -> Thread.getAllStackTraces().values().stream().noneMatch(stack ->
                Arrays.stream(stack).anyMatch(f -> f.getClassName().startsWith(SerialPortOrderController.class.getName()))));
    }

    private WifiManager wifi() {
        // The WifiManager held by the app's own WifiUtils, so shadow settings made through it are
        // what the app reads.
        return WifiUtils.getShare(app).wifiManager;
    }

    private void send(Intent intent) {
        app.sendBroadcast(intent);
        frame();
    }

    private void wifiOn(String connectedSsid) {
        wifi().setWifiEnabled(true);
        // Connection info is set before the state broadcast, so the receiver already sees this
        // SSID when Wi-Fi turns on.
        joined(connectedSsid);
        send(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_ENABLED));
    }

    private void scanFinds(String... ssids) {
        ScanResult[] found = new ScanResult[ssids.length];
        // Open networks with equal signal and channel, so the results differ only by SSID.
        for (int i = 0; i < ssids.length; i++) found[i] = ShadowScanResult.newInstance(ssids[i], "", "[ESS]", -50, 2412);
        shadowOf(wifi()).setScanResults(Arrays.asList(found));
        send(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
    }

    private void joined(String ssid) {
        // Only the SSID changes here; the app hears of the join only when network() broadcasts.
        shadowOf(wifi()).setConnectionInfo(new WifiInfo.Builder().setSsid(ssid.getBytes()).build());
    }

    private void network(DetailedState state) {
        // isConnected and the coarse state follow the detailed state: CONNECTED gives a connected,
        // up info, and anything else gives a disconnected, down one.
        boolean up = state == DetailedState.CONNECTED;
        send(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO,
                ShadowNetworkInfo.newInstance(state, ConnectivityManager.TYPE_WIFI, 0, up,
                        up ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED)));
    }

    private void link() throws Exception {
        wifiOn("FPV-WIFI-1A2B");
        network(DetailedState.CONNECTED);
        // isDoClean stays true until the car answers the id reset, so its clearing marks a linked,
        // ready car.
        run("id reset answered", () -> !SerialPortOrderController.isDoClean);
    }

    /** Waits for the car's answers, moving the clock on meanwhile. */
    private static void run(String what, BooleanSupplier done) throws InterruptedException {
        Await.until(what, () -> {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            return done.getAsBoolean();
        });
    }

    private static void taken(int orders) throws InterruptedException {
        // Moves no clock: it waits on packets that the order-loop threads send, e.g. taken(2)
        // after a two-row Go.
        Await.until(orders + " orders taken", () -> wifination.log().size() == orders);
    }

    private static boolean idle() {
        // 0 is idle; after a Stop, runsTheProgramOrderByOrder waits for 2, the paused state.
        return SerialPortOrderController.getOrderState() == 0;
    }

    private void click(int id) {
        car.findViewById(id).performClick();
        frame();
    }

    private Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** Links, programs forward 100 and backward 50, presses Go and waits for both orders. */
    private void startTwoOrders() throws Exception {
        open();
        link();
        enter(R.id.program_btn_forward, "100");
        enter(R.id.program_btn_backward, "50");
        click(R.id.car_control_btn_go);
        taken(2);
    }

    private void enter(int button, String value) {
        click(button);
        submit(value);
    }

    private void submit(String value) {
        ((EditText) dialog().findViewById(R.id.dialogEdit)).setText(value);
        press(R.id.dialogSubmit);
    }

    private void press(int dialogButton) {
        dialog().findViewById(dialogButton).performClick();
        frame();
    }

    private void onOff(int button, int choice) {
        click(button);
        // choice is a button in the dialog that the first click opened, e.g. dialogBtnOn.
        press(choice);
    }

    private ListView list() {
        return car.findViewById(R.id.programmingListView);
    }

    private void select(int row) {
        // Item click with no row view; the position and the id are both the row index.
        list().performItemClick(null, row, row);
        frame();
    }

    private String row(int i) {
        // Builds a fresh row view from the adapter, so a row's text reads the same whether or not
        // the ListView has laid it out.
        return ((TextView) list().getAdapter().getView(i, null, list()).findViewById(R.id.actionText)).getText().toString();
    }

    private boolean done(int i) {
        return ((ProgrammingPojo) list().getAdapter().getItem(i)).isExecute();
    }

    private int icon(int id) {
        // Robolectric records the resource a drawable was created from, so a button's current
        // image is compared by resource id.
        return shadowOf(((ImageButton) car.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void joinsTheCarsNetworkAndResetsTheOrderId() throws Exception {
        open();
        // On a network that is not the car's, the app starts searching, as the toast shows.
        wifiOn("HomeNet");
        assertTrue(ShadowToast.showedToast("开始搜索设备"));

        scanFinds("HomeNet", "FPV-WIFI-1A2B");
        // The app adds the car's network and enables it; its id is then matched in the configured
        // list, where the SSID is stored in quotes.
        int joining = shadowOf(wifi()).getLastEnabledNetwork().first;
        assertTrue(wifi().getConfiguredNetworks().stream()
                .anyMatch(c -> c.networkId == joining && c.SSID.equals("\"FPV-WIFI-1A2B\"")));

        joined("FPV-WIFI-1A2B");
        network(DetailedState.CONNECTED);
        // A white Wi-Fi image marks the link; later tests expect the grey one when there is no
        // link.
        assertEquals(R.drawable.mooncar_pic_wifi_withe, icon(R.id.wifi_btn));
        assertTrue(ShadowToast.showedToast("设备连接成功"));
        run("id reset answered", () -> !SerialPortOrderController.isDoClean);
        // The id reset is the only packet sent so far.
        assertEquals(List.of("66 00 00 00 00 00 00 99"), wifination.log());
        click(R.id.program_btn_forward);
        // Once the car is linked, program buttons open their value dialog.
        assertTrue(dialog().isShowing());
    }

    @Test
    public void buildsAProgramAndPlansItsRoute() throws Exception {
        List<Throwable> drawErrors = new CopyOnWriteArrayList<>();
        // Errors thrown on the route-drawing thread are collected here instead of ending the run.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> drawErrors.add(e));
        open();
        link();
        Thread.sleep(600); // MastStateControl takes the car's sail state 500 ms after linking
        // 300 is over the bound, so the row is clamped to 200, as the toast says.
        enter(R.id.program_btn_forward, "300");
        assertTrue(ShadowToast.showedToast("已超出边界，自动修正为：200"));
        enter(R.id.program_btn_backward, "30");
        // 400 is outside 1 to 360, so the dialog stays open and submit("90") reuses it.
        enter(R.id.program_btn_turn_left, "400");
        assertTrue(ShadowToast.showedToast("请输入 1 ~ 360 范围内的数字"));
        submit("90");
        enter(R.id.program_btn_turn_right, "45");

        // The mast is refused before the sails are open; dialogCancle closes that dialog.
        onOff(R.id.program_btn_mast, R.id.dialogBtnOn);
        assertTrue(ShadowToast.showedToast("请先开启右帆"));
        press(R.id.dialogCancle);
        onOff(R.id.program_btn_left_sail, R.id.dialogBtnOn);
        onOff(R.id.program_btn_right_sail, R.id.dialogBtnOn);
        onOff(R.id.program_btn_mast, R.id.dialogBtnOn);
        // A second mast press right after the first only warns and adds no row, leaving seven
        // rows.
        click(R.id.program_btn_mast);
        assertTrue(ShadowToast.showedToast("连续开关帆板或桅杆容易损坏设备哦！"));

        // With row 0 selected, insert puts a forward 10 cm before it, making eight rows; the final
        // list expects the clamped 200 cm row to read 190.
        select(0);
        click(R.id.program_btn_insert);
        press(R.id.dialog_forward_btn);
        submit("10");

        // Row 5 is the left sail; a sail row deleted out of order is refused.
        select(5);
        click(R.id.program_btn_delete);
        assertTrue(ShadowToast.showedToast("只能按顺序删除桅杆帆板命令，否则将损坏设备"));
        // Row 7 is the mast, the last of the eight rows, so its delete goes through and seven rows
        // remain.
        select(7);
        click(R.id.program_btn_delete);
        assertEquals(7, list().getAdapter().getCount());
        assertEquals(Arrays.asList("01.前进 10cm", "02.前进 190cm", "03.后退 30cm", "04.左转 90°",
                "05.右转 45°", "06.左帆 开", "07.右帆 开"),
                Arrays.asList(row(0), row(1), row(2), row(3), row(4), row(5), row(6)));
        Thread.sleep(200); // the last route drawing, on its own thread, gets no canvas here
        assertEquals(List.of(), drawErrors);
    }

    @Test
    public void runsTheProgramOrderByOrder() throws Exception {
        open();
        link();
        click(R.id.video_btn_360);
        // The 360 turn must end before a program runs.
        run("360 done", MoonCarTest::idle);

        enter(R.id.program_btn_forward, "40");
        enter(R.id.program_btn_turn_right, "11");
        click(R.id.car_control_btn_go);
        // While a run is going, editing and the 360 are both refused.
        click(R.id.program_btn_forward);
        assertTrue(ShadowToast.showedToast("命令执行中，无法编辑命令"));
        click(R.id.video_btn_360);
        assertTrue(ShadowToast.showedToast("请停止命令后再进行操作"));
        assertFalse(done(0));
        run("program done", () -> done(1) && idle());
        assertTrue(done(0));
        // The log keeps every packet since linking, in the order sent, starting with the id reset.
        assertEquals(List.of("66 00 00 00 00 00 00 99", "66 02 00 04 68 01 6f 99",
                "66 03 01 01 28 00 2b 99", "66 04 01 04 0b 00 0a 99"), wifination.log());

        enter(R.id.program_btn_forward, "100");
        click(R.id.car_control_btn_go);
        // The new forward row is the fifth packet; Stop then pauses the run before that row is
        // marked done.
        taken(5);
        click(R.id.car_control_btn_stop);
        run("paused", () -> SerialPortOrderController.getOrderState() == 2);
        assertFalse(done(2));
        // A second Stop resumes the paused run.
        click(R.id.car_control_btn_stop);
        run("resumed and done", () -> done(2) && idle());

        click(R.id.car_control_btn_clean);
        run("cleared", MoonCarTest::idle);
        assertEquals(0, list().getAdapter().getCount());
        // Entries 4 to 7 are the 100 cm forward order and the three packets sent after it, up to
        // and including the clean.
        assertEquals(List.of("66 05 01 01 64 00 61 99", "66 06 02 00 00 00 04 99",
                "66 07 01 01 00 00 07 99", "66 08 03 00 00 00 0b 99"), wifination.log().subList(4, 8));
    }

    @Test
    public void anObstacleStopsTheRun() throws Exception {
        startTwoOrders();
        EventBus.getDefault().post(new byte[]{0x66, 2, 0x03}, "GetWifiSendData");
        // The warning image is set during the post itself, while the toast needs a frame to show.
        assertEquals(R.drawable.mooncar_error_light, icon(R.id.video_btn_reduce));
        frame();
        assertTrue(ShadowToast.showedToast("前方发现障碍物，请移除障碍物后再进行操作"));
        assertTrue(idle());
        // The run stops with row 1 not done.
        assertFalse(done(1));
        select(0);
        // Executed rows can't be deleted, and no row can be inserted before them.
        click(R.id.program_btn_delete);
        assertTrue(ShadowToast.showedToast("不能删除已经执行的命令"));
        click(R.id.program_btn_insert);
        assertTrue(ShadowToast.showedToast("不能再已执行命令前插入命令"));
        // The warning image reverts on the clock, and the log still holds only two packets, so
        // nothing was resent.
        run("obstacle gone", () -> icon(R.id.video_btn_reduce) == R.drawable.control_05_0110_cut);
        assertEquals(2, wifination.log().size());
    }

    @Test
    public void takesPhotosRecordsAndSwitchesTheVideo() {
        // Storage must be mounted for the photo and video folders to be written.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        open();
        File pictures = new File(Environment.getExternalStorageDirectory(), "TuXingWenHua/picture");
        click(R.id.video_btn_picture);
        File[] photos = pictures.listFiles();
        assertEquals(1, photos.length);
        assertTrue(photos[0].length() > 0);
        // The last broadcast asks the media scanner to index the new photo.
        Intent scan = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(photos[0].getPath(), scan.getData().getPath());

        click(R.id.video_btn_video);
        assertTrue(ShadowToast.showedToast("开始录制"));
        // Recording creates its file as soon as it starts.
        assertEquals(1, new File(Environment.getExternalStorageDirectory(), "TuXingWenHua/video").listFiles().length);
        click(R.id.video_btn_video);
        assertTrue(ShadowToast.showedToast("录制完成"));

        View video = car.findViewById(R.id.videoView);
        // The switch toggles the video view between visible and gone, with a matching on or off
        // image.
        click(R.id.video_btn_switch);
        assertEquals(View.VISIBLE, video.getVisibility());
        assertEquals(R.drawable.control_05_0110_on, icon(R.id.video_btn_switch));
        click(R.id.video_btn_switch);
        assertEquals(View.GONE, video.getVisibility());
        assertEquals(R.drawable.control_05_0110_off, icon(R.id.video_btn_switch));
    }

    @Test
    public void leavingTheScreenEndsTheRunAndAnInsertWithNoSelectionAppends() throws Exception {
        startTwoOrders();
        // Pausing the screen ends the run after the first order: two packets, row 0 done and row 1
        // not.
        controller.pause();
        assertTrue(idle());
        assertTrue(done(0));
        assertFalse(done(1));
        assertEquals(2, wifination.log().size());
        controller.resume();

        // Go after resuming runs only the remaining row.
        click(R.id.car_control_btn_go);
        run("rest done", () -> done(1) && idle());
        Thread.sleep(600); // MastStateControl takes the car's sail state 500 ms after linking
        // With no row selected, insert appends the new sail row at the end, numbered 03.
        click(R.id.program_btn_insert);
        press(R.id.dialog_btn_left_sail);
        press(R.id.dialogBtnOn);
        assertEquals(3, list().getAdapter().getCount());
        assertEquals("03.左帆 开", row(2));
    }

    @Test
    public void photoAndRecordFailWithoutExternalStorage() {
        // With storage unmounted, both the photo and the recording fail with a toast.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        open();
        click(R.id.video_btn_picture);
        assertTrue(ShadowToast.showedToast("拍照失败了"));
        click(R.id.video_btn_video);
        assertTrue(ShadowToast.showedToast("录制失败了"));
    }

    @Test
    public void aTurnCutShortByTheLinkLeavesTheNextRunWhole() throws Exception {
        open();
        link();
        click(R.id.video_btn_360);
        // The link drops during the 360 turn; after relinking, both program rows must still
        // complete, which run() waits for.
        network(DetailedState.DISCONNECTED);
        link();
        enter(R.id.program_btn_forward, "100");
        enter(R.id.program_btn_backward, "50");
        click(R.id.car_control_btn_go);
        run("both orders done", () -> done(1) && idle());
    }

    @Test
    public void keepsTheCarsNetworkAndLosingItStopsTheModule() throws Exception {
        open();
        link();
        click(R.id.video_btn_360); // the link drops mid-turn, with no program
        network(DetailedState.DISCONNECTED);
        assertTrue(idle());
        link();
        // link() joins the car's own SSID, so no search starts at either link.
        assertFalse(ShadowToast.showedToast("开始搜索设备"));
        enter(R.id.program_btn_forward, "100");
        click(R.id.car_control_btn_go);
        taken(2);
        // Losing the link mid-run logs a stop as the third entry, greys the Wi-Fi image and leaves
        // the run idle with row 0 done.
        network(DetailedState.DISCONNECTED);
        assertEquals(R.drawable.mooncar_pic_wifi_grey, icon(R.id.wifi_btn));
        assertEquals("stop", wifination.log().get(2));
        assertTrue(idle());
        assertTrue(done(0));
        click(R.id.car_control_btn_go);
        // Go is then refused because the car is no longer linked.
        assertTrue(ShadowToast.showedToast("设备尚未连接，无法执行命令"));
    }

    @Test
    public void refusesCarOrdersUntilTheCarIsLinked() throws Exception {
        open();
        // Before linking, clean, Go, 360 and mast are all refused.
        click(R.id.car_control_btn_clean);
        click(R.id.car_control_btn_go);
        assertTrue(ShadowToast.showedToast("设备尚未连接，无法执行命令"));
        click(R.id.video_btn_360);
        assertTrue(ShadowToast.showedToast("请链接设备后再进行操作"));
        click(R.id.program_btn_mast);
        assertTrue(ShadowToast.showedToast("请先连接设备"));
        wifiOn("HomeNet");
        scanFinds("HomeNet");
        // A scan that finds no car network gives the no-device toast.
        assertTrue(ShadowToast.showedToast("没有找到设备网络，请检查设备上电情况"));
        network(DetailedState.CONNECTED);
        assertEquals(R.drawable.mooncar_pic_wifi_grey, icon(R.id.wifi_btn));
        // A connection to the home network keeps the image grey and starts no id reset, so
        // isDoClean stays false.
        assertFalse(SerialPortOrderController.isDoClean);
    }
}
