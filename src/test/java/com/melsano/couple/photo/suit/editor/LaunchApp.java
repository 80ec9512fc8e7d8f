/*
 * Runs the app the way a device starts it. The launcher activity is resolved from the package
 * manager and driven against the local content server with storage permission allowed. The test
 * then waits until all four packs record a version, renders the decor view to
 * target/start-screen.png and prints the requests the server saw. The finally block always stops
 * the server, which also clears site_url.
 */
package com.melsano.couple.photo.suit.editor;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.view.View;

import com.melsano.couple.photo.suit.editor.altyactivities.StartScreenTest;

import contentserver.ContentServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.util.stream.Stream;

/**
 * The README's start command: launches the manifest's launcher activity as a device would, against
 * the content server stand-in, lets it update its packs, and saves what the screen shows as
 * target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchApp {
    @Test
    public void launch() throws Exception {
        ContentServer server = TestApp.startServer();
        try {
            // Online, so the start screen can reach the server; device also sets up fresh storage
            // and a signature.
            TestApp.device(true);
            // Robolectric reports a data partition of 0 bytes; a device has room for the packs.
            ShadowStatFs.registerStats(Environment.getDataDirectory(), 1_000_000, 1_000_000, 1_000_000);
            Application app = RuntimeEnvironment.getApplication();
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            // The class name comes from the manifest's launch intent, so the test follows
            // whichever activity is declared as launcher.
            Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
            // The screen finds its packs missing and asks for the permissions: the user allows.
            StartScreenTest.answerPermissions(activity, true, false);
            // Each pack type keeps its version in "<type>_update" preferences under the key type,
            // and "0" is the unset default. The wait lasts up to 20 seconds for all four to
            // change, e.g. "emoji_update"/"emoji".
            TestApp.runUntil(() -> Stream.of("background", "emoji", "suit", "font").noneMatch(
                    type -> app.getSharedPreferences(type + "_update", 0).getString(type, "0").equals("0")), 20000);
            System.out.println("Started " + launcher.getName() + " against " + server.baseUrl() + "; it asked for " + server.requests());
            View screen = activity.getWindow().getDecorView();
            // Native graphics mode gives real pixels. The size comes from the laid-out decor view,
            // and a zero width or height would make createBitmap throw.
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            // A relative path, so the file lands in the target folder under the working directory,
            // which must already exist.
            File png = new File("target/start-screen.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Saved " + png.getAbsolutePath());
            System.out.println("Packs unpacked under " + activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES));
        } finally {
            TestApp.stopServer(server);
        }
    }
}
