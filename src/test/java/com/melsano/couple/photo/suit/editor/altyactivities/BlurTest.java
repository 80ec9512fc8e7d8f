/*
 * Tests the focus (blur) screen as the editor opens it. The editor starts on a striped image
 * written to Constants.editedImagePath, and a tap on a header item opens altyBlurActivity. Each
 * check draws the layout and tests whether a pixel is still a pure stripe or blurred grey as the
 * circle or band is dragged, pinched and tapped. Other checks cover what done, close and back hand
 * to the editor and write to edited.png. ShadowBlur computes a box blur, since RenderScript leaves
 * its output empty here, and ShadowNoMemory can make decodeFile throw OutOfMemoryError. editorOn
 * and openFromEditor are package-level static helpers.
 */
package com.melsano.couple.photo.suit.editor.altyactivities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.renderscript.Allocation;
import android.renderscript.ScriptIntrinsicBlur;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.melsano.couple.photo.suit.editor.R;
import com.melsano.couple.photo.suit.editor.TestApp;
import com.melsano.couple.photo.suit.editor.altyeditor.EditorView;
import com.melsano.couple.photo.suit.editor.helper.AppUtils;
import com.melsano.couple.photo.suit.editor.helper.Constants;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNativeBitmapFactory;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

/** The focus screen as the editor's focus item opens it (issue 8). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {BlurTest.ShadowBlur.class, BlurTest.ShadowNoMemory.class})
public class BlurTest {
    /** RenderScript under Robolectric runs no kernel (the output stays empty): a box blur of the set radius stands in for the platform's. */
    @Implements(ScriptIntrinsicBlur.class)
    public static class ShadowBlur {
        /**
         * Set by setInput and read by forEach, so setInput has to come before forEach.
         */
        private Allocation input;
        private int radius;

        @Implementation
        protected void setInput(Allocation in) {
            input = in;
        }

        @Implementation
        protected void setRadius(float r) {
            // The radius is rounded to whole pixels, so 12.6 becomes 13 and the window spans 27
            // pixels.
            radius = Math.round(r);
        }

        @Implementation
        protected void forEach(Allocation out) {
            // Reads the bitmaps behind both allocations through their mBitmap field.
            Bitmap src = ReflectionHelpers.getField(input, "mBitmap"), dst = ReflectionHelpers.getField(out, "mBitmap");
            int w = src.getWidth(), h = src.getHeight();
            int[] p = new int[w * h];
            src.getPixels(p, 0, w, 0, 0, w, h);
            // The blur is separable: a horizontal pass (step 1, run length w), then a vertical
            // pass (step w, run length h), which together give a square box average.
            p = pass(pass(p, w, 1, w), w, w, h);
            dst.setPixels(p, 0, w, 0, 0, w, h);
        }

        private int[] pass(int[] p, int w, int step, int len) {
            int[] o = new int[p.length];
            for (int i = 0; i < p.length; i++) {
                // Gives the pixel's place along the current run: its column in the horizontal
                // pass, its row in the vertical pass.
                int pos = step == 1 ? i % w : i / w, n = 0;
                long[] sum = new long[4];
                // The window is clipped at the image edges and n counts only the pixels inside, so
                // at radius 2 column 0 averages columns 0 to 2 with n equal to 3.
                for (int d = Math.max(-radius, -pos); d <= Math.min(radius, len - 1 - pos); d++, n++)
                    for (int c = 0; c < 4; c++) sum[c] += (p[i + d * step] >>> (8 * c)) & 0xFF;
                // The four 8-bit channels (blue, green, red and alpha, from the low bits up) are
                // averaged separately and packed back. Each average stays within 0 to 255, so the
                // channels never overlap.
                for (int c = 0; c < 4; c++) o[i] |= (int) (sum[c] / n) << (8 * c);
            }
            return o;
        }
    }

    // The editor activity that opens the focus screen, rebuilt before every test by openEditor.
    private altyFinalActivity editor;
    private altyBlurActivity screen;
    private RelativeLayout layout;

    /** The editor on a 320x251 image (layout_blur's size) of 8 px black and white stripes: blurred, they turn grey. */
    @Before
    public void openEditor() throws IOException {
        // The 320 by 251 size matches layout_blur, so layout pixels and image pixels line up one
        // to one.
        Bitmap stripes = Bitmap.createBitmap(320, 251, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 320; x++)
            for (int y = 0; y < 251; y++) stripes.setPixel(x, y, x / 8 % 2 == 0 ? Color.BLACK : Color.WHITE);
        editor = editorOn(stripes);
    }

    /** The editor as it opens on an image that the screens before it wrote to edited.png. */
    static altyFinalActivity editorOn(Bitmap image) throws IOException {
        // Offline, with fresh device storage, so edited.png is written into a new directory for
        // each test.
        TestApp.device(false);
        // Built only for its side effects, before the image path is used.
        new AppUtils(RuntimeEnvironment.getApplication());
        try (FileOutputStream out = new FileOutputStream(Constants.editedImagePath)) {
            image.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        altyFinalActivity editor = Robolectric.buildActivity(altyFinalActivity.class).setup().get();
        // Runs posted work so the editor has finished opening before a test taps it.
        shadowOf(Looper.getMainLooper()).idle();
        return editor;
    }

    @After
    public void forgetKeptImage() {
        // tempBitmap is static and would otherwise carry the kept image into the next test.
        altyFinalActivity.tempBitmap = null;
    }

    /** Taps the editor's header item (0 focus, 3 mosaic), says yes to its prompt if any, and starts the screen it asks for. */
    static <T extends Activity> T openFromEditor(altyFinalActivity editor, int item, Class<T> type) {
        // A second after any earlier tap, so the two are no double tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        RecyclerView header = editor.findViewById(R.id.rv_header);
        // The tap lands 5 px inside the top-left corner of the chosen header child.
        View child = header.getChildAt(item);
        long t = SystemClock.uptimeMillis();
        header.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, child.getLeft() + 5, child.getTop() + 5, 0));
        header.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, child.getLeft() + 5, child.getTop() + 5, 0));
        shadowOf(Looper.getMainLooper()).idle();
        // Only a dialog that is still showing gets confirmed, so one dismissed in an earlier step
        // is ignored.
        if (ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing())
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The started intent is only recorded, not run, so the target activity is built from it
        // with its extras intact.
        Intent next = shadowOf(editor).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(type, next).setup().get();
    }

    private void openFocus() throws InterruptedException {
        screen = openFromEditor(editor, 0, altyBlurActivity.class);
        layout = screen.findViewById(R.id.layout_blur);
        // The wait ends once layout_blur holds four children. By the tests, 0 is the band, 1 the
        // band's guide, 2 the circle and 3 the circle's guide.
        TestApp.runUntil(() -> layout.getChildCount() == 4, 5000);
        settle();
    }

    /** Runs the display's frames for the given time, one by one, as time passes; the guides' fades run on them. */
    private static void frames(int millis) {
        // Paused so that frames come only as the clock is advanced, one per 16 ms step; 1200 ms
        // gives 75 steps.
        ShadowChoreographer.setPaused(true);
        for (int t = 0; t < millis; t += 16) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        ShadowChoreographer.setPaused(false);
    }

    /** Lets the guide fades run out. */
    private static void settle() {
        frames(1200);
    }

    /** A touch sent to the window, with points given in layout_blur's coordinates; POINTER_DOWN/UP act on pointer 1. */
    private void touch(int action, float... xy) {
        int[] at = new int[2];
        layout.getLocationInWindow(at);
        float[] inWindow = xy.clone();
        // Adds the layout's window offset to every x (even index) and y (odd index).
        for (int i = 0; i < inWindow.length; i++) inWindow[i] += at[i % 2];
        // Puts pointer index 1 into the action, so POINTER_DOWN and POINTER_UP always act on the
        // second finger.
        if (action == MotionEvent.ACTION_POINTER_DOWN || action == MotionEvent.ACTION_POINTER_UP) action |= 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        screen.getWindow().getDecorView().dispatchTouchEvent(TestApp.fingers(SystemClock.uptimeMillis(), action, inWindow));
    }

    /** True where the bitmap shows the stripes unblurred, pure black or white. */
    private static boolean sharp(Bitmap shown, int x, int y) {
        int red = Color.red(shown.getPixel(x, y));
        // The cut-offs 16 and 239 leave room for rounding at stripe edges; blurred stripes fall in
        // between.
        return red < 16 || red > 239;
    }

    /** True where the screen as drawn shows the stripes unblurred. */
    private boolean sharp(int x, int y) {
        // The layout is drawn fresh on each call, so the result shows the current shape, position
        // and blur strength.
        Bitmap shown = Bitmap.createBitmap(layout.getWidth(), layout.getHeight(), Bitmap.Config.ARGB_8888);
        layout.draw(new Canvas(shown));
        return sharp(shown, x, y);
    }

    @Test
    public void opensOnTheEditedImageWithAClearCircleOverABlurThatFollowsTheSeekBar() throws InterruptedException {
        openFocus();
        assertEquals(View.VISIBLE, layout.getChildAt(2).getVisibility());
        // Right after opening, the centre of the image is clear and a corner is blurred.
        assertTrue(sharp(160, 160));
        assertFalse(sharp(20, 20));
        View seekBar = screen.findViewById(R.id.sb_blur);
        long t = SystemClock.uptimeMillis();
        // A tap at the seek bar's left end sets the lowest blur, after which the corner is
        // expected to turn sharp.
        seekBar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0, seekBar.getHeight() / 2f, 0));
        seekBar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 0, seekBar.getHeight() / 2f, 0));
        TestApp.runUntil(() -> sharp(20, 20), 5000);
        assertTrue(sharp(20, 20));
    }

    @Test
    public void circleMovesWithADragGrowsWithAPinchAndRecentresOnATap() throws InterruptedException {
        openFocus();
        View guide = layout.getChildAt(3);
        assertTrue(sharp(140, 140));
        touch(MotionEvent.ACTION_DOWN, 100, 100);
        // The drag moves the circle 50 px right and 20 px down, so (210,180) comes into it and
        // (140,140) leaves it. The guide shows during the drag and is gone once the fade has run.
        touch(MotionEvent.ACTION_MOVE, 150, 120);
        frames(100);
        assertEquals(View.VISIBLE, guide.getVisibility());
        touch(MotionEvent.ACTION_UP, 150, 120);
        settle();
        assertEquals(View.GONE, guide.getVisibility());
        assertTrue(sharp(210, 180));
        assertFalse(sharp(140, 140));
        assertFalse(sharp(155, 180));
        touch(MotionEvent.ACTION_DOWN, 190, 180);
        // Two fingers 40 px apart spread to 80 px apart, so the circle grows and takes in
        // (155,180).
        touch(MotionEvent.ACTION_POINTER_DOWN, 190, 180, 230, 180);
        touch(MotionEvent.ACTION_MOVE, 170, 180, 250, 180);
        touch(MotionEvent.ACTION_POINTER_UP, 170, 180, 250, 180);
        touch(MotionEvent.ACTION_UP, 170, 180);
        settle();
        assertTrue(sharp(155, 180));
        assertFalse(sharp(60, 70));
        // A tap with no movement recentres the circle on (60,70).
        touch(MotionEvent.ACTION_DOWN, 60, 70);
        touch(MotionEvent.ACTION_UP, 60, 70);
        settle();
        assertTrue(sharp(60, 70));
    }

    @Test
    public void bandMovesWithOneFingerRecentresOnATapAndTurnsAndWidensWithTwo() throws InterruptedException {
        openFocus();
        // iv_square switches to the band: child 0 shows, the circle (child 2) hides, and child 1
        // is the band's guide.
        screen.findViewById(R.id.iv_square).performClick();
        settle();
        assertEquals(View.VISIBLE, layout.getChildAt(0).getVisibility());
        assertEquals(View.GONE, layout.getChildAt(2).getVisibility());
        View guide = layout.getChildAt(1);
        assertTrue(sharp(40, 160));
        touch(MotionEvent.ACTION_DOWN, 100, 100);
        // A 60 px drag downward moves the band, so y 230 comes into it and y 160 leaves it.
        touch(MotionEvent.ACTION_MOVE, 100, 160);
        frames(100);
        assertEquals(View.VISIBLE, guide.getVisibility());
        touch(MotionEvent.ACTION_UP, 100, 160);
        settle();
        assertEquals(View.GONE, guide.getVisibility());
        assertTrue(sharp(40, 230));
        assertFalse(sharp(40, 160));
        // A tap at y 60 recentres the band there.
        touch(MotionEvent.ACTION_DOWN, 100, 60);
        touch(MotionEvent.ACTION_UP, 100, 60);
        settle();
        assertTrue(sharp(40, 60));
        assertFalse(sharp(100, 200));
        // turned 90 degrees and spread to twice the distance: the band stands upright at x 100, twice as wide
        touch(MotionEvent.ACTION_DOWN, 100, 100);
        // The second finger starts 40 px to the right and ends 80 px below the first.
        touch(MotionEvent.ACTION_POINTER_DOWN, 100, 100, 140, 100);
        touch(MotionEvent.ACTION_MOVE, 100, 100, 100, 180);
        touch(MotionEvent.ACTION_POINTER_UP, 100, 100, 100, 180);
        touch(MotionEvent.ACTION_UP, 100, 100);
        settle();
        assertTrue(sharp(100, 200));
        assertTrue(sharp(150, 200));
        assertFalse(sharp(250, 60));
    }

    @Test
    public void doneHandsTheScreenAsShownToTheEditorAndWritesIt() throws InterruptedException {
        openFocus();
        // Done must hand the screen as drawn back to the editor and also write it. Both bitmaps
        // are checked for 320x251, a clear centre and a blurred corner.
        screen.findViewById(R.id.iv_done).performClick();
        TestApp.runUntil(() -> screen.isFinishing(), 5000);
        assertTrue(screen.isFinishing());
        Bitmap handed = ((BitmapDrawable) ((EditorView) editor.findViewById(R.id.photoEditorView)).getSource().getDrawable()).getBitmap();
        Bitmap written = BitmapFactory.decodeFile(Constants.editedImagePath);
        assertEquals(320, handed.getWidth());
        assertEquals(251, handed.getHeight());
        assertTrue(sharp(handed, 160, 160) && sharp(written, 160, 160));
        assertFalse(sharp(handed, 20, 20) || sharp(written, 20, 20));
    }

    /** A picture too big for the memory left: decoding it runs out. */
    @Implements(value = BitmapFactory.class, callNativeMethodsByDefault = true)
    public static class ShadowNoMemory extends ShadowNativeBitmapFactory {
        /**
         * A static switch read by decodeFile. The test resets it in finally so the other tests
         * decode normally.
         */
        static boolean full;

        @Implementation
        protected static Bitmap decodeFile(String path) {
            if (full) throw new OutOfMemoryError();
            // Otherwise it delegates to the two-argument decode with no options, which this shadow
            // does not override, so the real decoding runs.
            return BitmapFactory.decodeFile(path, null);
        }
    }

    /** An image too big to load closes the screen, rather than leaving a done that has no image to size to. */
    @Test
    public void anImageTooBigToLoadClosesTheScreen() {
        ShadowNoMemory.full = true;
        try {
            // Built with no intent and with decoding failing, the screen is expected to be
            // finishing as soon as setup returns.
            assertTrue(Robolectric.buildActivity(altyBlurActivity.class).setup().get().isFinishing());
        } finally {
            ShadowNoMemory.full = false;
        }
    }

    /** With a sticker on the image, "yes" on the editor's prompt bakes it into edited.png and keeps the image before. */
    @Test
    public void closeAndBackWriteBackTheImageTheEditorKept() throws InterruptedException {
        // Write permission is granted before the sticker is placed.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Bitmap sticker = Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888);
        sticker.eraseColor(Color.BLUE);
        // A 50x50 blue sticker is placed through the editor's picker callback.
        editor.onBitmapPicked(sticker);
        shadowOf(Looper.getMainLooper()).idle();
        // Round 0 leaves through the close button and round 1 through the back key; both must
        // restore the kept image.
        for (int exit = 0; exit < 2; exit++) {
            openFocus();
            // While the screen is open, edited.png must not be 251 high, so the checks after
            // leaving show the kept image being written back.
            assertNotEquals(251, BitmapFactory.decodeFile(Constants.editedImagePath).getHeight());
            if (exit == 0) screen.findViewById(R.id.iv_close).performClick();
            else screen.onBackPressed();
            TestApp.runUntil(() -> screen.isFinishing(), 5000);
            assertTrue(screen.isFinishing());
            Bitmap written = BitmapFactory.decodeFile(Constants.editedImagePath);
            // After leaving, edited.png again holds the 251-high striped image with a sharp
            // corner.
            assertEquals(251, written.getHeight());
            assertTrue(sharp(written, 20, 20));
        }
    }
}
