/*
 * Exercises MainActivity's media bridge calls end to end under Robolectric with native graphics,
 * so bitmaps really encode and decode with true sizes. A test calls a bridge method and then
 * answers whatever it starts: the media selector, the document picker, the video capture screen or
 * the permission prompt. Those answers carry content registered on the shadow content resolver.
 * Because results arrive asynchronously, each test then waits with Await.until for the outcome: a
 * script on the web view, text in the latest dialog, a toast or a media-scanner broadcast. Files
 * go over HTTP, and upload() seeds the server with what the save tests download.
 */
package com.evrenor.evrenor;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.RECORD_AUDIO;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evrenor.evrenor.tools.RandomUtils;
import com.exiar2.media_selector.PictureSelectorActivity;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

/** The media jobs of the page's bridge: pick, crop, record, upload and save images and videos. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityMediaTest {

    /**
     * JUnit runs this rule around each test, wrapping start() as well.
     */
    @Rule
    public final AppServerRule server = new AppServerRule();

    /**
     * Built fresh by start() for every test, after the permissions are granted.
     */
    private MainActivity activity;

    @Before
    public void start() {
        // Granting first lets most calls skip the prompt; tests that need a prompt deny the
        // permissions again themselves.
        shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions(CAMERA, READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE, RECORD_AUDIO);
        // Marks external storage mounted so saved and recorded files can be written there.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void getPicPathUploadsThePickedImageToTheServer() throws Exception {
        // Called straight from the test thread; the call starts the media selector, which pick()
        // then answers.
        activity.getPicPath("1");
        pick("photo", png(600, 300));

        // The reply's data holds the URL the server stores the image under; reading it back shows
        // the image arrived at full width.
        JSONObject reply = answer("getPicPath");
        assertEquals("1", reply.getString("code"));
        Bitmap served = BitmapFactory.decodeStream(new URL(reply.getJSONObject("data").getString("url")).openStream());
        assertEquals(600, served.getWidth());
    }

    @Test
    public void qiniuUploadEndsInTheUploadErrorHud() throws Exception {
        // This route uploads elsewhere than the server; here it ends in the upload error dialog,
        // and the page is never told getPicPath.
        activity.ImgetSeveralPicPath("1");
        pick("photo", png(600, 300));

        Await.until("the upload error", () -> hud().contains("上传失败"));
        assertFalse(js().contains("getPicPath"));
    }

    @Test
    public void croppedImageAnswersGetPicPathAndALaterVideoIsNotReadAsACrop() throws Exception {
        // The crop size is passed as strings; a 600 x 300 pick comes back 300 x 300 under a name
        // ending in _cut.jpg.
        activity.getTailorPicPath("300", "300");
        pick("wide", png(600, 300));

        JSONObject data = answer("getPicPath").getJSONObject("data");
        assertTrue(data.getString("name").endsWith("_cut.jpg"));
        Bitmap served = BitmapFactory.decodeStream(new URL(data.getString("url")).openStream());
        assertEquals(300, served.getWidth());
        assertEquals(300, served.getHeight());

        // A video picked through the files button takes the other upload route; the crop after it
        // must still reach the server, so crop state does not carry over to later results.
        activity.startVideoRecord();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_button_files).performClick();
        pick("clip", "a picked video".getBytes());
        Await.until("the video's upload (to Qiniu)", () -> hud().contains("上传失败"));

        activity.getTailorPicPath("200", "200"); // after the video: to the server again, not to Qiniu
        pick("tall", png(300, 600));
        // The first crop's answer stays the last script until the new one lands, so waiting for
        // its name to disappear waits for the new answer.
        Await.until("the second crop", () -> !js().contains(data.optString("name")));
        assertTrue(answer("getPicPath").getJSONObject("data").getString("name").endsWith("_cut.jpg"));
    }

    @Test
    public void tokenReplyThatIsNotJsonEndsInTheUploadError() throws Exception {
        // AccountsTest.portal starts a local HTTP server; stopping it in finally frees it even
        // when the wait times out.
        HttpServer portal = AccountsTest.portal(new ArrayList<>());
        try {
            activity.ImgetSeveralPicPath("1");
            pick("photo", png(60, 30));
            Await.until("the upload error", () -> hud().contains("上传失败"));
        } finally {
            portal.stop(0);
        }
    }

    @Test
    public void randomNumbersCoverTheirWholeRangeAndNoMore() { // the Qiniu file key adds getRandomNum(4)
        Set<Integer> upToFive = new HashSet<>();
        Set<Integer> zeroOrOne = new HashSet<>();
        // 500 draws make a missed value very unlikely: each of six values is missed with odds
        // (5/6)^500, about 2.5e-40.
        for (int i = 0; i < 500; i++) {
            upToFive.add(RandomUtils.getRandomNum(5));
            zeroOrOne.add(RandomUtils.getRandomNum(0, 1));
        }
        // getRandomNum(5) yields both 0 and 5, and the two-argument form yields both of its
        // bounds.
        assertEquals(Set.of(0, 1, 2, 3, 4, 5), upToFive);
        assertEquals(Set.of(0, 1), zeroOrOne);
    }

    @Test
    public void recordedVideoIsCompressedThenSentToQiniu() throws Exception {
        // Camera is denied so that the first call has to prompt for it.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(CAMERA);
        HandlerThread bridge = new HandlerThread("JavaBridge"); // the web view's bridge thread, with its Looper
        bridge.start();
        fromBridge(bridge, activity::startVideoRecord);
        // Granting opens the menu dialog; it is cancelled so the second call can show the menu now
        // opens straight away.
        answerPermissions(true);
        ShadowDialog.getLatestDialog().cancel();
        fromBridge(bridge, activity::startVideoRecord); // granted now: the menu opens at once
        bridge.quit();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // The album button leads to the video capture intent, answered here with the recorded
        // content.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_button_album).performClick();
        ShadowActivity.IntentForResult capture = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, capture.intent.getAction());
        shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_OK,
                new Intent().setData(content("recorded", "a recorded video".getBytes())));

        // Done once the processing dialog has been dismissed; its text stays readable through the
        // latest dialog.
        Await.until("the compressor", () -> hud().contains("处理中") && !ShadowDialog.getLatestDialog().isShowing());
        // The compressed copy lands in the public Downloads folder as VID_*.mp4, and exactly one
        // such file exists.
        File[] compressed = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                .listFiles((dir, name) -> name.startsWith("VID_") && name.endsWith(".mp4"));
        assertEquals(1, compressed.length);
        // Lets delayed posts run before waiting for the upload, which ends in the error dialog.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        Await.until("the upload error", () -> hud().contains("上传失败"));
    }

    @Test
    public void saveImageStoresThePagesPictureInDcimCameraAndTellsTheScanner() throws Exception {
        // The bundled page's first saveImage('...') call gives the URL the activity will fetch;
        // the server is seeded with a 64 x 48 PNG under that URL's last path segment.
        String page = new String(activity.getAssets().open("mainHtml/index.html").readAllBytes(), StandardCharsets.UTF_8);
        Matcher call = Pattern.compile("saveImage\\('([^']+)'\\)").matcher(page);
        assertTrue(call.find());
        upload(call.group(1).substring(call.group(1).lastIndexOf('/') + 1), png(64, 48));

        activity.saveImage(call.group(1));
        // The save is announced by a media scanner broadcast whose data is the saved file.
        Await.until("the media scanner broadcast", () -> scan() != null);
        File saved = new File(scan().getData().getPath());
        assertEquals(new File(Environment.getExternalStorageDirectory(), "DCIM/Camera"), saved.getParentFile());
        assertEquals(64, BitmapFactory.decodeStream(new FileInputStream(saved)).getWidth());
        ShadowLooper.idleMainLooper();
        // The toast shows the saved file's path after a fixed prefix.
        assertEquals("图片保存地址：" + saved.getPath(), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void saveFileWritesTheServersFileUnderItsName() throws Exception {
        String page = new String(activity.getAssets().open("mainHtml/index.html").readAllBytes(), StandardCharsets.UTF_8);
        Matcher call = Pattern.compile("saveFile\\('([^']+)'\\)").matcher(page);
        assertTrue(call.find());
        // Any bytes will do: the file is stored and compared byte for byte, whatever content type
        // upload() gives it.
        byte[] pdf = "%PDF-1.4 a file the page offers".getBytes(StandardCharsets.UTF_8);
        upload(call.group(1).substring(call.group(1).lastIndexOf('/') + 1), pdf);

        activity.saveFile(call.group(1));
        // The toast carries the path after the prefix, which the next line strips.
        Await.until("the saved path", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("文件保存地址："));
        File saved = new File(ShadowToast.getTextOfLatestToast().substring("文件保存地址：".length()));
        assertEquals(new File(Environment.getExternalStorageDirectory(), "Download/demo.pdf"), saved);
        assertArrayEquals(pdf, Files.readAllBytes(saved.toPath()));

        // A file the server lacks ends in the download error dialog.
        activity.saveFile("http://app.demo-server.example/files/missing.pdf");
        Await.until("the download error", () -> hud().contains("下载失败"));
    }

    @Test
    public void missingImageRefusedPermissionsAndNoTokenAreReported() throws Exception {
        activity.saveImage("http://app.demo-server.example/files/missing.jpg");
        Await.until("the download error", () -> hud().contains("下载失败"));

        // Denied again so each call has to prompt; the two refusals show different toasts, one for
        // recording and one for saving.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(CAMERA, WRITE_EXTERNAL_STORAGE);
        activity.startVideoRecord();
        answerPermissions(false);
        assertEquals("缺少权限，无法使用录像功能", ShadowToast.getTextOfLatestToast());
        activity.saveImage("http://app.demo-server.example/files/missing.jpg");
        answerPermissions(false);
        assertEquals("权限不足，无法使用该功能", ShadowToast.getTextOfLatestToast());

        System.setProperty("http.proxyPort", "1"); // no server: the Qiniu upload token can't be had
        activity.ImgetSeveralPicPath("1");
        pick("photo", png(60, 30));
        Await.until("the token error", () -> hud().contains("上传失败"));
    }

    /** Answers the document picker that the media selector opens with the given content. */
    private void pick(String name, byte[] bytes) {
        // The selector is started as a plain activity; building it makes it start the document
        // picker for a result, which gets the content URI.
        Intent started = shadowOf(activity).getNextStartedActivity();
        PictureSelectorActivity picker = Robolectric.buildActivity(PictureSelectorActivity.class, started).setup().get();
        ShadowActivity.IntentForResult getContent = shadowOf(picker).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, getContent.intent.getAction());
        shadowOf(picker).receiveResult(getContent.intent, Activity.RESULT_OK, new Intent().setData(content(name, bytes)));
    }

    private Uri content(String name, byte[] bytes) {
        Uri uri = Uri.parse("content://com.example.documents/" + name);
        // The supplier builds a new stream for each open, so the content can be read more than
        // once.
        shadowOf(activity.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(bytes));
        return uri;
    }

    private static byte[] png(int width, int height) {
        // A single-colour ARGB_8888 bitmap saved as PNG; the quality of 100 does not matter for a
        // lossless format.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF3366CC);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    private static void upload(String name, byte[] bytes) throws Exception {
        // The file goes in the form part iFile, typed image/png whatever the bytes are.
        RequestBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("iFile", name, RequestBody.create(MediaType.parse("image/png"), bytes)).build();
        // The response is closed to release the connection; its body is not checked.
        new OkHttpClient().newCall(new Request.Builder()
                .url("http://app.demo-server.example/index.php/api/upload").post(body).build()).execute().close();
    }

    /** The JSON the app hands to the page's function fn, as in fn({...}, 'true'). */
    private JSONObject answer(String fn) throws Exception {
        // Waits until the latest script calls fn before cutting the JSON out of it.
        Await.until(fn + " on the page", () -> js().startsWith("javascript:" + fn + "("));
        String js = js();
        assertTrue(js.endsWith(", 'true')"));
        // Skips "javascript:" (11 characters) plus the opening bracket, and the 9-character ",
        // 'true')" at the end: for getPicPath the JSON starts at index 22.
        return new JSONObject(js.substring(fn.length() + 12, js.length() - 9));
    }

    private String js() {
        // String.valueOf turns a missing script into "null", so callers can use startsWith and
        // contains without a null check.
        return String.valueOf(shadowOf(activity.mWebView).getLastEvaluatedJavascript());
    }

    private static String hud() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Empty before any dialog is shown; otherwise the text of the latest dialog, whether it is
        // still showing or not.
        return dialog == null ? "" : texts(dialog.getWindow().getDecorView());
    }

    private static String texts(View view) {
        // Depth-first, each TextView's text followed by a newline; buttons and edit fields count
        // too, since they are TextViews.
        String text = view instanceof TextView ? ((TextView) view).getText() + "\n" : "";
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            text += texts(((ViewGroup) view).getChildAt(i));
        }
        return text;
    }

    private static Intent scan() {
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            // The first broadcast with the media scanner action, or null while none has been sent.
            if (Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(intent.getAction())) return intent;
        }
        return null;
    }

    /** Calls the bridge as the web view does: on its own thread, waiting until the call returns. */
    private static void fromBridge(HandlerThread bridge, Runnable call) throws Exception {
        // get() rethrows any exception from the call, and a call that hangs fails after 10 seconds
        // instead of blocking the test.
        FutureTask<Void> task = new FutureTask<>(call, null);
        new Handler(bridge.getLooper()).post(task);
        task.get(10, TimeUnit.SECONDS);
        // Then the main looper runs what the call posted, such as the permission prompt or the
        // menu dialog.
        ShadowLooper.idleMainLooper();
    }

    /** Answers the permission prompt through Android's own result path, as the user would. */
    private void answerPermissions(boolean grant) {
        // The prompt is started through the main looper, so the looper is idled before looking for
        // it.
        ShadowLooper.idleMainLooper();
        ShadowActivity.IntentForResult prompt = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, prompt.intent.getAction());
        String[] names = prompt.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        int[] results = new int[names.length];
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        // Granting in the shadow as well makes later permission checks agree with this answer.
        if (grant) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(names);
        // Names and results travel as the request-permissions extras, the form the platform turns
        // into a call to onRequestPermissionsResult.
        shadowOf(activity).receiveResult(prompt.intent, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
    }
}
