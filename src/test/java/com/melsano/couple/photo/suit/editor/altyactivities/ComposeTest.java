/*
 * Robolectric tests that drive altyShowImageActivity through its own views and touch input. They
 * cover opening, the suit and background lists (from a local ContentServer or from zip packs on
 * disk), adding photos through gallery or camera, cropper and eraser, moving layers, saving, and
 * the error messages. setUp seeds the static femaleBitmap, maleBitmap and
 * Constants.selectedPerson, which the screen reads when it is built, so each test must set them
 * before open(). Tests that use the network start the server and call TestApp.device(true) before
 * open(), because the screen starts fetching while it is being created.
 */
package com.melsano.couple.photo.suit.editor.altyactivities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.melsano.couple.photo.suit.editor.R;
import com.melsano.couple.photo.suit.editor.TestApp;
import com.melsano.couple.photo.suit.editor.helper.AppUtils;
import com.melsano.couple.photo.suit.editor.helper.Constants;
import com.melsano.couple.photo.suit.editor.helper.SharedBitmap;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import contentserver.ContentServer;

import org.junit.After;
import org.junit.Before;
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
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.time.Duration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The compose screen (altyShowImageActivity) driven as the user drives it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ComposeTest {
    /**
     * Fill of the seeded female bitmap; the save test looks for this exact value at the female
     * view's centre in the written file.
     */
    private static final int RED = 0xFFFF0000;
    /**
     * Stays null in tests that run offline, and the offline pack test sets it back to null after
     * stopping it; tearDown hands it to TestApp.stopServer either way.
     */
    private ContentServer server;
    /**
     * Kept so a test can pause, stop and later restart the same screen instance, as happens when
     * the eraser opens on top of it and then closes.
     */
    private ActivityController<altyShowImageActivity> controller;
    private altyShowImageActivity screen;

    /**
     * Runs before every test so the screen always starts with a 40x60 female and no male, whatever
     * an earlier test left in these static fields.
     */
    @Before
    public void setUp() {
        // What the manual eraser's apply leaves before it opens this screen.
        altyShowImageActivity.femaleBitmap = solid(RED, 40, 60);
        // With no male, the Move button skips the male layer and goes straight from the female to
        // the suit.
        altyShowImageActivity.maleBitmap = null;
        // The save test expects this to be empty again afterwards, and the camera test expects it
        // to become Constants.femaleType.
        Constants.selectedPerson = "";
    }

    @After
    public void tearDown() throws Exception {
        // The screen's fetch threads end by closing its progress dialog; one left running would
        // post into the next test.
        if (screen != null) {
            // Waits up to 5000 ms for the progress dialog to be gone, or no longer showing.
            TestApp.runUntil(() -> screen.utils.dialog == null || !screen.utils.dialog.isShowing(), 5000);
        }
        TestApp.stopServer(server);
    }

    /**
     * A new ARGB_8888 bitmap of the given size, filled with one colour; it is used for the seeded
     * layers and for the pictures the tests pick.
     */
    private static Bitmap solid(int color, int w, int h) {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        return b;
    }

    private void open() {
        // setup() takes the activity through create, start, resume and visible, so its views are
        // laid out and its fetches have already started when this returns.
        controller = Robolectric.buildActivity(altyShowImageActivity.class).setup();
        screen = controller.get();
    }

    private <T extends View> T view(int id) {
        return screen.findViewById(id);
    }

    /**
     * Null when the view has no drawable or a drawable that isn't a BitmapDrawable, so callers can
     * poll until an image arrives.
     */
    private static Bitmap shown(ImageView v) {
        return v.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) v.getDrawable()).getBitmap() : null;
    }

    /**
     * Matches request paths by suffix against everything the server has recorded so far, so it
     * tells only whether the path was asked for at some point.
     */
    private boolean asked(String path) {
        return server.requests().stream().anyMatch(p -> p.endsWith(path));
    }

    /** Clicks a tool and waits until the shared list shows its entries. */
    private RecyclerView list(int tool, int entries) throws Exception {
        view(tool).performClick();
        RecyclerView rv = view(R.id.rv_suit_back);
        // Waits until the adapter exists, the expected number of rows is attached and the layout
        // pass is done; only then can tap() find a row by position.
        TestApp.runUntil(() -> rv.getAdapter() != null && rv.getChildCount() == entries && !rv.isDirty(), 15000);
        assertEquals(View.VISIBLE, rv.getVisibility());
        assertEquals(entries, rv.getAdapter().getItemCount());
        return rv;
    }

    /** A finger tap on a list entry; a second apart, so two taps are no double tap. */
    private static void tap(RecyclerView rv, int position) {
        taps(rv, position, 1);
    }

    /** Finger taps on a list entry, 100 ms apart: two make a double tap. */
    private static void taps(RecyclerView rv, int position, int count) {
        // A full second of idle time first, so this tap can't pair with any earlier tap into a
        // double tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        for (int i = 0; i < count; i++) {
            // Only the second and later taps follow 100 ms after the one before, which is close
            // enough to count as a double tap.
            if (i > 0) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            View child = rv.getLayoutManager().findViewByPosition(position);
            // The centre of the row in RecyclerView coordinates, since the events are dispatched
            // to the list itself.
            float x = child.getLeft() + child.getWidth() / 2f, y = child.getTop() + child.getHeight() / 2f;
            long t = SystemClock.uptimeMillis();
            rv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
            // The up event is 50 ms after the down event at the same point, so the gesture reads
            // as a tap rather than a drag or a long press.
            rv.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        }
        // Runs the click handlers the tap posted, so assertions that follow see their effect.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * One finger goes down at (10,10) and moves by (dx,dy); the move test expects the chosen
     * layer's translation to equal exactly dx and dy.
     */
    private static void drag(View v, float dx, float dy) {
        v.dispatchTouchEvent(TestApp.fingers(SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 10, 10));
        v.dispatchTouchEvent(TestApp.fingers(SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, 10 + dx, 10 + dy));
        v.dispatchTouchEvent(TestApp.fingers(SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 10 + dx, 10 + dy));
    }

    private static void pinchOut(View v) {
        v.dispatchTouchEvent(TestApp.fingers(SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 20, 20));
        // The second pointer (index 1) goes down at (60,20), 40 px from the first. Moving both to
        // x 0 and x 80 spreads them to 80 px, which the move test expects as a scale of 2.
        v.dispatchTouchEvent(TestApp.fingers(SystemClock.uptimeMillis(), MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 20, 20, 60, 20));
        v.dispatchTouchEvent(TestApp.fingers(SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, 0, 20, 80, 20));
    }

    /** A picture of the user's, as the gallery hands it over. */
    private static Uri picture(int color) throws Exception {
        // The file is a 30x20 PNG in the app's cache directory. No background the server or a pack
        // supplies is 30 wide, so the tests use that width to tell the picked picture has arrived.
        File file = File.createTempFile("picked", ".png", RuntimeEnvironment.getApplication().getCacheDir());
        try (FileOutputStream out = new FileOutputStream(file)) {
            solid(color, 30, 20).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }

    /**
     * Runs the cropper the screen started (answering the cropper's own pick with the picture when
     * it was started without one) and hands its result back to the screen.
     */
    private void crop(Uri pictureUri) {
        // The screen must have started CropImageActivity for a result; the cropper is then built
        // from that same intent.
        Intent started = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(CropImageActivity.class.getName(), started.getComponent().getClassName());
        ShadowActivity cropper = shadowOf(Robolectric.buildActivity(CropImageActivity.class, started).setup().get());
        ShadowActivity.IntentForResult pick = cropper.getNextStartedActivityForResult();
        // A cropper started without an image runs its own pick first, and this answers that pick
        // with the picture. When a test passes null, the screen is expected to have handed the
        // picture to the cropper itself, so no pick is started.
        if (pick != null) {
            cropper.receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(pictureUri));
        }
        // Returns the cropper's result code and data to the screen as if the cropper had closed.
        shadowOf(screen).receiveResult(started, cropper.getResultCode(), cropper.getResultIntent());
    }

    /** The next activity the screen starts of the given class, skipping others started before it. */
    private Intent started(Class<?> type) throws Exception {
        // A one-element array, so the lambda can store the match.
        Intent[] found = new Intent[1];
        TestApp.runUntil(() -> {
            // Each pass drains the started activities one by one and discards those of other
            // classes until one of the wanted class turns up; up to 15000 ms are allowed for it to
            // be started.
            for (Intent i; found[0] == null && (i = shadowOf(screen).getNextStartedActivity()) != null; ) {
                if (i.getComponent() != null && i.getComponent().getClassName().equals(type.getName())) found[0] = i;
            }
            return found[0] != null;
        }, 15000);
        assertNotNull(found[0]);
        return found[0];
    }

    private static void fetch(String url, File to) throws Exception {
        // Copies the response body at the URL into the file, closing both streams even if the copy
        // fails.
        try (InputStream in = new URL(url).openStream(); FileOutputStream out = new FileOutputStream(to)) {
            in.transferTo(out);
        }
    }

    @Test
    public void openingShowsFemaleAndDefaultSuitFromServer() throws Exception {
        // The server has to be up and the device online before open(), because the screen requests
        // suits as it starts.
        server = TestApp.startServer();
        TestApp.device(true);
        open();
        // assertSame: the female view shows the very bitmap object left in the static field.
        assertSame(altyShowImageActivity.femaleBitmap, shown(view(R.id.iv_show_image_female)));
        ImageView frame = view(R.id.bg_frame);
        TestApp.runUntil(() -> shown(frame) != null, 15000);
        assertNotNull(shown(frame));
        // GetSuit answers only a request with the app's token.
        assertTrue(asked("/apiTest/GetSuit.php"));
        // The default suit on opening is item_1 from the large set.
        assertTrue(asked("/suit/large/item_1.png"));
    }

    @Test
    public void suitListFromServer() throws Exception {
        server = TestApp.startServer();
        TestApp.device(true);
        open();
        ImageView frame = view(R.id.bg_frame);
        TestApp.runUntil(() -> shown(frame) != null, 15000);
        // Four rows: position 0 hides the suit, and positions 1 to 3 load large item 1 to 3, so
        // tapping 2 below requests /suit/large/item_2.png.
        RecyclerView rv = list(R.id.home_frame, 4);
        // Waiting for the last thumbnail means every row's small image has been requested before a
        // row is tapped.
        TestApp.runUntil(() -> asked("/suit/small/item_3.png"), 15000);
        tap(rv, 0);
        // Position 0 only hides the frame; the bitmap it still holds is kept, so the next step can
        // notice it being replaced.
        assertEquals(View.GONE, frame.getVisibility());
        Bitmap first = shown(frame);
        tap(rv, 2);
        // Compares objects, so the wait ends once the frame holds any other bitmap.
        TestApp.runUntil(() -> shown(frame) != first, 15000);
        assertEquals(View.VISIBLE, frame.getVisibility());
        assertTrue(asked("/suit/large/item_2.png"));
    }

    @Test
    public void backgroundListFromServerAndGalleryTile() throws Exception {
        server = TestApp.startServer();
        TestApp.device(true);
        open();
        ImageView back = view(R.id.backImage);
        // Four rows again: position 0 is the Gallery tile and position n loads background item n,
        // so tapping 1 requests /background/large/item_1.png.
        RecyclerView rv = list(R.id.home_background, 4);
        tap(rv, 1);
        TestApp.runUntil(() -> shown(back) != null, 15000);
        assertTrue(asked("/background/large/item_1.png"));

        // The Gallery tile opens the cropper with no image, so crop() answers the cropper's own
        // pick.
        tap(rv, 0);
        crop(picture(0xFF00FF00));
        TestApp.runUntil(() -> shown(back).getWidth() == 30, 15000);
        assertEquals(0xFF00FF00, shown(back).getPixel(5, 5));
        // Drains every activity the screen started: a picked background must never be sent on to
        // the eraser.
        for (Intent i; (i = shadowOf(screen).getNextStartedActivity()) != null; ) {
            assertTrue(i.getComponent() == null || !i.getComponent().getClassName().equals(altyEraserActivity.class.getName()));
        }
    }

    @Test
    public void offlineSuitsAndBackgroundsFromPacksOnDisk() throws Exception {
        server = TestApp.startServer();
        // Offline from the start; the packs are fetched by the test while the server is up, then
        // the server is stopped, so the screen can only use what is on disk.
        TestApp.device(false);
        String pictures = new AppUtils(RuntimeEnvironment.getApplication()).getImageDirectory();
        for (String type : new String[]{"suit", "background"}) {
            // Downloads /Suit_App/CouplePhotoSuitEditor/suit/suit.zip and
            // background/background.zip into the image directory as suit.zip and background.zip.
            fetch(server.baseUrl() + "/Suit_App/CouplePhotoSuitEditor/" + type + "/" + type + ".zip", new File(pictures, type + ".zip"));
        }
        TestApp.stopServer(server);
        server = null;

        open();
        ImageView frame = view(R.id.bg_frame), back = view(R.id.backImage);
        TestApp.runUntil(() -> shown(frame) != null, 15000);
        // The test compares against suit/large/item_1.png under the image directory, so the pack
        // is expected to be unpacked there by the time the suit shows.
        assertTrue(shown(frame).sameAs(BitmapFactory.decodeFile(pictures + "suit/large/item_1.png")));
        RecyclerView rv = list(R.id.home_frame, 4);
        tap(rv, 0);
        assertEquals(View.GONE, frame.getVisibility());
        tap(rv, 3);
        assertEquals(View.VISIBLE, frame.getVisibility());
        assertTrue(shown(frame).sameAs(BitmapFactory.decodeFile(pictures + "suit/large/item_3.png")));

        rv = list(R.id.home_background, 4);
        tap(rv, 2);
        assertTrue(shown(back).sameAs(BitmapFactory.decodeFile(pictures + "background/large/item_2.png")));
        // The Gallery tile also works once the suit list has been open; a double tap opens one
        // cropper.
        taps(rv, 0, 2);
        crop(picture(0xFF00FF00));
        // Null means the double tap above started only the one cropper that crop() already
        // consumed.
        assertNull(shadowOf(screen).getNextStartedActivityForResult());
        TestApp.runUntil(() -> shown(back).getWidth() == 30, 15000);
        assertEquals(0xFF00FF00, shown(back).getPixel(5, 5));
    }

    @Test
    public void addMalePhotoThroughCropAndEraser() throws Exception {
        // No server: adding a photo needs no network.
        TestApp.device(false);
        open();
        view(R.id.secondImageButton).performClick();
        // Item 0 of the chooser dialog is the gallery; the camera test uses item 1.
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        shadowOf(Looper.getMainLooper()).idle();
        Intent gallery = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        // Answers the gallery request with a 30x20 picture, as the gallery would return it.
        shadowOf(screen).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(picture(0xFF0000FF)));
        crop(null);
        Intent eraserIntent = started(altyEraserActivity.class);
        // After cropping, the picture reaches the eraser through the static
        // SharedBitmap.sharedBitmap.
        assertEquals(0xFF0000FF, SharedBitmap.sharedBitmap.getPixel(5, 5));

        // The screen is paused and stopped while the eraser is in front, and resumed after the
        // eraser's apply finishes it, which is when the male view is expected to show the new
        // maleBitmap.
        controller.pause().stop();
        altyEraserActivity eraser = Robolectric.buildActivity(altyEraserActivity.class, eraserIntent).setup().get();
        shadowOf(eraser).clickMenuItem(R.id.apply);
        assertTrue(eraser.isFinishing());
        controller.restart().start().resume();
        Bitmap male = shown(view(R.id.iv_show_image_male));
        assertNotNull(male);
        assertSame(altyShowImageActivity.maleBitmap, male);
    }

    @Test
    public void femalePhotoFromCameraGoesThroughCropToEraser() throws Exception {
        TestApp.device(false);
        open();
        view(R.id.firstImageButton).performClick();
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        Intent camera = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The camera is given an output Uri from the app's file provider; the test writes the
        // photo into it, as the camera would.
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals(screen.getString(R.string.file_provider_authority), output.getAuthority());
        try (OutputStream out = screen.getContentResolver().openOutputStream(output)) {
            solid(0xFFFFFF00, 30, 20).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // A camera returns no data intent, so the screen has to read the photo back from the
        // output Uri it supplied.
        shadowOf(screen).receiveResult(camera, Activity.RESULT_OK, null);
        crop(null);
        started(altyEraserActivity.class);
        assertEquals(0xFFFFFF00, SharedBitmap.sharedBitmap.getPixel(5, 5));
        // Choosing the female button records the female as the person being edited.
        assertEquals(Constants.femaleType, Constants.selectedPerson);
    }

    @Test
    public void moveCyclesLayersAndTheChosenOneFollowsDragAndPinch() throws Exception {
        TestApp.device(false);
        open();
        ImageView female = view(R.id.iv_show_image_female), male = view(R.id.iv_show_image_male), frame = view(R.id.bg_frame);
        View move = view(R.id.imageViewMove);
        // At first the female is the layer that follows a drag.
        drag(female, 30, 20);
        assertEquals(30f, female.getTranslationX(), 0.01f);
        assertEquals(20f, female.getTranslationY(), 0.01f);

        move.performClick(); // no male yet: straight to the suit
        drag(female, 50, 50);
        drag(frame, -15, 5);
        // The female stays at 30 because Move made the suit the chosen layer, so only the frame
        // moved, by -15.
        assertEquals(30f, female.getTranslationX(), 0.01f);
        assertEquals(-15f, frame.getTranslationX(), 0.01f);

        // Setting the male before the next clicks makes the cycle pass through him: two clicks go
        // suit, female, male.
        altyShowImageActivity.maleBitmap = solid(0xFF0000FF, 40, 60);
        move.performClick(); // suit -> female -> male
        move.performClick();
        pinchOut(male);
        assertEquals(2f, male.getScaleX(), 0.01f);
        drag(frame, 100, 100);
        // The frame keeps its -15 because the male is now the chosen layer.
        assertEquals(-15f, frame.getTranslationX(), 0.01f);

        // A list parks the chosen layer; Move brings it back.
        view(R.id.home_frame).performClick();
        drag(male, 40, 0);
        assertEquals(0f, male.getTranslationX(), 0.01f);
        move.performClick();
        drag(male, 40, 0);
        assertEquals(40f, male.getTranslationX(), 0.01f);
    }

    @Test
    public void saveWritesCompositionAndOpensEditor() throws Exception {
        TestApp.device(false);
        open();
        ImageView female = view(R.id.iv_show_image_female);
        View canvas = view(R.id.rl);
        view(R.id.home_save).performClick();
        // Waits for the editor to be started, discarding any other activity started before it.
        Intent editor = started(altyFinalActivity.class);
        String path = editor.getStringExtra("editedFile");
        // Pictures/edited.png, the file the editor reads.
        assertEquals(Constants.editedImagePath, path);
        assertTrue(path.endsWith("/Pictures/edited.png"));
        Bitmap saved = BitmapFactory.decodeFile(path);
        // The written picture is exactly the size of the rl container, so it holds the whole
        // composition.
        assertEquals(canvas.getWidth(), saved.getWidth());
        assertEquals(canvas.getHeight(), saved.getHeight());
        int[] at = new int[2];
        female.getLocationInWindow(at);
        int[] origin = new int[2];
        canvas.getLocationInWindow(origin);
        // The female's centre is taken into the canvas's coordinates by subtracting both window
        // origins; the saved pixel there must be the female's red.
        assertEquals(RED, saved.getPixel(at[0] - origin[0] + female.getWidth() / 2, at[1] - origin[1] + female.getHeight() / 2));
        assertEquals("", Constants.selectedPerson);
    }

    @Test
    public void packWithOneBackgroundShowsIt() throws Exception {
        TestApp.device(false);
        String pictures = new AppUtils(RuntimeEnvironment.getApplication()).getImageDirectory();
        // A minimal pack: the three folder entries and one PNG under large and one under small.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(pictures + "background.zip"))) {
            for (String name : new String[]{"background/", "background/large/", "background/small/",
                    "background/large/item_1.png", "background/small/item_1.png"}) {
                zip.putNextEntry(new ZipEntry(name));
                // Folder entries have no body; each file entry gets the same 30x40 image.
                if (!name.endsWith("/")) solid(0xFF00FFFF, 30, 40).compress(Bitmap.CompressFormat.PNG, 100, zip);
                zip.closeEntry();
            }
        }
        open();
        // Two rows: the Gallery tile, plus the single background in the pack.
        RecyclerView rv = list(R.id.home_background, 2);
        tap(rv, 1);
        assertEquals(0xFF00FFFF, shown(view(R.id.backImage)).getPixel(5, 5));
    }

    @Test
    public void withoutNetworkOrPackTheUserIsTold() throws Exception {
        TestApp.device(false);
        open();
        // Offline with no pack on disk, the screen shows a no_internet snackbar, and the assertion
        // after it checks that no progress dialog is left showing.
        TestApp.runUntil(() -> screen.findViewById(R.id.snackbar_text) != null, 15000);
        assertEquals(screen.getString(R.string.no_internet), ((TextView) view(R.id.snackbar_text)).getText().toString());
        assertTrue(ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void requestWithoutTokenIsDroppedWithAMessage() throws Exception {
        server = TestApp.startServer();
        TestApp.device(true);
        Application app = RuntimeEnvironment.getApplication();
        // With the package's signing info removed, the screen is expected to show invalid_request
        // and send nothing to the server at all.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signingInfo = null;
        open();
        TestApp.runUntil(() -> ShadowToast.getLatestToast() != null, 15000);
        assertEquals(screen.getString(R.string.invalid_request), ShadowToast.getTextOfLatestToast());
        assertTrue(server.requests().isEmpty());
    }
}
