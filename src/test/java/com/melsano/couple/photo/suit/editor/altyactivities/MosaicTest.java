/*
 * Checks the mosaic screen from the editor's side, under Robolectric with native graphics. Before
 * each test, the editor is built on a striped test image through BlurTest.editorOn. Each test then
 * opens the mosaic screen with BlurTest.openFromEditor and looks at the result in three places:
 * the screen's ImageView, the editor's source view, and the file at Constants.editedImagePath. The
 * screen reads its picture from that file, so deleting the file is enough to make opening fail.
 * altyFinalActivity.tempBitmap is static, so it is cleared after every test to keep an image kept
 * by one test out of the next.
 */
package com.melsano.couple.photo.suit.editor.altyactivities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;

import com.melsano.couple.photo.suit.editor.R;
import com.melsano.couple.photo.suit.editor.altyeditor.EditorView;
import com.melsano.couple.photo.suit.editor.helper.Constants;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;

/** The mosaic screen as the editor's mosaic item opens it (issue 10). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MosaicTest {
    /**
     * Expected colour of a block over the stripes. Each channel lies halfway between black's 0 and
     * white's 255, and (0 + 255) / 2 rounds down to 127, or 0x7F, with full alpha.
     */
    private static final int GREY = 0xFF7F7F7F;
    private altyFinalActivity editor;

    /** The editor on a 320x250 image: 1 px black and white stripes on the left half, blue on the right. In 8 px blocks the stripes turn grey. */
    @Before
    public void openEditor() throws IOException {
        // The left half is columns 0 to 159, black at even x and white at odd x. Because 160 is a
        // multiple of 8, every 8 px block lies wholly in the stripes or wholly in the blue.
        Bitmap image = Bitmap.createBitmap(320, 250, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 320; x++)
            for (int y = 0; y < 250; y++) image.setPixel(x, y, x >= 160 ? Color.BLUE : x % 2 == 0 ? Color.BLACK : Color.WHITE);
        editor = BlurTest.editorOn(image);
    }

    @After
    public void forgetKeptImage() {
        // The field is static and outlives the activity, so clearing it stops one test's kept
        // image from reaching the next.
        altyFinalActivity.tempBitmap = null;
    }

    /**
     * Shared check for every place a mosaic lands. The size must stay 320 x 250. Points (8,8) and
     * (15,15) fall in the block that starts at x = 8, which holds four black and four white
     * columns, so both must read grey. A solid blue block has nothing to mix, so (200,100) must
     * stay blue.
     */
    private static void assertMosaic(Bitmap mosaic) {
        assertEquals(320, mosaic.getWidth());
        assertEquals(250, mosaic.getHeight());
        assertEquals(GREY, mosaic.getPixel(8, 8));
        assertEquals(GREY, mosaic.getPixel(15, 15));
        assertEquals(Color.BLUE, mosaic.getPixel(200, 100));
    }

    @Test
    public void opensOnTheCurrentImagePixelated() {
        MosaicActivity screen = BlurTest.openFromEditor(editor, 3, MosaicActivity.class);
        // The pixelated picture must already show when the screen opens, before anything is
        // pressed.
        assertMosaic(((BitmapDrawable) ((ImageView) screen.findViewById(R.id.iv_mosaic)).getDrawable()).getBitmap());
    }

    @Test
    public void applyHandsTheMosaicToTheEditorAndWritesIt() {
        MosaicActivity screen = BlurTest.openFromEditor(editor, 3, MosaicActivity.class);
        // Done must finish the screen and pass the mosaic on twice: in memory to the editor's
        // view, and on disk to the edited image file. The two assertions below check each.
        screen.findViewById(R.id.iv_done).performClick();
        assertTrue(screen.isFinishing());
        assertMosaic(((BitmapDrawable) ((EditorView) editor.findViewById(R.id.photoEditorView)).getSource().getDrawable()).getBitmap());
        assertMosaic(BitmapFactory.decodeFile(Constants.editedImagePath));
    }

    /** With a sticker on the image, "yes" on the editor's prompt bakes it into edited.png and keeps the image before. */
    @Test
    public void closeAndBackWriteBackTheImageTheEditorKept() {
        // The write permission lets the editor write the file while a sticker is on the image.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Bitmap sticker = Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888);
        sticker.eraseColor(Color.RED);
        editor.onBitmapPicked(sticker);
        // The sticker is added through main-looper messages, so the queue is drained before the
        // mosaic screen opens.
        shadowOf(Looper.getMainLooper()).idle();
        // Runs the scenario twice, leaving with the close button on the first pass and with back
        // on the second. Both exits must restore the same image.
        for (int exit = 0; exit < 2; exit++) {
            MosaicActivity screen = BlurTest.openFromEditor(editor, 3, MosaicActivity.class);
            // While the screen is open, the file must hold something other than the 250 px high
            // picture the editor began with.
            assertNotEquals(250, BitmapFactory.decodeFile(Constants.editedImagePath).getHeight());
            if (exit == 0) screen.findViewById(R.id.iv_close).performClick();
            else screen.onBackPressed();
            assertTrue(screen.isFinishing());
            Bitmap written = BitmapFactory.decodeFile(Constants.editedImagePath);
            assertEquals(250, written.getHeight());
            // x = 9 is odd, so the original has a white stripe there. White shows that the written
            // file is the unpixelated image the editor kept, not the mosaic.
            assertEquals(Color.WHITE, written.getPixel(9, 9));
        }
    }

    @Test
    public void anImageThatWillNotDecodeClosesTheScreenWithAMessage() {
        // With the file gone, the screen has nothing to decode. It must finish at once and show
        // the image_invalid toast.
        assertTrue(new File(Constants.editedImagePath).delete());
        MosaicActivity screen = BlurTest.openFromEditor(editor, 3, MosaicActivity.class);
        assertTrue(screen.isFinishing());
        assertEquals(screen.getString(R.string.image_invalid), ShadowToast.getTextOfLatestToast());
    }
}
