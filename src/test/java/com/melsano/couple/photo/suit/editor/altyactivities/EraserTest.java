/*
 * Drives the manual and automatic eraser screens under Robolectric with native graphics, so
 * strokes are really rasterised and pixels can be read back from the result bitmaps. Before each
 * test, a fresh 100×100 photo is placed in SharedBitmap and the slot choice is reset, because both
 * are static and would otherwise leak between tests. The helpers map bitmap coordinates to screen
 * touches through each view's matrix, and they pump the main looper so that posted and background
 * work finishes. The auto tests follow the app's real path: the manual screen starts the auto
 * screen with a file path, the auto screen saves, and the manual screen then receives the result.
 */
package com.melsano.couple.photo.suit.editor.altyactivities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.melsano.couple.photo.suit.editor.R;
import com.melsano.couple.photo.suit.editor.TestApp;
import com.melsano.couple.photo.suit.editor.altyeditor.clipart.EraserView;
import com.melsano.couple.photo.suit.editor.helper.Constants;
import com.melsano.couple.photo.suit.editor.helper.SharedBitmap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * The manual eraser (altyEraserActivity) and the auto eraser (EraserActivity), run on a photo made
 * here: a blue background with a red square in the middle, as the crop hands it on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EraserTest {
    /**
     * BG and FG are pure, distinct colours, so one pixel read shows which region survived, and an
     * alpha of 0 shows what was erased.
     */
    static final int BG = Color.rgb(0, 0, 255), FG = Color.rgb(255, 0, 0);

    /**
     * Runs before every test, because SharedBitmap and selectedPerson are static and tests such as
     * the apply test change them.
     */
    @Before
    public void cropResult() {
        TestApp.sign();
        SharedBitmap.sharedBitmap = photo();
        Constants.selectedPerson = "";
    }

    /**
     * The square covers 25..74 on both axes, so (50,50) is FG, while points like (30,10), (10,40)
     * and (5,5) lie in BG.
     */
    static Bitmap photo() {
        Bitmap b = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        b.eraseColor(BG);
        for (int y = 25; y < 75; y++) for (int x = 25; x < 75; x++) b.setPixel(x, y, FG);
        return b;
    }

    /**
     * Builds a single-pointer event whose down time equals its event time and dispatches it
     * directly; it is recycled afterwards because obtain draws from a shared pool.
     */
    static void touch(View v, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    /** Runs the main looper with its clock moving (delayed posts, other threads) until done. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Makes at most 100 rounds of 100 ms fake looper time plus 20 ms real sleep, which is
        // about 10 s on the looper clock and 2 s of wall time. idleFor lets delayed posts run, and
        // the sleep gives worker threads real time; the final assert fails the test if the
        // condition never became true.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * setup() takes the activity through create, start, resume and visible, and the idle then runs
     * whatever it posted during layout.
     */
    static altyEraserActivity manual() {
        altyEraserActivity a = Robolectric.buildActivity(altyEraserActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    /**
     * A finger stroke over bitmap row by from bx0 to bx1, the finger fingerOffset below the
     * cursor; the moves run a quarter past bx1, since the drawn curve trails the finger by half a
     * move. The view draws a frame before the finger lifts, as the screen does while moving.
     */
    static void stroke(altyEraserActivity.EraserView ev, float bx0, float bx1, float by) {
        // Maps both ends from bitmap to view coordinates so the stroke lands on the same pixels
        // whatever the current zoom or pan is.
        float[] p = {bx0, by, bx1, by};
        ev.viewMatrix.mapPoints(p);
        float y = p[1] + ev.fingerOffset;
        touch(ev, MotionEvent.ACTION_DOWN, p[0], y);
        // Five moves, each a quarter of the span apart. For a mapped span of 10..40, the moves
        // land at 17.5, 25, 32.5, 40 and 47.5, so the trailing curve still reaches 40.
        for (int i = 1; i <= 5; i++) touch(ev, MotionEvent.ACTION_MOVE, p[0] + (p[2] - p[0]) * i / 4, y);
        // Draws the view into a throwaway bitmap while the finger is down; the test relies on this
        // frame before ACTION_UP, just as a real screen would draw one mid-gesture.
        ev.draw(new Canvas(Bitmap.createBitmap(ev.getWidth(), ev.getHeight(), Bitmap.Config.ARGB_8888)));
        touch(ev, MotionEvent.ACTION_UP, p[0] + (p[2] - p[0]) * 5 / 4, y);
    }

    /** A click, then a frame: the layout pass a device makes after it. */
    static void click(Activity a, int id) {
        // The idle runs anything the click posted, so asserts made right after see the settled
        // state.
        a.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Checks only alpha, so an erased pixel counts as clear whatever its RGB channels hold.
     */
    static boolean clear(Bitmap b, int x, int y) {
        return Color.alpha(b.getPixel(x, y)) == 0;
    }

    /**
     * Covers the default 120 px finger offset, an erase stroke along row 10, undo/redo of it, then
     * a thin restore stroke with zero offset that is itself undone.
     */
    @Test
    public void manualEraseUndoRedoAndRestoreWithBrushSizeAndOffset() {
        altyEraserActivity a = manual();
        altyEraserActivity.EraserView ev = a.eraserView;
        assertEquals(120, ev.fingerOffset);
        stroke(ev, 10, 40, 10);
        assertTrue(clear(ev.result, 10, 10));
        assertTrue(clear(ev.result, 30, 10));
        // (10,40) is 30 px below the stroke, so the brush did not reach it, and the red centre is
        // untouched.
        assertEquals(BG, ev.result.getPixel(10, 40));
        assertEquals(FG, ev.result.getPixel(50, 50));

        click(a, R.id.undo);
        assertEquals(BG, ev.result.getPixel(30, 10));
        click(a, R.id.redo);
        assertTrue(clear(ev.result, 30, 10));

        // A thin restore brush with no finger offset puts the original back only along its line.
        ((SeekBar) a.findViewById(R.id.seek1)).setProgress(30);
        ((SeekBar) a.findViewById(R.id.seek2)).setProgress(0);
        // Progress 0 on seek2 gives an offset of exactly 0, so the restore lands on the cursor row
        // itself.
        assertEquals(0, ev.fingerOffset);
        click(a, R.id.imgRepair);
        stroke(ev, 10, 40, 10);
        assertEquals(BG, ev.result.getPixel(30, 10));
        // After the restore, (30,17) is still clear, so the erase brush reached at least 7 px off
        // the line, while the thin restore brush did not.
        assertTrue(clear(ev.result, 30, 17));
        // The undo takes back only the restore; the earlier redone erase stays, so (30,10) is
        // clear again.
        click(a, R.id.undo);
        assertTrue(clear(ev.result, 30, 10));
    }

    /**
     * In zoom mode a one-finger drag only moves the image, erase mode then works through the moved
     * matrix, and a pinch scales and rotates.
     */
    @Test
    public void manualZoomModePansAndScalesThenErasesUnderTheCursor() {
        altyEraserActivity a = manual();
        altyEraserActivity.EraserView ev = a.eraserView;
        click(a, R.id.imgZoom);
        float[] before = {0, 0};
        ev.viewMatrix.mapPoints(before);
        touch(ev, MotionEvent.ACTION_DOWN, 100, 100);
        touch(ev, MotionEvent.ACTION_MOVE, 130, 250);
        touch(ev, MotionEvent.ACTION_UP, 130, 250);
        float[] after = {0, 0};
        ev.viewMatrix.mapPoints(after);
        // A drag of (+30,+150) shifts where bitmap (0,0) appears by exactly that amount.
        assertEquals(before[0] + 30, after[0], 0.01);
        assertEquals(before[1] + 150, after[1], 0.01);
        // The drag in zoom mode erased nothing.
        assertEquals(BG, ev.result.getPixel(5, 5));

        click(a, R.id.imgErase);
        // The stroke goes through the panned matrix, so the erase must still land on bitmap row 60
        // and leave row 90 intact.
        stroke(ev, 10, 40, 60);
        assertTrue(clear(ev.result, 30, 60));
        assertEquals(BG, ev.result.getPixel(30, 90));

        // The second finger going round a quarter turn and twice as far out scales by 2 and turns.
        click(a, R.id.imgZoom);
        // mapRadius(1) gives the current scale before the pinch, so the check below is relative to
        // it.
        float scale = ev.viewMatrix.mapRadius(1);
        // The second finger starts 40 px right of the first and ends 80 px below it: twice the
        // distance and a quarter turn.
        pinch(ev, 100, 100, 140, 100, 100, 180);
        float[] unit = {1, 0};
        ev.viewMatrix.mapVectors(unit);
        assertEquals(0, unit[0], 0.01);
        // With y pointing down, the bitmap's x axis now points straight down, at twice the earlier
        // scale.
        assertEquals(2 * scale, unit[1], 0.01);
    }

    /** Two fingers at (x0, y0) and (x1, y1); the second then moves to (x2, y2). */
    static void pinch(View v, float x0, float y0, float x1, float y1, float x2, float y2) {
        // Pointer 0 keeps the default id of 0 and pointer 1 gets id 1; both start at size and
        // pressure 0 unless the coords set them.
        long t = SystemClock.uptimeMillis();
        MotionEvent.PointerProperties[] props = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        props[1].id = 1;
        MotionEvent.PointerCoords[] c = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        c[0].x = x0; c[0].y = y0; c[1].x = x1; c[1].y = y1;
        // The first event carries a pointer count of 1, so only the first finger is reported. The
        // remaining arguments set meta and button state 0, x/y precision 1, and device, edge,
        // source and flags 0.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, props, c, 0, 0, 1, 1, 0, 0, 0, 0));
        // The pointer index is packed into the action bits, which tells the view that the finger
        // at index 1 went down.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, props, c, 0, 0, 1, 1, 0, 0, 0, 0));
        c[1].x = x2; c[1].y = y2;
        // No up events are sent, so the gesture ends with both fingers still down.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 2, props, c, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    /**
     * The cancel button must leave the erased stroke alone; the confirm button brings back the
     * original and empties the stroke history.
     */
    @Test
    public void manualResetAsksFirstThenBringsTheOriginalBack() {
        altyEraserActivity a = manual();
        altyEraserActivity.EraserView ev = a.eraserView;
        stroke(ev, 10, 40, 10);

        click(a, R.id.imgReset);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertTrue(clear(ev.result, 30, 10));

        click(a, R.id.imgReset);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(BG, ev.result.getPixel(30, 10));
        assertTrue(a.strokeHistory.isEmpty());
    }

    @Test
    public void applyFillsTheAskedSlotOrOpensTheComposeScreen() {
        // Uses the slot set up by cropResult, which is not the male slot, so apply fills the
        // female bitmap and the shared bitmap, opens the compose screen and keeps this screen
        // open.
        altyEraserActivity a = manual();
        stroke(a.eraserView, 10, 40, 10);
        shadowOf(a).clickMenuItem(R.id.apply);
        assertSame(a.eraserView.result, altyShowImageActivity.femaleBitmap);
        assertSame(a.eraserView.result, SharedBitmap.sharedBitmap);
        assertEquals(altyShowImageActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertFalse(a.isFinishing());

        // A second screen is built with the male slot selected; apply then only fills the male
        // bitmap and finishes, with no new screen.
        Constants.selectedPerson = Constants.maleType;
        altyEraserActivity male = manual();
        shadowOf(male).clickMenuItem(R.id.apply);
        assertSame(male.eraserView.result, altyShowImageActivity.maleBitmap);
        assertTrue(male.isFinishing());
        assertNull(shadowOf(male).getNextStartedActivity());
    }

    /** Presses auto erase on the manual eraser and returns the intent it starts. */
    static Intent autoErase(altyEraserActivity a) throws InterruptedException {
        // The intent is started asynchronously, so waitFor polls with peek, which leaves the
        // intent in place, before getNextStartedActivityForResult consumes it.
        a.findViewById(R.id.ll_auto_erase).performClick();
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent intent = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(EraserActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    static EraserActivity auto(Intent intent) throws InterruptedException {
        // The auto view is added to main_rel later, as its second child; autoView relies on that
        // index, and the final idle lets it lay out.
        EraserActivity e = Robolectric.buildActivity(EraserActivity.class, intent).setup().get();
        RelativeLayout main = e.findViewById(R.id.main_rel);
        waitFor(() -> main.getChildCount() == 2);
        shadowOf(Looper.getMainLooper()).idle();
        return e;
    }

    static EraserView autoView(EraserActivity e) {
        return (EraserView) ((RelativeLayout) e.findViewById(R.id.main_rel)).getChildAt(1);
    }

    /**
     * A tap (or stroke) on the auto eraser's container at bitmap points, mapped through the view's
     * image matrix.
     */
    static void tap(EraserView v, float... bitmapPoints) {
        // The points are cloned so the caller's array is not overwritten by the mapping.
        float[] p = bitmapPoints.clone();
        v.getImageMatrix().mapPoints(p);
        View main = (View) v.getParent();
        // Touches go to the view's parent container, not to the view itself; every pair after the
        // first becomes a move, and a single point gives a down and an up at the same spot.
        touch(main, MotionEvent.ACTION_DOWN, p[0], p[1]);
        for (int i = 2; i < p.length; i += 2) touch(main, MotionEvent.ACTION_MOVE, p[i], p[i + 1]);
        touch(main, MotionEvent.ACTION_UP, p[p.length - 2], p[p.length - 1]);
    }

    /** The finger lifted off a seek bar at the given progress. */
    static void slide(SeekBar s, int progress) {
        // Idles first so the bar has its laid-out width. For example, with a width of 300, no
        // padding and a max of 100, progress 30 gives x = 90; the assert checks that the touch
        // rounds to exactly that progress.
        shadowOf(Looper.getMainLooper()).idle();
        float x = s.getPaddingLeft() + (s.getWidth() - s.getPaddingLeft() - s.getPaddingRight()) * progress / (float) s.getMax();
        touch(s, MotionEvent.ACTION_DOWN, x, s.getHeight() / 2f);
        touch(s, MotionEvent.ACTION_UP, x, s.getHeight() / 2f);
        assertEquals(progress, s.getProgress());
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * The manual erase travels to the auto screen as a PNG at autoErasePath, a colour tap clears
     * the blue, saving returns OK, and the manual screen reloads the result with its history
     * cleared.
     */
    @Test
    public void autoEraseRoundTripBringsTheErasedImageBack() throws Exception {
        altyEraserActivity a = manual();
        stroke(a.eraserView, 10, 40, 10);
        Intent intent = autoErase(a);
        String path = intent.getStringExtra("eraseImage");
        assertEquals(Constants.autoErasePath, path);
        Bitmap sent = BitmapFactory.decodeFile(path);
        assertTrue(clear(sent, 30, 10));
        assertEquals(BG, sent.getPixel(10, 40));

        EraserActivity e = auto(intent);
        EraserView v = autoView(e);
        e.findViewById(R.id.ll_auto).performClick();
        // The auto view's bitmap may not be 100 px wide, so positions are taken as fractions of w;
        // the photo is square, so w serves for both axes.
        int w = v.getFinalBitmap().getWidth();
        tap(v, w * 0.05f, w * 0.5f);
        e.findViewById(R.id.save_image_btn).performClick();
        waitFor(e::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(e).getResultCode());
        assertEquals("1", text(e, R.id.tv_undo_counter));

        shadowOf(a).receiveResult(intent, Activity.RESULT_OK, new Intent());
        // Waits until the manual view holds a bitmap again after receiving the result.
        waitFor(() -> a.eraserView.result != null);
        Bitmap back = a.eraserView.result;
        assertTrue(clear(back, w / 20, w / 2));
        // The far corner is cleared as well, so one tap cleared all of the blue, while the red
        // centre stays.
        assertTrue(clear(back, w - 2, w - 2));
        assertEquals(FG, back.getPixel(w / 2, w / 2));
        assertTrue(a.strokeHistory.isEmpty());
    }

    @Test
    public void backFromTheAutoEraserLeavesTheImageAsItWas() throws Exception {
        // A cancelled auto erase must not touch the manual image: (2,2) was cleared in the auto
        // view but is still BG here.
        altyEraserActivity a = manual();
        Intent intent = autoErase(a);
        EraserActivity e = auto(intent);
        e.findViewById(R.id.ll_auto).performClick();
        tap(autoView(e), 2, 2);
        e.onBackPressed();
        assertTrue(e.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(e).getResultCode());

        shadowOf(a).receiveResult(intent, Activity.RESULT_CANCELED, null);
        waitFor(() -> a.eraserView.result != null);
        assertEquals(BG, a.eraserView.result.getPixel(2, 2));
        assertEquals(FG, a.eraserView.result.getPixel(50, 50));
    }

    /** A save that can't write its file (a folder stands where it goes) shows the error and keeps the screen open. */
    @Test
    public void autoSaveThatCannotWriteItsFileShowsTheErrorAndStaysOpen() throws Exception {
        // A directory created at the save path makes the write fail; waitFor accepts either
        // outcome, so a wrong finish fails on the assert below rather than by timing out.
        EraserActivity e = autoOn(photo());
        File out = new File(Constants.autoErasePath);
        out.delete();
        assertTrue(out.mkdir());
        e.findViewById(R.id.save_image_btn).performClick();
        waitFor(() -> e.isFinishing() || ShadowToast.getLatestToast() != null);
        assertFalse(e.isFinishing());
        assertEquals(e.getString(R.string.something_went_wrong), ShadowToast.getTextOfLatestToast());
    }

    /** The auto eraser given a file, as the manual eraser hands it on. */
    static EraserActivity autoOn(Bitmap b) throws Exception {
        // PNG is lossless, so the pixels read back are exactly those of the bitmap passed in, and
        // the quality argument has no effect.
        File f = File.createTempFile("erase", ".png");
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return auto(new Intent().putExtra("eraseImage", f.getPath()));
    }

    /**
     * At the default threshold a tap clears only the tapped shade; raising the threshold re-runs
     * that same tap over the wider range without adding an undo step; undo and redo then move one
     * step between the counters.
     */
    @Test
    public void autoTapClearsTheTappedColourWithinTheThresholdAndUndoRedoCount() throws Exception {
        // A second background shade, 40 off the first, in the left quarter.
        Bitmap b = photo();
        for (int y = 0; y < 100; y++) for (int x = 0; x < 20; x++) b.setPixel(x, y, Color.rgb(0, 0, 215));
        EraserActivity e = autoOn(b);
        EraserView v = autoView(e);
        // k scales positions on the 100 px photo to the auto view's bitmap size.
        float k = v.getFinalBitmap().getWidth() / 100f;
        e.findViewById(R.id.ll_auto).performClick();
        tap(v, 50 * k, 5 * k);
        Bitmap out = v.getFinalBitmap();
        assertTrue(clear(out, (int) (50 * k), (int) (95 * k)));
        assertEquals(Color.rgb(0, 0, 215), out.getPixel((int) (5 * k), (int) (50 * k)));
        assertEquals(FG, out.getPixel((int) (50 * k), (int) (50 * k)));
        assertEquals("1", text(e, R.id.tv_undo_counter));

        // Threshold progress 30 is 40: the second shade goes too, the red square stays.
        slide(e.findViewById(R.id.sb_threshold), 30);
        out = v.getFinalBitmap();
        assertTrue(clear(out, (int) (5 * k), (int) (50 * k)));
        assertEquals(FG, out.getPixel((int) (50 * k), (int) (50 * k)));
        // Still 1: the slider changed the last tap instead of recording a new step.
        assertEquals("1", text(e, R.id.tv_undo_counter));

        e.findViewById(R.id.iv_undo).performClick();
        waitFor(() -> text(e, R.id.tv_undo_counter).equals("0"));
        assertEquals("1", text(e, R.id.tv_redo_counter));
        assertEquals(BG, v.getFinalBitmap().getPixel((int) (50 * k), (int) (95 * k)));
        e.findViewById(R.id.iv_redo).performClick();
        waitFor(() -> text(e, R.id.tv_redo_counter).equals("0"));
        // Redo brings back the wider clearing, so the strip at x=5 is clear again.
        assertTrue(clear(v.getFinalBitmap(), (int) (5 * k), (int) (50 * k)));
    }

    @Test
    public void autoRestoreZoomAndBackgroundCycle() throws Exception {
        EraserActivity e = autoOn(photo());
        EraserView v = autoView(e);
        float k = v.getFinalBitmap().getWidth() / 100f;
        e.findViewById(R.id.ll_auto).performClick();
        tap(v, 5 * k, 5 * k);

        // A restore stroke; while the finger is down the loupe shows, enlarged in the top left
        // corner, the restored pixels under the cursor.
        e.findViewById(R.id.ll_restore).performClick();
        float[] p = {5 * k, 90 * k, 95 * k, 90 * k};
        v.getImageMatrix().mapPoints(p);
        View main = (View) v.getParent();
        touch(main, MotionEvent.ACTION_DOWN, p[0], p[1]);
        touch(main, MotionEvent.ACTION_MOVE, p[2], p[3]);
        RelativeLayout parent = e.findViewById(R.id.main_rel_parent);
        // The loupe is the last child of main_rel_parent while the finger is down.
        View loupe = parent.getChildAt(parent.getChildCount() - 1);
        Bitmap shot = Bitmap.createBitmap(loupe.getWidth(), loupe.getHeight(), Bitmap.Config.ARGB_8888);
        loupe.draw(new Canvas(shot));
        // For a 300 px loupe, 1.2 × 300 / 6 = 60, so the pixel sampled is 60 px in from the
        // loupe's top-left corner.
        int centre = (int) (1.2f * Math.min(loupe.getWidth(), loupe.getHeight()) / 6);
        assertEquals(BG, shot.getPixel(centre, centre));
        touch(main, MotionEvent.ACTION_UP, p[2], p[3]);
        Bitmap out = v.getFinalBitmap();
        assertEquals(BG, out.getPixel((int) (50 * k), (int) (90 * k)));
        assertTrue(clear(out, (int) (50 * k), (int) (5 * k)));
        // Two steps: the tap and the restore stroke.
        assertEquals("2", text(e, R.id.tv_undo_counter));

        // In zoom mode a drag moves the container and two fingers scale it; nothing is erased.
        e.findViewById(R.id.ll_zoom).performClick();
        // Two points make a drag from (50k,5k) to (80k,25k), which must move the container.
        tap(v, 50 * k, 5 * k, 80 * k, 25 * k);
        assertNotEquals(0f, main.getTranslationX());
        // The fingers go from 40 px to 80 px apart along x, a scale of 2 with no turn.
        pinch(main, 100, 100, 140, 100, 180, 100);
        assertEquals(2f, main.getScaleX(), 0.01);
        assertEquals(BG, v.getFinalBitmap().getPixel((int) (50 * k), (int) (90 * k)));
        // Neither gesture changed a pixel or added an undo step.
        assertEquals("2", text(e, R.id.tv_undo_counter));

        // The background button steps the checkerboards: the second press shows tbg2.
        int tbg2 = BitmapFactory.decodeResource(e.getResources(), R.drawable.tbg2).getPixel(0, 0);
        e.findViewById(R.id.iv_bg).performClick();
        e.findViewById(R.id.iv_bg).performClick();
        ImageView shown = e.findViewById(R.id.tbg_img);
        assertEquals(tbg2, ((BitmapDrawable) shown.getDrawable()).getBitmap().getPixel(0, 0));
        assertEquals(tbg2, EraserActivity.backgroundBitmap.getPixel(0, 0));
    }
}
