/*
 * Drives the app's account flows end to end under Robolectric, against a server reached through
 * the JVM proxy settings that AppServerRule sets for each test. Each test builds real activities,
 * types into their fields and clicks their buttons. It follows started intents with open and hands
 * results back with returnTo, so screens are chained by hand in the order the app starts them.
 * Background work is waited on with Await.until, which also runs the main looper. What reaches the
 * page is read as the last JavaScript evaluated on WebHelper's WebView, and the token is read from
 * local storage.
 */
package com.evrenor.evrenor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.evrenor.evrenor.tools.Helper.LocalStorageHelper;
import com.evrenor.evrenor.tools.Helper.LoginHelper;
import com.evrenor.evrenor.tools.QWebviewGroup.WebHelper;
import com.evrenor.evrenor.wxapi.WXEntryActivity;
import com.evrenor.evrenor.wxapi.WXPayEntryActivity;
import com.evrenor.server.AppServer;
import com.sun.net.httpserver.HttpServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

/** Accounts and server calls, through the login screens and MainActivity's page bridge. */
@RunWith(RobolectricTestRunner.class)
public class AccountsTest {

    /**
     * Starts the server and sets the proxy before each test, and undoes both after it. Each test
     * also uses its own phone number, ending in 401 to 408, so accounts registered in one test
     * stay apart from another's.
     */
    @Rule
    public final AppServerRule server = new AppServerRule();

    @Test
    public void smsLoginHandsTheTokenToThePage() throws Exception {
        // startLogin is called directly, as the page would call it through the bridge; it must
        // start LoginMainActivity, which open checks and then builds.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.startLogin();
        LoginMainActivity login = open(main, LoginMainActivity.class);
        type(login, R.id.phoneEdit, "13900000401");
        click(login, R.id.verificationBtn);
        // The countdown label appears once the code request is handled. One second later it reads
        // 59, and after 60 more seconds it is back to the request label.
        TextView ver = awaitCountDown(login);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("重发(59)", ver.getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60)); // ticks drift a little, as on a device
        assertEquals("获取验证码", ver.getText().toString());

