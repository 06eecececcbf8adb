/*
 * Starts TalkServer on the port taken from the talk.domain property and launches the app's
 * launcher activity, found through the package manager. It accepts a terms dialog if one is
 * showing. It then prints the visible texts of the screen and saves a PNG of it. NATIVE graphics
 * mode lets drawing produce real pixels. The qualifiers fix the screen at 360x640 dp at xhdpi,
 * that is 720x1280 px.
 */
package com.evrivio.panda;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import backend.TalkServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.URI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Start example (README "Start"; left out of the suite): the backend stand-in, then the app from
 * its launcher activity as a new user sees it. Prints the texts on screen and writes
 * target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartExample {

    @Test
    public void start() throws Exception {
        // With the default the port is 18080; only the port of the property is used, and the
        // server binds to loopback whatever host is named.
        String domain = System.getProperty("talk.domain", "http://127.0.0.1:18080/");
        TalkServer.start(URI.create(domain).getPort());
        System.out.println("Backend stand-in on " + domain);

        // Robolectric has created TalkMoreMob from the manifest; start its launcher activity.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The activity class comes from the launch intent, so the example follows whatever the
        // manifest declares as launcher.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        System.out.println("Launcher: " + launcher.getSimpleName());
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        // Idling runs work posted during setup, such as showing a dialog, before the dialog is
        // looked up.
        ShadowLooper.idleMainLooper();

        AlertDialog tos = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The dialog step is skipped when no dialog was created or the latest one is no longer
        // showing.
        if (tos != null && tos.isShowing()) {
            System.out.println("\n--- Dialog ---");
            print(tos.getWindow().getDecorView());
            tos.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper();
        }

        View screen = activity.getWindow().getDecorView();
        System.out.println("\n--- Screen ---");
        print(screen);

        // The bitmap takes the decor view's laid-out size; a width or height of zero would make
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The relative path resolves against the working directory, and FileOutputStream fails if
        // the target folder does not exist.
        File png = new File("target/screen.png");
        try (OutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("\nWrote " + png.getAbsolutePath() + " (" + bitmap.getWidth() + "x" + bitmap.getHeight() + ")");
    }

    /** Prints the visible texts of a view tree: labels, buttons, and the hints of empty fields. */
    private static void print(View view) {
        // A view that is not VISIBLE is skipped with its whole subtree, because children of a
        // hidden or gone parent are not on screen either.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Buttons extend TextView, so their labels print through this branch as well.
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            String shown = text.getText().toString();
            // An empty EditText prints its hint in brackets; an empty field with hint "Nick" would
            // print "[Nick]".
            if (shown.isEmpty() && view instanceof EditText && text.getHint() != null) {
                shown = "[" + text.getHint() + "]";
            }
            if (!shown.isEmpty()) {
                System.out.println(view.getClass().getSimpleName() + ": " + shown);
            }
        }
        // Children are visited in index order, so the output follows the tree depth-first.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
