/*
 * Drives the start screen, altymainMActivity, from launch through each of its jobs. These are pack
 * downloads from a local content server, the update check's error paths, the gallery and camera
 * paths into the cropper and eraser, the saved images button, the store banner, the exit prompt
 * and the storage permission flow. start sets the device online or offline through TestApp, starts
 * the server once per test, registers disk room and builds the screen. answerPermissions then
 * plays the Dexter permission activity the screen launches. Tests act through real clicks and
 * activity results, then drain the main looper or poll with TestApp.runUntil, because downloads
 * and image work finish off the main thread. The server is stopped after every test.
 */
package com.melsano.couple.photo.suit.editor.altyactivities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.karumi.dexter.DexterActivity;
import com.melsano.couple.photo.suit.editor.R;
import com.melsano.couple.photo.suit.editor.TestApp;
import com.melsano.couple.photo.suit.editor.altyApplication;
import com.melsano.couple.photo.suit.editor.helper.SharedBitmap;
import com.sun.net.httpserver.HttpServer;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import contentserver.ContentServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/** The start screen's jobs, each driven from the launcher as a user runs it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartScreenTest {
    /**
     * The four pack types. Each keeps its version in a preferences file named after the type plus
     * "_update", under the type as key.
     */
    private static final List<String> TYPES = List.of("background", "emoji", "suit", "font");
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Started on the first online start and reused for the rest of that test.
     */
    private ContentServer server;

    @After
    public void stopServer() {
        TestApp.stopServer(server);
    }

    /** A device online against the content server stand-in, or offline. */
    private altymainMActivity start(boolean online) throws Exception {
        // Online or offline is set before the screen is built, because the screen looks at the
        // network when it starts.
        TestApp.device(online);
        if (online && server == null) {
            server = TestApp.startServer();
        }
        // Robolectric reports a data partition of 0 bytes; a device has room for the packs.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1_000_000, 1_000_000, 1_000_000);
        return Robolectric.buildActivity(altymainMActivity.class).setup().get();
    }

    /**
     * Answers the Dexter permission request that host started, as the user does in the system
     * dialog. permanent: a refusal with "don't ask again".
     */
    public static void answerPermissions(Activity host, boolean allow, boolean permanent) throws Exception {
        // The permission request starts asynchronously, so the test waits up to 20 s for an
        // activity to be queued.
        TestApp.runUntil(() -> shadowOf(host).peekNextStartedActivity() != null, 20000);
        Intent request = shadowOf(host).getNextStartedActivity();
        assertEquals(DexterActivity.class.getName(), request.getComponent().getClassName());
        // A device starts only activities the manifest declares.
        assertNotNull(host.getPackageManager().resolveActivity(request, 0));
        DexterActivity dexter = Robolectric.buildActivity(DexterActivity.class, request).setup().get();
        ShadowActivity.PermissionsRequest asked = shadowOf(dexter).getLastRequestedPermission();
        // One result per requested permission, all granted or all denied, in the same order as the
        // request.
        int[] results = new int[asked.requestedPermissions.length];
        Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        for (String permission : asked.requestedPermissions) {
            // Granting in the shadow application makes later permission checks agree with the
            // grant result passed below.
            if (allow) shadowOf((Application) host.getApplicationContext()).grantPermissions(permission);
            // After a denial, a rationale flag of true means the user may be asked again. False
            // means "don't ask again", which is the permanent refusal.
            shadowOf(host.getPackageManager()).setShouldShowRequestPermissionRationale(permission, !allow && !permanent);
        }
        // Delivers the answer straight to Dexter's activity, as the system does when its dialog
        // closes.
        dexter.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, results);
        // The listener that reacts to the answer runs from main-looper messages, so the queue is
        // drained here.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** An app installed on the device that answers the intent. */
    private void installAppFor(Intent intent) {
        // A bare ResolveInfo with a package and class name is enough for the intent to count as
        // answered.
        android.content.pm.ResolveInfo handler = new android.content.pm.ResolveInfo();
        handler.activityInfo = new android.content.pm.ActivityInfo();
        handler.activityInfo.packageName = "some.app";
        handler.activityInfo.name = "some.app.Handler";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(intent, handler);
    }

    /** Forgets the activities started so far, so a check sees only what starts next. */
    private static void forgetStarted(Activity host) {
        while (shadowOf(host).getNextStartedActivity() != null) ;
    }

    private String stored(String type) {
        // "0" is the default, so a type reads "0" until a version for it has been stored.
        return app.getSharedPreferences(type + "_update", 0).getString(type, "0");
    }

    private boolean packsStored() {
        // True only once every one of the four types holds a version other than "0".
        return TYPES.stream().noneMatch(type -> stored(type).equals("0"));
    }

    private long zipRequests() {
        // Pack downloads are counted as server requests whose path ends in .zip.
        return server.requests().stream().filter(p -> p.endsWith(".zip")).count();
    }

    private static boolean shows(View view, String text) {
        // The looper is drained on every call so that posted work, such as a snackbar appearing,
        // is visible. The search is depth-first and needs an exact text match.
        shadowOf(Looper.getMainLooper()).idle();
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return true;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    /** Presses the latest dialog's positive button; the dialog runs its listener from a message. */
    private static void pressYes() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean showsSnackbar(Activity activity, String text) {
        // Searching the whole decor view finds a snackbar's text wherever it is attached in the
        // window.
        return shows(activity.getWindow().getDecorView(), text);
    }

    @Test
    public void launcherOpensTheStartScreenInTheApplication() throws Exception {
        // The launcher intent must lead to the start screen, running inside the app's own
        // application class with remoteConfig set.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(altymainMActivity.class.getName(), launch.getComponent().getClassName());
        assertTrue(app instanceof altyApplication);
        assertNotNull(altyApplication.remoteConfig);

        // Offline, so the start screen builds without any server running.
        Activity screen = start(false);

        // All four views must be on screen, not only present in the layout.
        for (int id : new int[]{R.id.frameAd, R.id.iv_banner, R.id.gallery_icon, R.id.folder_icon}) {
            assertTrue(screen.findViewById(id).isShown());
        }
    }

    @Test
    public void startDownloadsNewerPacksOnceAndStoresTheirVersions() throws Exception {
        // First online launch: once storage is allowed, every pack downloads and every type stores
        // a version.
        altymainMActivity first = start(true);
        answerPermissions(first, true, false);
        TestApp.runUntil(this::packsStored, 20000);

        // Every file the server publishes must appear byte for byte under the app's Pictures
        // folder, at the same relative path.
        Path content = Path.of("stubs/server/content");
        Path pictures = first.getExternalFilesDir(Environment.DIRECTORY_PICTURES).toPath();
        List<Path> files;
        try (Stream<Path> walk = Files.walk(content)) {
            files = walk.filter(Files::isRegularFile).collect(Collectors.toList());
        }
        // Guards the loop below: with no files found, it would pass without checking anything.
        assertFalse(files.isEmpty());
        for (Path file : files) {
            assertTrue(file.toString(), Arrays.equals(Files.readAllBytes(file), Files.readAllBytes(pictures.resolve(content.relativize(file)))));
        }
        // The versions stored must be the ones the update check answers with, quoted as JSON
        // string pairs.
        String answer = checkUpdatedRecords();
        for (String type : TYPES) {
            assertTrue(type, answer.contains("\"" + type + "\":\"" + stored(type) + "\""));
        }
        // Exactly four zip requests, one per type, means no pack was fetched twice.
        assertEquals(4, zipRequests());

        int asked = server.requests().size();
        forgetStarted(first);
        altymainMActivity second = Robolectric.buildActivity(altymainMActivity.class).setup().get();
        // The wait is for a second new request that must never come. Its 3 s limit gives a stray
        // download time to arrive before the check below, which allows only the update check.
        TestApp.runUntil(() -> server.requests().size() > asked + 1, 3000);
        assertEquals(List.of("/Suit_App/CouplePhotoSuitEditor/apiTest/CheckUpdatedRecords.php"), server.requests().subList(asked, server.requests().size()));
        // With every pack current, the second launch starts nothing at all, not even a permission
        // request.
        assertNull(shadowOf(second).peekNextStartedActivity());

        // An outdated version or a missing folder fetches that pack alone.
        app.getSharedPreferences("emoji_update", 0).edit().putString("emoji", "old").commit();
        // Reverse order deletes the deepest paths first, so files go before their folders and
        // every folder is empty when it is removed.
        try (Stream<Path> walk = Files.walk(pictures.resolve("suit/small"))) {
            walk.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
        }
        int before = server.requests().size();
        Robolectric.buildActivity(altymainMActivity.class).setup();
        // Waits until the emoji version is replaced and the suit folder is filled again.
        TestApp.runUntil(() -> packsStored() && !stored("emoji").equals("old") && Files.exists(pictures.resolve("suit/small/item_1.png")), 20000);
        // Compared as a set, because the two pack downloads can finish in either order. Exactly
        // the check and those two zips must be requested.
        assertEquals(Set.of("/Suit_App/CouplePhotoSuitEditor/apiTest/CheckUpdatedRecords.php", "/Suit_App/CouplePhotoSuitEditor/emoji/emoji.zip", "/Suit_App/CouplePhotoSuitEditor/suit/suit.zip"),
                Set.copyOf(server.requests().subList(before, server.requests().size())));
        // The emoji version stored again must be the server's, not "old".
        assertTrue(answer.contains("\"emoji\":\"" + stored("emoji") + "\""));
    }

    private String checkUpdatedRecords() throws Exception {
        // Asks the update endpoint directly with a POST, to get the same answer the app receives.
        HttpURLConnection post = (HttpURLConnection) new URL(server.baseUrl() + "/Suit_App/CouplePhotoSuitEditor/apiTest/CheckUpdatedRecords.php").openConnection();
        post.setRequestMethod("POST");
        post.setRequestProperty("Authorization", "token");
        try (java.io.InputStream in = post.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void updateCheckThatCannotRunShowsWhy() throws Exception {
        // refusingServer points the app at its own server through the site_url property. The
        // finally block clears that property so the offline start below uses the default again.
        HttpServer refusing = TestApp.refusingServer();
        try {
            TestApp.device(true);
            Activity refused = Robolectric.buildActivity(altymainMActivity.class).setup().get();
            // The refusal reaches the screen asynchronously, so the test polls for the Unknown app
            // snackbar.
            TestApp.runUntil(() -> showsSnackbar(refused, "Unknown app"), 10000);
            assertTrue(showsSnackbar(refused, "Unknown app"));

            // An unsigned app has no token to send.
            shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signingInfo = null;
            Robolectric.buildActivity(altymainMActivity.class).setup();
            // Checked right after setup with no wait, so this toast appears before any network
            // call.
            assertEquals(app.getString(R.string.invalid_request), ShadowToast.getTextOfLatestToast());
        } finally {
            System.clearProperty("site_url");
            refusing.stop(0);
        }
        // An offline start shows the no_internet snackbar.
        Activity offline = start(false);
        assertTrue(showsSnackbar(offline, app.getString(R.string.no_internet)));
    }

    /** Clicks the gallery button, lets Dexter through and picks a source: 0 gallery, 1 camera. */
    private ShadowActivity.IntentForResult pickSource(altymainMActivity screen, int source) throws Exception {
        // The gallery button asks for permissions through Dexter before offering sources.
        screen.findViewById(R.id.gallery_icon).performClick();
        answerPermissions(screen, true, false);
        android.app.AlertDialog sources = ShadowAlertDialog.getLatestAlertDialog();
        // The second source entry must be the take-picture text; clickOnItem uses the same index,
        // with 0 for gallery and 1 for camera.
        assertEquals(app.getString(R.string.dialog_message_take_picture), sources.getListView().getAdapter().getItem(1));
        shadowOf(sources).clickOnItem(source);
        return shadowOf(screen).getNextStartedActivityForResult();
    }

    /** Picks the image from the gallery and returns the cropper's intent. */
    private ShadowActivity.IntentForResult pickPicture(altymainMActivity screen, Uri picked) throws Exception {
        ShadowActivity.IntentForResult gallery = pickSource(screen, 0);
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.intent.getAction());
        // The gallery's answer carries the picked Uri as its data, as a picker app returns it.
        shadowOf(screen).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(picked));
        return cropperStarted(screen);
    }

    private static ShadowActivity.IntentForResult cropperStarted(altymainMActivity screen) {
        ShadowActivity.IntentForResult cropper = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(CropImageActivity.class.getName(), cropper.intent.getComponent().getClassName());
        assertEquals(203, cropper.requestCode);
        return cropper;
    }

    private static Bitmap photo() {
        // A 40 x 30 magenta photo; its width and centre colour are checked after cropping.
        Bitmap photo = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.MAGENTA);
        return photo;
    }

    @Test
    public void galleryPictureIsCroppedErasedAndBeginsANewComposition() throws Exception {
        altymainMActivity screen = start(false);
        // An earlier compose screen left behind: its first person tapped, the source dialog cancelled.
        altyShowImageActivity.femaleBitmap = photo();
        ActivityController<altyShowImageActivity> compose = Robolectric.buildActivity(altyShowImageActivity.class).setup();
        compose.get().findViewById(R.id.firstImageButton).performClick();
        ShadowDialog.getLatestDialog().cancel();
        // The compose screen is taken through pause, stop and destroy, so the pick below happens
        // with no compose screen alive.
        compose.pause().stop().destroy();
        File file = new File(screen.getCacheDir(), "photo.png");
        try (OutputStream out = new FileOutputStream(file)) {
            photo().compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Cleared so the wait below reacts only to the bitmap this crop produces.
        SharedBitmap.sharedBitmap = null;

        ShadowActivity.IntentForResult cropper = pickPicture(screen, Uri.fromFile(file));
        Activity crop = Robolectric.buildActivity(CropImageActivity.class, cropper.intent).setup().get();
        // The cropper's own result code and data are handed back to the start screen, as the
        // system returns them.
        shadowOf(screen).receiveResult(cropper.intent, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
        TestApp.runUntil(() -> SharedBitmap.sharedBitmap != null, 10000);

        // Width 40 and magenta at the centre (20,15) show that the crop kept the whole photo.
        assertEquals(40, SharedBitmap.sharedBitmap.getWidth());
        assertEquals(Color.MAGENTA, SharedBitmap.sharedBitmap.getPixel(20, 15));
        Intent eraser = shadowOf(screen).getNextStartedActivity();
        assertEquals(altyEraserActivity.class.getName(), eraser.getComponent().getClassName());

        altyEraserActivity erased = Robolectric.buildActivity(altyEraserActivity.class, eraser).setup().get();
        // Applying in the eraser must open the compose screen.
        shadowOf(erased).clickMenuItem(R.id.apply);
        assertEquals(altyShowImageActivity.class.getName(), shadowOf(erased).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void cameraPhotoReachesTheCropperThroughTheFileProvider() throws Exception {
        altymainMActivity screen = start(false);
        ShadowActivity.IntentForResult camera = pickSource(screen, 1);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The camera must write to a Uri under the app's file provider authority.
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals(app.getString(R.string.file_provider_authority), output.getAuthority());
        // The test writes the photo through the content resolver, as a camera app would.
        try (OutputStream out = app.getContentResolver().openOutputStream(output)) {
            photo().compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // A camera writing to the output Uri returns no data, so null is passed with RESULT_OK.
        shadowOf(screen).receiveResult(camera.intent, Activity.RESULT_OK, null);

        ShadowActivity.IntentForResult cropper = cropperStarted(screen);
        Activity crop = Robolectric.buildActivity(CropImageActivity.class, cropper.intent).setup().get();
        // The cropper reads the photo through the provider and must finish with RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());
    }

    @Test
    public void croppingWithoutAnImageShowsImageInvalid() throws Exception {
        altymainMActivity screen = start(false);
        // The picked file does not exist, so the cropper gets a Uri with nothing behind it.
        ShadowActivity.IntentForResult cropper = pickPicture(screen, Uri.fromFile(new File(screen.getCacheDir(), "gone.png")));
        // Queued starts are cleared so the null check below sees only what the crop result starts.
        forgetStarted(screen);
        Activity crop = Robolectric.buildActivity(CropImageActivity.class, cropper.intent).setup().get();
        shadowOf(screen).receiveResult(cropper.intent, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());

        assertEquals(Activity.RESULT_CANCELED, shadowOf(crop).getResultCode());
        assertTrue(showsSnackbar(screen, app.getString(R.string.image_invalid)));
        // The screen must stop at the snackbar and start no eraser.
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void folderButtonOpensTheSavedImages() throws Exception {
        altymainMActivity screen = start(false);
        // The folder button also asks for permissions before it opens the saved images screen.
        screen.findViewById(R.id.folder_icon).performClick();
        answerPermissions(screen, true, false);

        assertEquals(altyShareActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void bannerOffersMoreAppsInTheStore() throws Exception {
        altymainMActivity screen = start(false);
        // An intent no installed app answers fails, as on a device.
        shadowOf(app).checkActivities(true);
        screen.findViewById(R.id.iv_banner).performClick();
        // The banner asks first; only yes tries to open the store.
        pressYes();
        assertEquals(app.getString(R.string.message_no_apps_found), ShadowToast.getTextOfLatestToast());

        // From here on, an installed app answers the store link, so yes opens it instead of the
        // message_no_apps_found toast.
        installAppFor(new Intent(Intent.ACTION_VIEW, Uri.parse(app.getString(R.string.store_link))));
        screen.findViewById(R.id.iv_banner).performClick();
        pressYes();
        Intent opened = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(app.getString(R.string.store_link), opened.getDataString());
    }

    @Test
    public void backAsksBeforeLeaving() throws Exception {
        altymainMActivity screen = start(false);
        // Back shows the exit dialog instead of finishing the screen.
        screen.onBackPressed();
        android.app.Dialog exit = ShadowDialog.getLatestDialog();
        assertTrue(exit.isShowing());
        // Draining the looper lets the dialog lay out, so both buttons have a width greater than
        // 0.
        shadowOf(Looper.getMainLooper()).idle();
        for (int id : new int[]{R.id.btn_no, R.id.btn_yes}) {
            assertTrue(exit.findViewById(id).getWidth() > 0);
        }
        // No closes the dialog and leaves the screen running.
        exit.findViewById(R.id.btn_no).performClick();
        assertFalse(exit.isShowing());
        assertFalse(screen.isFinishing());

        screen.onBackPressed();
        // Yes on a fresh prompt finishes the screen.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_yes).performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void refusedStoragePermissionIsAskedAgainThenSettingsResumeTheDownloads() throws Exception {
        altymainMActivity screen = start(true);
        // A plain refusal brings up a dialog explaining the need for storage; yes asks again.
        answerPermissions(screen, false, false);
        assertTrue(shows(ShadowDialog.getLatestDialog().getWindow().getDecorView(), app.getString(R.string.need_storage_permission)));
        pressYes();

        // The second refusal is permanent, so yes now opens the app's settings page for this
        // package.
        answerPermissions(screen, false, true);
        pressYes();
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.intent.getAction());
        assertEquals("package:" + app.getPackageName(), settings.intent.getDataString());
        // No pack was downloaded while storage was refused.
        assertEquals(0, zipRequests());

        // The user grants storage in settings. Coming back, even with RESULT_CANCELED, makes the
        // screen resume and fetch all four packs.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        TestApp.runUntil(this::packsStored, 20000);
        assertEquals(4, zipRequests());
    }
}
