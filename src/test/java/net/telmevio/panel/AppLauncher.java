/*
 * Starts two servers from JSON files in the directory named by the stubs.dir system property, then
 * builds MainActivity from a launcher intent. show() prints the visible texts of a view and
 * renders it to a PNG. The licence dialog is captured before its positive button is pressed. The
 * main looper then runs for eight seconds, so that results posted back from background work are on
 * screen for the second capture.
 */
package net.telmevio.panel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Paths;

import net.telmevio.stubs.CloudStandIn;
import net.telmevio.stubs.PanelStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The start command (see README), not part of the test run: starts the stand-in panel and cloud,
 * launches MainActivity as the launcher would, prints the texts on screen and saves a PNG of the
 * top window under target/ for the licence screen and for the screen after "I accept".
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {
    @Test
    public void start() throws Exception {
        String stubs = System.getProperty("stubs.dir");
        PanelStandIn panel = PanelStandIn.start(Paths.get(stubs, "panel-data.json"));
        CloudStandIn cloud = CloudStandIn.start(Paths.get(stubs, "cloud-data.json"),
                "http://telmevio-panel.local:8080/");
        // The finally block stops both servers even when the launch or a capture throws, in the
        // reverse of their start order.
        try {
            ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                    new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
            Activity activity = controller.get();
            AlertDialog licence = ShadowAlertDialog.getLatestAlertDialog();
            // When no dialog is showing, the activity window is saved under start-licence instead,
            // so that file is written in either case.
            show("start-licence", licence != null && licence.isShowing()
                    ? licence.getWindow().getDecorView() : activity.getWindow().getDecorView());
            if (licence != null && licence.isShowing()) {
                licence.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            }
            // Unlike AppStartTest.settle, there is no condition here, only a fixed 8000 ms. The
            // looper is idled every 50 ms so that tasks posted later from other threads still run.
            long until = System.currentTimeMillis() + 8000;
            while (System.currentTimeMillis() < until) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
            }
            show("start-main", controller.get().getWindow().getDecorView());
        } finally {
            cloud.stop();
            panel.stop();
        }
    }

    private static void show(String name, View view) throws Exception {
        System.out.println("=== " + name + " ===");
        System.out.print(AppStartTest.texts(view));
        // A view that has not been laid out reports 0 for its size, and Bitmap.createBitmap
        // rejects a zero side, so each side is at least 1 pixel.
        int width = Math.max(1, view.getWidth()), height = Math.max(1, view.getHeight());
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // The file goes under build.dir.path, or under target relative to the working directory
        // when that property is unset. A file of the same name is overwritten.
        File out = new File(System.getProperty("build.dir.path", "target"), name + ".png");
        try (FileOutputStream stream = new FileOutputStream(out)) {
            // PNG is lossless, so the quality argument 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("saved " + out.getAbsolutePath());
    }
}
