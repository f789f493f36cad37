/*
 * Drives MainActivity's JavaScript bridge under Robolectric the way the page does. Each test
 * builds the activity, takes the object its web view registered under the name "android", and
 * calls one bridge method from a separate thread. The helper that makes the call waits for that
 * thread and rethrows anything it threw. It then runs the main looper, so UI work the bridge
 * posted has happened before the test looks. Answers are read from the last script the web view
 * evaluated, or from the next activity started; later calls overwrite or consume both, so each
 * test asserts right after the call it checks.
 */
package com.evrenor.evrenor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evrenor.evrenor.KaiTuoZheOne.KTZ_MainActivity;
import com.evrenor.evrenor.PioneerOne.PoMainActivity;
import com.evrenor.evrenor.PioneerOne.PoTrjMainActivity;
import com.evrenor.evrenor.PioneerOne.PoZppcMainActivity;
import com.evrenor.evrenor.mooncar.MainActivity_MoonCar;
import com.evrenor.evrenor.wxapi.WXEntryActivity;
import com.scanz.scanz.zbar.ScanzCaptureActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

/** The page's calls on the bridge object "android", made on a thread of their own as the web view does. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityBridgeTest {

    @Rule
    public final AppServerRule server = new AppServerRule();

    /**
     * Rebuilt by open() before each test, and again inside a test that changes the device
     * configuration.
     */
    private MainActivity activity;
    private WebView web;

    @Before
    public void open() {
        // setup() takes the activity through create, start, resume and a visible window, so layout
        // listeners and the web view are in place before any bridge call.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The webView id names a container, not the WebView itself; the WebView is its first
        // child, so this cast fails if the layout puts anything before it.
        web = (WebView) ((ViewGroup) activity.findViewById(R.id.webView)).getChildAt(0);
    }

    private void page(Consumer<MainActivity> call) throws InterruptedException {
        // The registered bridge object is cast to MainActivity, so bridge methods are called on
        // that type directly.
        MainActivity android = (MainActivity) shadowOf(web).getJavascriptInterface("android");
        AtomicReference<Throwable> error = new AtomicReference<>();
        // The thread takes the name of the web view's bridge thread, so code under test finds
        // itself off the main thread as it would in the app.
        Thread bridge = new Thread(() -> call.accept(android), "JavaBridge");
        // An exception on another thread would not fail the test, so it is kept here and rethrown
        // as an AssertionError once the thread has joined.
        bridge.setUncaughtExceptionHandler((t, e) -> error.set(e));
        bridge.start();
        bridge.join();
        if (error.get() != null) throw new AssertionError(error.get());
        // Bridge methods hand UI work to the main looper; idling it runs those posts so that js()
        // and started() show their effect.
        ShadowLooper.idleMainLooper();
    }

    private String js() {
        // Only the latest script counts, because each bridge answer replaces the one before it.
        return shadowOf(web).getLastEvaluatedJavascript();
    }

    private Intent started() {
        // Each call consumes one started intent and returns null once none is left, which the
        // tests use to prove nothing else was started.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void setFullSrceenDropsAndRestoresTheStatusBarPadding() throws Exception {
        // Padding is read on rootLayout's parent, the view whose top padding the full-screen
        // switch changes.
        View root = (View) activity.findViewById(R.id.rootLayout).getParent();
        int bar = activity.getResources().getDimensionPixelSize(
                activity.getResources().getIdentifier("status_bar_height", "dimen", "android"));
        // With a zero bar the final check would pass even if nothing were restored.
        assertTrue(bar > 0);
        page(a -> a.setFullSrceen("1"));
        int full = root.getPaddingTop();
        page(a -> a.setFullSrceen("0"));
        // The check is relative: with a 24 px bar and 0 px padding in full screen, switching back
        // must give 24 px.
        assertEquals(full + bar, root.getPaddingTop());
    }

    @Test
    public void getAppVersionAnswersTheManifestVersion() throws Exception {
        // The answer passes the version name first and the version code second, both as strings.
        page(MainActivity::getAppVersion);
        assertEquals("javascript:getAppVersion(\"1.0.0\",\"1\")", js());
    }

    @Test
    @Config(qualifiers = "zh-rCN")
    public void isZhongWenAnswersTheSystemLanguage() throws Exception {
        page(MainActivity::isZhongWen);
        assertEquals("javascript:isZhongWen(\"1\")", js());
        // setQualifiers only affects activities built after it, so open() rebuilds the activity
        // and its web view to read the English locale.
        RuntimeEnvironment.setQualifiers("en-rUS");
        open();
        page(MainActivity::isZhongWen);
        assertEquals("javascript:isZhongWen(\"0\")", js());
    }

    @Test
    public void wxExistenceAnswersInstalled() throws Exception {
        // Here the check answers "1", meaning installed, passed back as a string.
        page(MainActivity::wxExistence);
        assertEquals("javascript:wxExistence(\"1\")", js());
    }

    @Test
    public void actionCallOpensTheDialer() throws Exception {
        // The number goes into a tel: URI on ACTION_DIAL, which opens the dialer with the number
        // filled in instead of placing the call.
        page(a -> a.actionCall("10086"));
        Intent dial = started();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:10086", dial.getDataString());
    }

    @Test
    public void openUrlOffersTheBrowsersOrSaysThereIsNone() throws Exception {
        page(a -> a.openUrl("https://www.example.com/"));
        // With no activity able to view an https URL, nothing is started and the page gets only
        // the toast.
        assertNull(started());
        assertEquals("没有匹配的选项", ShadowToast.getTextOfLatestToast());

        ComponentName browser = new ComponentName("com.example.browser", "com.example.browser.Main");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        // Implicit activity intents carry CATEGORY_DEFAULT, so the filter must list it for the
        // package manager to match the browser.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("https");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(browser, filter);
        page(a -> a.openUrl("https://www.example.com/"));
        // With a browser present, the view intent is wrapped in a chooser rather than started
        // directly.
        Intent chooser = started();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://www.example.com/", view.getDataString());
    }

    @Test
    public void finishAppGoesHome() throws Exception {
        // Going home starts the home intent and leaves this activity running, so the app moves to
        // the background instead of closing.
        page(MainActivity::finishApp);
        Intent home = started();
        assertEquals(Intent.ACTION_MAIN, home.getAction());
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void startOtherWebAndShowClauseOpenTheirPages() throws Exception {
        // The flag extra tells WebviewActivity what to show: 2 for a given URL with an empty
        // title, 0 and 1 for the bundled service and privacy pages with their titles.
        page(a -> a.startOtherWeb("https://www.example.com/"));
        assertPage(2, "https://www.example.com/", "");
        page(a -> a.showClause("0"));
        assertPage(0, "file:///android_asset/clauseHtml/serviceClause.html", "用户协议");
        page(a -> a.showClause("1"));
        assertPage(1, "file:///android_asset/clauseHtml/privateClause.html", "隐私条款");
    }

    /**
     * Checks that the next started intent targets WebviewActivity with the given flag, then builds
     * that activity from it and reads the URL its web view loaded and its title text.
     */
    private void assertPage(int flag, String url, String title) {
        Intent intent = started();
        assertEquals(WebviewActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(flag, intent.getIntExtra("flag", -1));
        Activity page = Robolectric.buildActivity(WebviewActivity.class, intent).setup().get();
        assertEquals(url, shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadedUrl());
        assertEquals(title, ((TextView) page.findViewById(R.id.titleTV)).getText().toString());
    }

    @Test
    @Config(qualifiers = "zh-rCN")
    public void backKeyIsHandedToThePage() {
        // Down and up are both sent, as a real key press makes them; the page is told through
        // onBackCilck() and the activity stays open, leaving the page to decide what back does.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        ShadowLooper.idleMainLooper();
        assertEquals("javascript:onBackCilck()", js());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void softKeyboardShowAndHideReachThePage() {
        Display display = ShadowDisplay.getDefaultDisplay();
        View decor = activity.getWindow().getDecorView();
        int height = display.getHeight();
        float density = activity.getResources().getDisplayMetrics().density;
        // Shrinking the display by 300 px takes the place of the keyboard; the relayout makes the
        // activity measure the change.
        shadowOf(display).setHeight(height - 300);
        decor.requestLayout();
        ShadowLooper.idleMainLooper();
        // The height reaches the page in dp, rounded: 300 px at density 2.0 gives 300 / 2 + 0.5 =
        // 150.5, cast to 150.
        assertEquals("javascript:keyBoardState(\"1\",\"" + (int) (300 / density + 0.5f) + "\")", js());
        shadowOf(display).setHeight(height);
        decor.requestLayout();
        ShadowLooper.idleMainLooper();
        // On hide the state is "0" while the height still carries the keyboard's last height.
        assertEquals("javascript:keyBoardState(\"0\",\"" + (int) (300 / density + 0.5f) + "\")", js());
    }

    @Test
    public void goScanHandsTheScannedTextToThePage() throws Exception {
        // The scanner is started for a result, and its text reaches the page later through the
        // result callback.
        page(MainActivity::goScan);
        ShadowActivity.IntentForResult scan = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(ScanzCaptureActivity.class.getName(), scan.intent.getComponent().getClassName());
        Activity scanner = Robolectric.buildActivity(ScanzCaptureActivity.class, scan.intent).setup().get();
        // The scanner's content is a form with a text field first and a button second; clicking
        // the button finishes it with the field's text as its result.
        LinearLayout form = (LinearLayout) ((ViewGroup) scanner.findViewById(android.R.id.content)).getChildAt(0);
        ((EditText) form.getChildAt(0)).setText("EVR-42");
        form.getChildAt(1).performClick();
        assertTrue(scanner.isFinishing());
        // Handing the scanner's result code and intent back to the activity runs its result
        // handling, which writes the text into goScan().
        shadowOf(activity).receiveResult(scan.intent, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        assertEquals("javascript:goScan(\"EVR-42\")", js());
    }

    @Test
    public void getPersonalLocationReportsOnceContinuouslyAndStops() throws Exception {
        // Granted up front so the location call does not stop at a permission prompt.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_LOCATION_EXTRA_COMMANDS);
        LocationManager manager = activity.getSystemService(LocationManager.class);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);

        // Mode "0" reports once: the first location reaches the page, and a newer one five seconds
        // later does not.
        fix(manager, 31.25, 121.5);
        page(a -> a.getPersonalLocation("0"));
        // Coordinates use Java's double formatting, so 32.0 keeps its decimal; the two trailing
        // arguments stay empty in every mode.
        assertEquals("javascript:getPersonalLocation(\"31.25\",\"121.5\",\"\",\"\")", js());
        fix(manager, 31.5, 121.75);
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertEquals("javascript:getPersonalLocation(\"31.25\",\"121.5\",\"\",\"\")", js());

        // Mode "2" reports now and keeps reporting: the location set during the previous wait is
        // sent at once, and one set afterwards arrives within two seconds.
        page(a -> a.getPersonalLocation("2"));
        assertEquals("javascript:getPersonalLocation(\"31.5\",\"121.75\",\"\",\"\")", js());
        fix(manager, 32.0, 122.0);
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals("javascript:getPersonalLocation(\"32.0\",\"122.0\",\"\",\"\")", js());

        // Mode "1" stops the updates, so a new location and five more seconds leave the page's
        // last answer unchanged.
        page(a -> a.getPersonalLocation("1"));
        fix(manager, 33.0, 123.0);
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertEquals("javascript:getPersonalLocation(\"32.0\",\"122.0\",\"\",\"\")", js());
    }

    /**
     * Sets the GPS provider's last known location, stamped with the current time; the location
     * calls above read their answers from it.
     */
    private static void fix(LocationManager manager, double lat, double lng) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setTime(System.currentTimeMillis());
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
    }

    /** Lets WeChat (the stand-in) answer: runs the app's WXEntryActivity with the intent it was sent. */
    private void wechatAnswers() {
        // The share or sign-in call ends by starting the app's own WXEntryActivity; running it
        // through setup lets it handle the intent and finish itself, and idling the looper
        // delivers its answer to the page.
        Intent answer = started();
        assertEquals(WXEntryActivity.class.getName(), answer.getComponent().getClassName());
        assertTrue(Robolectric.buildActivity(WXEntryActivity.class, answer).setup().get().isFinishing());
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void weixinShareAnswersUnderItsOwnName() throws Exception {
        // The outcome comes back through a page function named after the bridge method, with "1".
        page(a -> a.weixinShare("0", "http://app.demo-server.example/"));
        wechatAnswers();
        assertEquals("javascript:weixinShare(\"1\")", js());
    }

    @Test
    public void weixinShareCodePicSendsThePageShotAfterADelay() throws Exception {
        // Robolectric's WebView engine never sets the view's frame (setFrame is the engine's): give it one
        ReflectionHelpers.setField(web, "mRight", 320);
        // A 320 x 400 frame gives the page shot a size to draw at.
        ReflectionHelpers.setField(web, "mBottom", 400);
        page(a -> a.weixinShareCodePic(0, 10));
        // Nothing is sent at once; the shot is taken in a delayed post, which the 300 ms idle
        // runs.
        assertNull(started());
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        wechatAnswers();
    }

    @Test
    public void wechatEmpowerHandsTheSignInCodeToThePage() throws Exception {
        page(MainActivity::wechatEmpower);
        wechatAnswers();
        // The sign-in answer is two groups of 32 hex digits joined by a dot; the message shows the
        // actual script if it differs.
        assertTrue(js(), js().matches("javascript:wechatEmpower\\(\"[0-9a-f]{32}\\.[0-9a-f]{32}\"\\)"));
    }

    @Test
    public void startAppOpensTheScreenOfEachId() throws Exception {
        // Bluetooth and location are granted so every id opens its screen without a prompt.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH,
                Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION);
        // Indexed by id - 1: ids 1 and 6 share one screen, as do ids 4 and 7, and they differ only
        // in their extras.
        Class<?>[] screens = {KTZ_MainActivity.class, MainActivity_MoonCar.class, PoTrjMainActivity.class,
                PoMainActivity.class, PoZppcMainActivity.class, KTZ_MainActivity.class, PoMainActivity.class};
        for (int id = 1; id <= 7; id++) {
            final String appId = String.valueOf(id);
            page(a -> a.startApp(appId));
            Intent intent = started();
            assertEquals(appId, screens[id - 1].getName(), intent.getComponent().getClassName());
            // AppType is 0 for id 1 and 1 for id 6; the default of -1 matches neither, so a
            // missing extra fails.
            if (id == 1 || id == 6) assertEquals(id == 6 ? 1 : 0, intent.getIntExtra("AppType", -1));
            // The default is the opposite of the expected value (true for id 4, false for id 7),
            // so the check only passes when the extra is present.
            if (id == 4 || id == 7) assertEquals(id == 7, intent.getBooleanExtra("isDanGang", id != 7));
        }
        // Exactly one screen per id: nothing else was started.
        assertNull(started());
    }

    @Test
    public void startAppRefusesUnknownIdsAndDeniedBluetooth() throws Exception {
        // An unknown id such as 9 opens nothing and shows the unused-control toast.
        page(a -> a.startApp("9"));
        assertEquals(activity.getString(R.string.currentCtrl_unuse), ShadowToast.getTextOfLatestToast());

        page(a -> a.startApp("1"));
        // With no permissions granted, id 1 asks for them; the test answers through the activity's
        // own callback with every permission denied.
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        int[] denied = new int[asked.requestedPermissions.length];
        Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, denied);
        ShadowLooper.idleMainLooper();
        assertEquals(activity.getString(R.string.permissionDenied_startApp), ShadowToast.getTextOfLatestToast());
        // The only activity started is the permission request itself; no screen follows the
        // denial.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", started().getAction());
        assertNull(started());
    }
}
