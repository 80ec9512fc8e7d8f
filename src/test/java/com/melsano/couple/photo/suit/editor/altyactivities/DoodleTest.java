/*
 * Robolectric tests of NeonBrushActivity, reached the way a user reaches it. Each test writes a
 * PNG to Constants.editedImagePath, builds altyFinalActivity, which reads that file, taps the
 * editor's third bottom-menu item, and builds NeonBrushActivity from the intent the editor
 * started. Strokes are sent straight to the DrawingView found inside the PhotoEditorView, and
 * colours are read by capturing that drawing layer alone. Saving is checked on disk and on the
 * bitmap the doodle screen hands back into the editor's EditorView.
 */
package com.melsano.couple.photo.suit.editor.altyactivities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.melsano.couple.photo.suit.editor.R;
import com.melsano.couple.photo.suit.editor.TestApp;
import com.melsano.couple.photo.suit.editor.helper.AppUtils;
import com.melsano.couple.photo.suit.editor.helper.Constants;

import ja.burhanrashid52.photoeditor.DrawingView;
import ja.burhanrashid52.photoeditor.PhotoEditorView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/** The doodle (neon brush) screen, opened from the editor's doodle item as a user opens it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DoodleTest {
    /**
     * The editor whose bottom menu opens the doodle screen; save() reads the handed-back picture
     * from it.
     */
    private altyFinalActivity editor;
    private NeonBrushActivity doodle;
    /**
     * The drawing layer found inside the doodle screen's PhotoEditorView; strokes go to it and
     * pixel() captures it.
     */
    private DrawingView canvas;
    private String dir;

    @Before
    public void device() throws Exception {
        // Offline for every test, since nothing here uses the network.
        TestApp.device(false);
        dir = new AppUtils(RuntimeEnvironment.getApplication()).getImageDirectory();
    }

    private static void touch(View v, int action, float x, float y) {
        // A single-pointer event with the same down and event time, recycled once dispatched.
        MotionEvent e = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    private static Bitmap white(int width, int height) {
        Bitmap image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.WHITE);
        return image;
    }

    private static void writeEdited(Bitmap image) throws Exception {
        // Writes a PNG to the path the editor reads when it is created.
        try (FileOutputStream out = new FileOutputStream(Constants.editedImagePath)) {
            image.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** The editor open on a white 300x200 image, then its doodle item tapped. */
    private void openFromEditor() throws Exception {
        writeEdited(white(300, 200));
        editor = Robolectric.buildActivity(altyFinalActivity.class).setup().get();
        openDoodle();
    }

    private void openDoodle() {
        // A second after any earlier tap, so the two are no double tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        RecyclerView menu = editor.findViewById(R.id.rv_bottom);
        // Child 2 of the bottom menu is the doodle item.
        View item = menu.getChildAt(2);
        // Down and up 5 px inside the item's corner, sent to the menu list so its touch handling
        // sees a tap.
        touch(menu, MotionEvent.ACTION_DOWN, item.getLeft() + 5, item.getTop() + 5);
        touch(menu, MotionEvent.ACTION_UP, item.getLeft() + 5, item.getTop() + 5);
        // The editor starts the doodle screen directly, not for a result, so the test builds it
        // from the recorded intent.
        Intent next = shadowOf(editor).getNextStartedActivity();
        assertEquals(NeonBrushActivity.class.getName(), next.getComponent().getClassName());
        doodle = Robolectric.buildActivity(NeonBrushActivity.class, next).setup().get();
        PhotoEditorView view = doodle.findViewById(R.id.photoEditorView);
        // Looks for the DrawingView among the PhotoEditorView's children; if there were several,
        // the last one found would be used.
        for (int i = 0; i < view.getChildCount(); i++) {
            if (view.getChildAt(i) instanceof DrawingView) canvas = (DrawingView) view.getChildAt(i);
        }
    }

    /**
     * A horizontal stroke from x 20 to x 200 at height y. It always crosses x 100, where pixel()
     * samples.
     */
    private void stroke(float y) {
        touch(canvas, MotionEvent.ACTION_DOWN, 20, y);
        touch(canvas, MotionEvent.ACTION_MOVE, 110, y);
        touch(canvas, MotionEvent.ACTION_MOVE, 200, y);
        touch(canvas, MotionEvent.ACTION_UP, 200, y);
    }

    private int pixel(int y) {
        // Captures only the drawing layer, so an unpainted point reads as 0 rather than the white
        // photo underneath.
        return AppUtils.captureView(canvas).getPixel(100, y);
    }

    private static View swatch(View v, int color) {
        // Depth-first search for the view tagged with the colour as an Integer; null if no view
        // has that tag.
        if (Integer.valueOf(color).equals(v.getTag())) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = swatch(((ViewGroup) v).getChildAt(i), color);
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void openingShowsTheEditorsImageReadyToDrawInRed() throws Exception {
        openFromEditor();
        Bitmap shown = ((BitmapDrawable) ((PhotoEditorView) doodle.findViewById(R.id.photoEditorView)).getSource().getDrawable()).getBitmap();
        assertEquals(300, shown.getWidth());
        assertEquals(200, shown.getHeight());
        assertEquals(Color.WHITE, shown.getPixel(150, 100));
        // Opening also leaves an edited.jpg in the image directory.
        assertTrue(new File(dir, "edited.jpg").exists());
        stroke(50);
        // With no settings changed, the brush draws opaque red.
        assertEquals(Color.RED, pixel(50));
    }

    @Test
    public void sizeOpacityAndPickedColourShapeTheStrokeAndThePanelHidesWhileDrawing() throws Exception {
        openFromEditor();
        ((SeekBar) doodle.findViewById(R.id.seekBarSize)).setProgress(40);
        ((SeekBar) doodle.findViewById(R.id.seekBarOpacity)).setProgress(50);
        // Opens the colour picker; Blue is chosen by its swatch tag and confirmed with the
        // positive button.
        doodle.findViewById(R.id.linearBrush).performClick();
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        swatch(picker.getWindow().getDecorView(), Color.BLUE).performClick();
        picker.getButton(Dialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        View panel = doodle.findViewById(R.id.linearSeekBrush);
        touch(canvas, MotionEvent.ACTION_DOWN, 20, 100);
        touch(canvas, MotionEvent.ACTION_MOVE, 110, 100);
        // The settings panel is hidden while the finger is moving, and shown again once it lifts.
        assertEquals(View.GONE, panel.getVisibility());
        touch(canvas, MotionEvent.ACTION_MOVE, 200, 100);
        touch(canvas, MotionEvent.ACTION_UP, 200, 100);
        assertEquals(View.VISIBLE, panel.getVisibility());

        assertEquals(Color.argb(127, 0, 0, 255), pixel(100));
        int thickness = 0;
        // Counts painted rows at x 100 between y 50 and 149; the stroke at y 100 must cover 40 of
        // them, give or take one.
        for (int y = 50; y < 150; y++) if (pixel(y) != 0) thickness++;
        assertEquals(40, thickness, 1);
    }

    @Test
    public void undoRemovesTheLastStrokeAndRedoBringsItBack() throws Exception {
        openFromEditor();
        stroke(50);
        stroke(150);
        doodle.findViewById(R.id.linearUndo).performClick();
        // Undo removes only the later stroke at y 150; the stroke at y 50 stays.
        assertEquals(0, pixel(150));
        assertEquals(Color.RED, pixel(50));
        doodle.findViewById(R.id.linearRedo).performClick();
        assertEquals(Color.RED, pixel(150));
    }

    @Test
    public void saveWritesEditedPngHandsItToTheEditorAndCloses() throws Exception {
        openFromEditor();
        stroke(50);
        Bitmap handed = save();
        // Both pictures cover the whole editing area, so the point 100,50 on the drawing layer is
        // shifted by the layer's own position within it.
        int x = canvas.getLeft() + 100, y = canvas.getTop() + 50;
        assertEquals(Color.RED, BitmapFactory.decodeFile(dir + "edited.png").getPixel(x, y));
        assertEquals(Color.RED, handed.getPixel(x, y));
    }

    /** Presses Save and returns the bitmap the screen handed to the editor as it closed. */
    private Bitmap save() throws Exception {
        doodle.findViewById(R.id.linearSave).performClick();
        // Allows up to 5000 ms for the screen to finish after Save is pressed.
        TestApp.runUntil(() -> doodle.isFinishing(), 5000);
        assertTrue(doodle.isFinishing());
        // The editor's photoEditorView is an EditorView, and its source image is what the doodle
        // screen handed back.
        ImageView editorImage = ((com.melsano.couple.photo.suit.editor.altyeditor.EditorView) editor.findViewById(R.id.photoEditorView)).getSource();
        return ((BitmapDrawable) editorImage.getDrawable()).getBitmap();
    }

    /** Saves the doodle screen and checks the bitmap handed to the editor is the picture, unbanded. */
    private void assertSavedAsThePicture(int width, int height) throws Exception {
        Bitmap handed = save();
        // The width must equal height times width over height of the original, within 1 px; for
        // the 100x1000 picture, a handed-back height of 500 means a width of 50.
        assertEquals(handed.getHeight() * width / (float) height, handed.getWidth(), 1);
        for (int x : new int[]{0, handed.getWidth() / 2, handed.getWidth() - 1}) {
            for (int y : new int[]{0, handed.getHeight() / 2, handed.getHeight() - 1}) {
                // Fully opaque corners, edge midpoints and centre mean no transparent bands were
                // added around the picture.
                assertEquals(x + "," + y, 255, Color.alpha(handed.getPixel(x, y)));
            }
        }
    }

    @Test
    public void theHandedBackImageKeepsThePicturesProportionsWithoutBands() throws Exception {
        writeEdited(white(300, 200));
        editor = Robolectric.buildActivity(altyFinalActivity.class).setup().get();
        // A capture of the editor's own view serves as the first picture; the second run reuses
        // the same editor with a tall 100x1000 image.
        Bitmap capture = AppUtils.captureView(editor.findViewById(R.id.photoEditorView));
        writeEdited(capture);
        openDoodle();
        assertSavedAsThePicture(capture.getWidth(), capture.getHeight());

        writeEdited(white(100, 1000));
        openDoodle();
        assertSavedAsThePicture(100, 1000);
    }

    @Test
    public void anImageThatDoesNotDecodeIsToldAndTheScreenCloses() throws Exception {
        try (FileOutputStream out = new FileOutputStream(Constants.editedImagePath)) {
            // Bytes that aren't an image must make the doodle screen show image_invalid and close.
            out.write("not an image".getBytes());
        }
        NeonBrushActivity screen = Robolectric.buildActivity(NeonBrushActivity.class).setup().get();
        assertEquals(screen.getString(R.string.image_invalid), ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());
    }
}
