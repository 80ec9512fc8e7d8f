/*
 * Pixelates the newest saved editor image and lets the user keep or drop the result. onCreate
 * decodes the last path in altyFinalActivity.savedFilePaths, runs pixelate with a block size
 * derived from BLOCKS, and shows the result. onClick sends done to saveBitmap followed by
 * editorCallback, and sends close to exitWithoutSave, as back does. Both exits write to the same
 * edited.png in helper's image directory, so the path taken decides what that file finally holds.
 * If editorCallback is unset, done only writes the file.
 */
package com.melsano.couple.photo.suit.editor.altyactivities;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.melsano.couple.photo.suit.editor.R;
import com.melsano.couple.photo.suit.editor.helper.AppUtils;
import com.melsano.couple.photo.suit.editor.helper.Constants;
import com.melsano.couple.photo.suit.editor.listener.BitmapCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Mosaic screen. Shows the editor's current image, the last entry of
 * altyFinalActivity.savedFilePaths, turned into square blocks of one colour each. Done writes the
 * mosaic to edited.png and hands it to editorCallback; close and back write
 * altyFinalActivity.tempBitmap back to edited.png when it is set, as the focus screen does.
 */
public class MosaicActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Static, so it outlives the activity. altyFinalActivity sets it through a spare instance.
     */
    public static BitmapCallback editorCallback;
    /**
     * Blocks along the longer side of the image.
     */
    static final int BLOCKS = 40;
    ImageView mosaicView;
    ImageView closeButton;
    ImageView doneButton;
    AppUtils helper;
    /**
     * Set once in onCreate and only read after that, by done.
     */
    private Bitmap mosaicBitmap;

    /**
     * Writing the static field lets a call on any instance reach the instance that Android creates
     * for this screen.
     */
    public void setEditorCallback(BitmapCallback callback) {
        editorCallback = callback;
    }

    /**
     * Each blockSize square (smaller at the right and bottom edges) takes the mean of its pixels.
     * The result has the source's size.
     */
    static Bitmap pixelate(Bitmap source, int blockSize) {
        int width = source.getWidth();
        int height = source.getHeight();
        // One int per pixel; for example, a 1000 x 800 image takes 800000 ints.
        int[] pixels = new int[width * height];
        source.getPixels(pixels, 0, width, 0, 0, width, height);
        // Blocks tile from the top-left corner, and Math.min trims the last row and column at the
        // edges.
        for (int top = 0; top < height; top += blockSize) {
            int bottom = Math.min(top + blockSize, height);
            for (int left = 0; left < width; left += blockSize) {
                int right = Math.min(left + blockSize, width);
                // The sums are longs so that a block of any size cannot overflow while it adds up
                // 255s.
                long alpha = 0, red = 0, green = 0, blue = 0;
                for (int y = top; y < bottom; y++) {
                    for (int x = left; x < right; x++) {
                        int color = pixels[y * width + x];
                        // The unsigned shift keeps alpha between 0 and 255; a signed shift would
                        // give -1 for an opaque pixel.
                        alpha += color >>> 24;
                        red += (color >> 16) & 0xFF;
                        green += (color >> 8) & 0xFF;
                        blue += color & 0xFF;
                    }
                }
                // For example, with width 1010 and block size 25, the last column runs from x 1000
                // to 1010, so a full-height block there counts 10 * 25 = 250 pixels.
                int count = (bottom - top) * (right - left);
                // Each channel mean is truncated; for example, red values 25 and 26 sum to 51,
                // which over 2 pixels gives 25.
                int mean = (int) (alpha / count) << 24 | (int) (red / count) << 16 | (int) (green / count) << 8 | (int) (blue / count);
                for (int y = top; y < bottom; y++) {
                    for (int x = left; x < right; x++) {
                        pixels[y * width + x] = mean;
                    }
                }
            }
        }
        // A new bitmap is built so that the source stays as decoded; ARGB_8888 matches the packed
        // ints.
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        result.setPixels(pixels, 0, width, 0, 0, width, height);
        return result;
    }

    private void saveBitmap(Bitmap bitmap) throws IOException {
        // Each save overwrites edited.png in the helper's image directory.
        File file = new File(this.helper.getImageDirectory(), Constants.editedName + ".png");
        FileOutputStream out = new FileOutputStream(file);
        // PNG is lossless, so the quality value has no effect.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.flush();
        out.close();
    }

    /**
     * Writes tempBitmap back, undoing the overlay bake the editor did before opening this screen,
     * and closes without calling editorCallback.
     */
    private void exitWithoutSave() {
        // When tempBitmap is null, nothing is written and edited.png keeps whatever the editor
        // left there.
        if (altyFinalActivity.tempBitmap != null) {
            try {
                // A failed write is dropped, and the screen still closes.
                saveBitmap(altyFinalActivity.tempBitmap);
            } catch (IOException e) {
            }
        }
        finish();
    }

    public void onBackPressed() {
        // Back takes the same route as close, so it never calls editorCallback.
        exitWithoutSave();
    }

    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_close:
                exitWithoutSave();
                return;
            case R.id.iv_done:
                try {
                    // The file is written first, and the callback runs only after a successful
                    // write, so the editor never receives a bitmap without a matching file.
                    saveBitmap(this.mosaicBitmap);
                } catch (IOException e) {
                    // The screen stays open, as the focus screen's does when its save fails.
                    this.helper.showToast(getString(R.string.something_went_wrong));
                    return;
                }
                if (editorCallback != null) {
                    // The same bitmap object this screen displayed is passed on.
                    editorCallback.onBitmapLoaded(this.mosaicBitmap);
                }
                finish();
                return;
            default:
                return;
        }
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.altyactivity_mosaic);
        this.helper = new AppUtils(this);
        this.mosaicView = findViewById(R.id.iv_mosaic);
        this.closeButton = findViewById(R.id.iv_close);
        this.doneButton = findViewById(R.id.iv_done);
        Bitmap sourceBitmap = null;
        // With an empty list, sourceBitmap stays null and the screen closes below.
        if (!altyFinalActivity.savedFilePaths.isEmpty()) {
            sourceBitmap = BitmapFactory.decodeFile(altyFinalActivity.savedFilePaths.get(altyFinalActivity.savedFilePaths.size() - 1));
        }
        // decodeFile gives null when the file is missing or cannot be decoded.
        if (sourceBitmap == null) {
            this.helper.showToast(getString(R.string.image_invalid));
            finish();
            return;
        }
        // For example, 1200 x 900 gives 1200 / 40 = 30 pixel blocks, 40 across and 30 down; an
        // image under 40 pixels on its longer side gives 0, which Math.max raises to 1, leaving
        // every pixel as it was.
        this.mosaicBitmap = pixelate(sourceBitmap, Math.max(1, Math.max(sourceBitmap.getWidth(), sourceBitmap.getHeight()) / BLOCKS));
        this.mosaicView.setImageBitmap(this.mosaicBitmap);
        // Listeners are attached only after mosaicBitmap exists, so done never saves a null
        // bitmap.
        this.closeButton.setOnClickListener(this);
        this.doneButton.setOnClickListener(this);
    }
}