        // Type "2" is the code type this login screen asks for; register uses "1", reset "3" and
        // bind "5".
        type(login, R.id.verificationEdit, AppServer.lastSmsCode("13900000401", "2"));
        click(login, R.id.actionBtn);
        // The screen finishes only after the login reply is handled, so the token is read after
        // this wait.
        Await.until("login", login::isFinishing);
        String token = storedToken();
        assertEquals(32, token.length());
        // Feeding the result back to MainActivity makes it call the page's startLogin with status
        // "1" and the new token.
        returnTo(main, login);
        assertEquals("javascript:startLogin(\"1\",\"" + token + "\")", lastJs());
    }

    @Test
    public void passwordLoginAndWrongAnswersShowTheServersMessage() throws Exception {
        // An account with a password is registered first, so the password branch has something to
        // match.
        register("13900000402", "secret2");
        LoginMainActivity login = loginScreen();
        type(login, R.id.phoneEdit, "13900000402");
        type(login, R.id.verificationEdit, "123456");
        // The screen starts in code mode, so a made-up code draws the server's wrong-code message
        // and the screen stays open.
        click(login, R.id.actionBtn);
        awaitToast("验证码错误");

        // Switching shows the password group and hides the code group; the phone typed earlier is
        // kept and is not typed again.
        click(login, R.id.changeLoginTypeBtn);
        assertEquals(View.VISIBLE, login.findViewById(R.id.pwdOutsideGroup).getVisibility());
        assertEquals(View.GONE, login.findViewById(R.id.verificationGroup).getVisibility());
        type(login, R.id.pwdEdit, "wrong2");
        click(login, R.id.actionBtn);
        awaitToast("手机号或密码错误");
        // A wrong password leaves the screen open for another try.
        assertFalse(login.isFinishing());

        type(login, R.id.pwdEdit, "secret2");
        click(login, R.id.actionBtn);
        Await.until("login", login::isFinishing);
        // On success the result intent carries the same token that was stored locally.
        assertEquals(storedToken(), shadowOf(login).getResultIntent().getStringExtra("token"));
    }

    @Test
    public void forgotPasswordThenLogInWithTheNewOne() throws Exception {
        register("13900000403", "oldpass3");
        LoginMainActivity login = loginScreen();
        click(login, R.id.changeLoginTypeBtn);
        // The forget button is clicked in password mode and starts the reset screen, whose title
        // is checked next.
        click(login, R.id.forgetBtn);
        LoginFunctionActivity reset = open(login, LoginFunctionActivity.class);
        assertEquals("忘记密码", ((TextView) reset.findViewById(R.id.titleTV)).getText().toString());
        type(reset, R.id.phoneEdit, "13900000403");
        click(reset, R.id.verificationBtn);
        TextView ver = awaitCountDown(reset);
        // Sixty-one seconds lets the 60-second countdown run out, so the button is visible and
        // labelled for a new request before fill asks again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals(View.VISIBLE, ver.getVisibility());
        assertEquals("获取验证码", ver.getText().toString());
        fill(reset, "13900000403", "3", "newpass3"); // asks for the code again
        // Passing the reset result back must not close the login screen; the user still logs in by
        // hand.
        returnTo(login, reset);
        assertFalse(login.isFinishing());

        type(login, R.id.phoneEdit, "13900000403");
        type(login, R.id.pwdEdit, "oldpass3");
        click(login, R.id.actionBtn);
        // The old password is refused once the reset is done.
        awaitToast("手机号或密码错误");
        type(login, R.id.pwdEdit, "newpass3");
        click(login, R.id.actionBtn);
        Await.until("login", login::isFinishing);
        assertEquals(storedToken(), shadowOf(login).getResultIntent().getStringExtra("token"));
    }

    @Test
    public void weChatLoginBindsAPhoneOnceThenLogsStraightIn() throws Exception {
        LoginMainActivity login = loginScreen();
        click(login, R.id.weixinBtn);
        open(login, WXEntryActivity.class);
        // The bind screen is started only after WXEntryActivity's work, so this polls until the
        // login screen has queued a start.
        Await.until("bind screen", () -> shadowOf(login).peekNextStartedActivity() != null);
        LoginFunctionActivity bind = open(login, LoginFunctionActivity.class);
        // func_type 2 selects the bind screen, which takes no passwords; that is why fill gets
        // null and code type "5".
        assertEquals(2, bind.getIntent().getIntExtra("func_type", -1));
        assertEquals("绑定手机号", ((TextView) bind.findViewById(R.id.titleTV)).getText().toString());
        fill(bind, "13900000404", "5", null);
        // The bind screen finishes with code 2. Handing that back makes the login screen finish
        // with code 1 and the stored token.
        assertEquals(2, shadowOf(bind).getResultCode());

        returnTo(login, bind);
        assertTrue(login.isFinishing());
        assertEquals(1, shadowOf(login).getResultCode());
        assertEquals(storedToken(), shadowOf(login).getResultIntent().getStringExtra("token"));

        // Second WeChat login on a new MainActivity: the phone is already bound, so login finishes
        // without queuing the bind screen, and the server maps the stored token to that phone.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.startLogin();
        LoginMainActivity again = open(main, LoginMainActivity.class);
        click(again, R.id.weixinBtn);
        open(again, WXEntryActivity.class);
        Await.until("login", again::isFinishing);
        assertNull(shadowOf(again).peekNextStartedActivity());
        String token = storedToken();
        assertEquals("13900000404", AppServer.tokenOwner(token));
        returnTo(main, again);
        assertEquals("javascript:startLogin(\"1\",\"" + token + "\")", lastJs());
    }

    @Test
    public void clausesOpenTheBundledPagesAndBackReturnsTokenOne() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.startLogin();
        LoginMainActivity login = open(main, LoginMainActivity.class);
        // Each row pairs an asset name with the title the page must show; buttons[i] opens
        // clauses[i].
        String[][] clauses = {{"serviceClause", "用户协议"}, {"privateClause", "隐私条款"}};
        int[] buttons = {R.id.serviceClauseBtn, R.id.privacyClauseBtn};
        for (int i = 0; i < 2; i++) {
            click(login, buttons[i]);
            WebviewActivity page = open(login, WebviewActivity.class);
            String path = "clauseHtml/" + clauses[i][0] + ".html";
            // AssetManager.open throws when the file is missing, so this proves the bundled page
            // exists before its URL is compared.
            page.getAssets().open(path).close();
            assertEquals("file:///android_asset/" + path, shadowOf(page.mWebView).getLastLoadedUrl());
            assertEquals(clauses[i][1], ((TextView) page.findViewById(R.id.titleTV)).getText().toString());
            click(page, R.id.toBackBtn);
            assertTrue(page.isFinishing());
        }
        // Backing out without logging in returns "1" as the token, which reaches the page with
        // status "0".
        click(login, R.id.toBackBtn);
        assertEquals("1", shadowOf(login).getResultIntent().getStringExtra("token"));
        returnTo(main, login);
        assertEquals("javascript:startLogin(\"0\",\"1\")", lastJs());
    }

    @Test
    public void pageGetsTheTokenAndLogoutEndsIt() throws Exception {
        register("13900000405", "secret5");
        // register stored a token, so the new MainActivity already has a session to report.
        String token = storedToken();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.getLoginToken();
        assertEquals("javascript:getLoginToken(\"" + token + "\")", lastJs());
        main.logout();
        // logout clears the stored token in the background, hence the wait.
        Await.until("logout", () -> storedToken().isEmpty());
        main.getLoginToken();
        assertEquals("javascript:getLoginToken(\"\")", lastJs());

        LoginHelper.saveLoginData(main, token); // the ended token: the server asks to log in again
        main.startPay("order5", "1", "1");
        // The payment reply follows a server call, so awaitJs polls for the page's call rather
        // than reading lastJs once.
        awaitJs("javascript:startPay(\"0\",\"登录已失效，请重新登录\")");
    }

    @Test
    public void newerVersionOnServerShowsUpdateDialogThatDownloads() throws Exception {
        // The server reports a newer version, so MainActivity's start-up check shows the update
        // dialog. The finally block restores 1.0.0 so later tests see no dialog.
        AppServer.setLatestVersion(2, "1.1.0");
        try {
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            Await.until("update dialog", () -> ShadowDialog.getLatestDialog() != null);
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            TextView title = dialog.findViewById(R.id.tvUpdateTitle);
            assertTrue(title.getText().toString().endsWith("1.1.0"));
            dialog.findViewById(R.id.btnUpdate).performClick();
            Await.until("download", () -> shadowOf(main).peekNextStartedActivity() != null);
            Intent install = shadowOf(main).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, install.getAction());
            // The install intent's data path names the downloaded file, which must hold 64 * 1024
            // = 65536 bytes.
            assertEquals(64 * 1024, new File(install.getData().getPath()).length());
            assertFalse(dialog.isShowing());
        } finally {
            AppServer.setLatestVersion(1, "1.0.0");
        }
    }

    @Test
    public void bothPayWaysReportUnpaidToThePage() throws Exception {
        register("13900000406", "secret6");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Way "1" goes through WeChat: the pay screen is opened, and its outcome reaches the page
        // as status "0" with "-2". Way "2" reports the cancel message instead.
        main.startPay("order6", "1", "1");
        Await.until("WeChat pay", () -> shadowOf(main).peekNextStartedActivity() != null);
        open(main, WXPayEntryActivity.class);
        awaitJs("javascript:startPay(\"0\",\"-2\")");
        main.startPay("order7", "2", "1");
        awaitJs("javascript:startPay(\"0\",\"支付取消\")");
    }

    @Test
    public void refusalsKeepTheScreenAndShowWhy() throws Exception {
        LoginMainActivity login = loginScreen();
        // A five-digit phone is refused with a format toast, and the button keeps its request
        // label, so no countdown started.
        type(login, R.id.phoneEdit, "12345");
        click(login, R.id.verificationBtn);
        awaitToast("手机号格式不正确");
        assertEquals("获取验证码", ((TextView) login.findViewById(R.id.verificationBtn)).getText().toString());

        // func_type 1 builds the reset screen directly, without going through the login screen.
        Intent resetIntent = new Intent(login, LoginFunctionActivity.class).putExtra("func_type", 1);
        LoginFunctionActivity reset = Robolectric.buildActivity(LoginFunctionActivity.class, resetIntent).setup().get();
        type(reset, R.id.phoneEdit, "13900000407");
        type(reset, R.id.verificationEdit, "123456");
        type(reset, R.id.pwdEdit, "newpass7");
        type(reset, R.id.pwd2Edit, "newpass8");
        click(reset, R.id.actionBtn);
        // No wait is needed, because the mismatch toast is already there right after the click,
        // before any server reply.
        assertEquals("两次密码不相同，请重新输入", ShadowToast.getTextOfLatestToast());
        type(reset, R.id.pwd2Edit, "newpass7");
        click(reset, R.id.actionBtn);
        awaitToast("验证码错误");
        assertFalse(reset.isFinishing());

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Logging out with a token the server does not know still clears the stored token.
        LoginHelper.saveLoginData(main, "unknown");
        main.logout();
        Await.until("forgotten", () -> storedToken().isEmpty());
    }

    @Test
    public void aWifiSignInPageInPlaceOfTheServerIsANetworkError() throws Exception {
        AtomicReference<Throwable> crash = new AtomicReference<>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // Exceptions from any thread are collected instead of ending the run; the test closes by
        // asserting that none occurred.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> crash.set(e)); // on a device: the app dies
        List<String> asked = new CopyOnWriteArrayList<>();
        // The portal takes over http.proxyPort, so every app request in the try block gets its
        // HTML page instead of a server answer.
        HttpServer portal = portal(asked);
        try {
            LoginMainActivity login = loginScreen();
            type(login, R.id.phoneEdit, "13900000408");
            networkError(login, R.id.verificationBtn);
            type(login, R.id.verificationEdit, "123456");
            networkError(login, R.id.actionBtn);
            // Only the register screen's code button is clicked here; all three screens submit and
            // must show the network error.
            for (int func = 0; func < 3; func++) { // register, reset, bind
                LoginFunctionActivity screen = Robolectric.buildActivity(LoginFunctionActivity.class,
                        new Intent().putExtra("func_type", func)).setup().get();
                type(screen, R.id.phoneEdit, "13900000408");
                if (func == 0) networkError(screen, R.id.verificationBtn);
                type(screen, R.id.verificationEdit, "123456");
                type(screen, R.id.pwdEdit, "secret8");
                type(screen, R.id.pwd2Edit, "secret8");
                networkError(screen, R.id.actionBtn);
                assertFalse(screen.isFinishing());
            }

            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            // Waits until the start-up version check has hit the portal, so its failure happens
            // while crash is being watched.
            Await.until("the version check", () -> asked.contains("/index.php/api/v1/getVersion"));
            main.startPay("order8", "1", "1");
            awaitJs("javascript:startPay(\"0\",\"网络连接出错\")");
            // No thread may have thrown while parsing the HTML answers.
            assertNull(crash.get());
        } finally {
            portal.stop(0);
            // The handler is restored here; AppServerRule clears the proxy properties after the
            // test.
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    // ---- helpers

    /** A Wi-Fi sign-in page in the way, as the proxy: it answers every plain-HTTP request with its HTML. */
    static HttpServer portal(List<String> asked) throws IOException {
        // Port 0 picks a free loopback port, and a backlog of 0 uses the system default.
        HttpServer portal = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        portal.createContext("/", ex -> {
            byte[] page = "<html><body>请先登录无线网络</body></html>".getBytes(StandardCharsets.UTF_8);
            // The request body is read before the reply, so the client's upload is taken in full.
            ex.getRequestBody().readAllBytes();
            ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            ex.sendResponseHeaders(200, page.length);
            ex.getResponseBody().write(page);
            ex.close();
            // The path is recorded after the exchange is closed, so a caller who sees it knows the
            // answer was sent.
            asked.add(ex.getRequestURI().getPath());
        });
        portal.start();
        // Only the port changes; the http.proxyHost that AppServerRule set still points to
        // loopback.
        System.setProperty("http.proxyPort", String.valueOf(portal.getAddress().getPort()));
        return portal;
    }

    private static void networkError(Activity screen, int button) throws InterruptedException {
        // Toasts are reset first, so the awaited network-error text must come from this click and
        // not an earlier one.
        ShadowToast.reset();
        click(screen, button);
        awaitToast("网络连接出错");
    }

    private static LoginMainActivity loginScreen() {
        return Robolectric.buildActivity(LoginMainActivity.class).setup().get();
    }

    /** Registers through the register screen (func_type 0); its token is stored. */
    private static void register(String phone, String pwd) throws InterruptedException {
        // Uses code type "1" and types the password into both fields.
        fill(Robolectric.buildActivity(LoginFunctionActivity.class).setup().get(), phone, "1", pwd);
        // An empty value would mean registration stored no token.
        assertNotEquals("", storedToken());
    }

    /** Fills a LoginFunctionActivity: phone, the SMS code it asks for, passwords; then acts. */
    private static void fill(Activity screen, String phone, String smsType, String pwd) throws InterruptedException {
        type(screen, R.id.phoneEdit, phone);
        click(screen, R.id.verificationBtn);
        // Waits for the countdown, so the code has been issued before it is read from the server.
        awaitCountDown(screen);
        type(screen, R.id.verificationEdit, AppServer.lastSmsCode(phone, smsType));
        if (pwd != null) {
            type(screen, R.id.pwdEdit, pwd);
            type(screen, R.id.pwd2Edit, pwd);
        }
        click(screen, R.id.actionBtn);
        // Every flow that uses fill ends with the screen finishing; otherwise this times out after
        // ten seconds.
        Await.until("result", screen::isFinishing);
    }

    private static TextView awaitCountDown(Activity screen) throws InterruptedException {
        TextView ver = screen.findViewById(R.id.verificationBtn);
        // Waits for the first countdown label; a refused request leaves the request label and
        // times out here.
        Await.until("count-down", () -> ver.getText().toString().equals("重发(60)"));
        return ver;
    }

    private static <T extends Activity> T open(Activity from, Class<T> cls) {
        // getNextStartedActivity takes the intent off the queue, so each started activity is
        // opened only once.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    private static void returnTo(Activity parent, Activity child) {
        // Delivers the child's result code and intent to the parent, with the child's own intent
        // as the request it answers.
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(),
                shadowOf(child).getResultIntent());
    }

    private static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    private static void click(Activity a, int id) {
        // performClick returns false when the view has no click listener, so a button that was
        // never wired fails here.
        assertTrue(a.findViewById(id).performClick());
    }

    private static String storedToken() {
        // An empty string means no token is stored.
        return LocalStorageHelper.getStorage(RuntimeEnvironment.getApplication()).getString("login_token", "");
    }

    private static String lastJs() {
        // Reads from the WebView that WebHelper holds, the one MainActivity's bridge answers
        // through.
        return shadowOf(WebHelper.getWebView()).getLastEvaluatedJavascript();
    }

    private static void awaitJs(String js) throws InterruptedException {
        Await.until(js, () -> js.equals(lastJs()));
    }

    private static void awaitToast(String text) throws InterruptedException {
        Await.until("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }
}
