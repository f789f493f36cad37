/*
 * Launches the app under Robolectric as a home-screen tap would, then checks that the launcher is
 * MainActivity and that its web view shows the bundled index page. The one test resolves the
 * launcher from the package manager, drives it to resumed and runs the main looper. It then gives
 * the decor view a fixed 1080x1920 frame, renders it to a PNG and walks the view tree into text
 * for the console and the final assertion. The AppServerRule field keeps its server up for the
 * whole test.
 */
package com.evrenor.evrenor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: Android's way of opening the app, under Robolectric. The launcher activity is found
 * through the manifest's MAIN/LAUNCHER intent, created and resumed with the server stand-in
 * running and the proxy setting pointing at it; the window is written to target/start.png and
 * the activity's name and what its views show are printed.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartAppTest {

    @Rule
    public final AppServerRule server = new AppServerRule();

    @Test
    public void startsTheLauncherActivity() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The manifest must declare a MAIN/LAUNCHER activity; without one, launch is null and the
        // next line throws a NullPointerException.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() runs create, start, postCreate, resume and makes the activity visible, all in
        // one call.
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        // Runs tasks posted to the main looper during startup, so work queued in onCreate or
        // onResume is done before the window is drawn.
        ShadowLooper.idleMainLooper();

        View window = activity.getWindow().getDecorView();
        // Under Robolectric the window has no real screen size; measuring and laying out with
        // EXACTLY gives it a 1080x1920 frame that matches the bitmap, so the draw fills it.
        window.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        window.layout(0, 0, 1080, 1920);
        Bitmap shot = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(shot));
        File png = new File("target/start.png");
        // The path is relative to the working directory, so target/ is created there if it is
        // missing.
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Started " + activity.getClass().getName() + ", window in " + png);
        StringBuilder shown = new StringBuilder();
        describe(window, shown);
        System.out.print(shown);

        assertEquals(MainActivity.class, launcher);
        // Passes only if describe() reached a visible WebView whose current URL is the asset page.
        assertTrue(shown.toString().contains("file:///android_asset/mainHtml/index.html"));
    }

    /**
     * Walks the tree depth first and appends one line per visible WebView, or per TextView
     * (including Buttons and EditTexts) that has text. The early return on a non-VISIBLE view also
     * skips that view's whole subtree, so a GONE layout hides every WebView inside it. A TextView
     * with empty text adds no line, but its children are still walked.
     */
    private static void describe(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof WebView) {
            out.append("  web view: ").append(((WebView) view).getUrl()).append('\n');
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append("  ").append(view.getClass().getSimpleName()).append(": ")
                    .append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                describe(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
