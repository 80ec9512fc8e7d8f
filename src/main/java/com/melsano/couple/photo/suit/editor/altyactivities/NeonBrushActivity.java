/*
 * Lets the user draw brush strokes over an image and hands the result back through a static
 * callback. onCreate creates helper, then initViews wires the buttons and seek bars, builds the
 * PhotoEditor over photoEditorView, loads the image named by Constants.editedImagePath through
 * helper.compressImage and adds a banner ad. Brush, undo and redo go straight to the PhotoEditor,
 * and the seek bars set opacity and size. Save captures the editor view, maps it through
 * NeonBrushSaveFunction on an io thread, then on the main thread passes the bitmap to
 * editorCallback and closes. Pending saves live in subscriptions, which onDestroy disposes.
 */
package com.melsano.couple.photo.suit.editor.altyactivities;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.AdView;
import com.melsano.couple.photo.suit.editor.R;
import com.melsano.couple.photo.suit.editor.listener.BitmapConsumer;
import com.melsano.couple.photo.suit.editor.helper.AppUtils;
import com.melsano.couple.photo.suit.editor.helper.Constants;

import com.flask.colorpicker.ColorPickerView;
import com.flask.colorpicker.builder.ColorPickerDialogBuilder;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.observers.DisposableObserver;
import io.reactivex.rxjava3.schedulers.Schedulers;

import ja.burhanrashid52.photoeditor.OnPhotoEditorListener;
import ja.burhanrashid52.photoeditor.PhotoEditor;
import ja.burhanrashid52.photoeditor.PhotoEditorView;
import ja.burhanrashid52.photoeditor.ViewType;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class NeonBrushActivity extends AppCompatActivity implements View.OnClickListener, OnPhotoEditorListener, SeekBar.OnSeekBarChangeListener {

    /**
     * Static, so every instance shares it and it outlives any one of them. setEditorCallback
     * writes it, and the save observer reads it just before finishing. When it is null the saved
     * bitmap is simply dropped.
     */
    public static BitmapConsumer editorCallback;
    private PhotoEditorView photoEditorView;
    private PhotoEditor photoEditor;
    /**
     * Starts as red to match the setBrushColor(Color.RED) call in initViews. applyColor keeps it
     * in step with the editor, so the picker reopens on the last confirmed color.
     */
    private int brushColor = Color.RED;
    private Bitmap bitmap;
    private AdView adView;
    private LinearLayout seekBrushLayout;
    /**
     * Holds the save observer so onDestroy can cancel a save still running. A disposed observer
     * receives nothing, so no callback or finish reaches a destroyed activity.
     */
    private CompositeDisposable subscriptions = new CompositeDisposable();
    private AppUtils helper;

    // true hides the brush settings, false shows them again
    public void hideBrushSettings(boolean hidden) {
        this.seekBrushLayout.setVisibility(hidden ? View.GONE : View.VISIBLE);
    }

    private void showColorPicker() {
        // Any failure while building or showing the dialog is swallowed, and the brush color stays
        // unchanged.
        try {
            ColorPickerDialogBuilder builder = ColorPickerDialogBuilder.with(this);
            builder.setTitle("Choose color");
            // brushColor is 0 only after a fully transparent color was confirmed; in that case the
            // picker opens on the app's indigo instead.
            builder.initialColor(this.brushColor == 0 ? ContextCompat.getColor(this, R.color.textLightIndigo) : this.brushColor);
            builder.wheelType(ColorPickerView.WHEEL_TYPE.FLOWER);
            builder.density(12);
            builder.setOnColorSelectedListener(i -> {
            });
            // Only OK applies a color. Picking on the wheel and pressing Cancel do nothing, so the
            // brush keeps its color until the user confirms.
            builder.setPositiveButton(getString(R.string.ok), (dialogInterface, i, integers) -> applyColor(dialogInterface, i, integers));
            builder.setNegativeButton(getString(R.string.cancel), (dialogInterface, i) -> {
            });
            builder.build().show();
        } catch (Exception e) {
        }
    }

    private DisposableObserver<Bitmap> createSaveObserver() {
        return new DisposableObserver<Bitmap>() {
            public void onComplete() {
            }

            // Reached when the save mapping throws or yields null. The progress dialog from
            // saveImage is closed, a generic message is shown, and the screen stays open.
            public void onError(Throwable th) {
                NeonBrushActivity.this.helper.dismissDialog();
                NeonBrushActivity.this.helper.showToast(NeonBrushActivity.this.getString(R.string.something_went_wrong));
            }

            // A recycled bitmap keeps the activity open, with the dialog already dismissed and no
            // message. A null one never comes here: RxJava hands it to onError as an error.
            public void onNext(Bitmap bitmap) {
                NeonBrushActivity.this.helper.dismissDialog();
                if (bitmap != null && !bitmap.isRecycled()) {
                    if (editorCallback != null) {
                        editorCallback.onBitmapResult(bitmap);
                    }
                    NeonBrushActivity.this.finish();
                }
            }
        };
    }

    /**
     * Starts from a single dummy true value so the save work in NeonBrushSaveFunction runs inside
     * map, on whatever scheduler subscribeSave picks.
     */
    private Observable<Bitmap> createSaveObservable(final Bitmap bitmap) {
        return Observable.just(Boolean.valueOf(true)).map(new NeonBrushSaveFunction(this, bitmap));
    }

    private void initViews() {
        this.photoEditorView = (PhotoEditorView) findViewById(R.id.photoEditorView);
        LinearLayout undo = (LinearLayout) findViewById(R.id.linearUndo);
        LinearLayout brush = (LinearLayout) findViewById(R.id.linearBrush);
        LinearLayout redo = (LinearLayout) findViewById(R.id.linearRedo);
        LinearLayout save = (LinearLayout) findViewById(R.id.linearSave);
        SeekBar seekbarOpacity = (AppCompatSeekBar) findViewById(R.id.seekBarOpacity);
        ((AppCompatSeekBar) findViewById(R.id.seekBarSize)).setOnSeekBarChangeListener(this);
        // Both seek bar listeners are attached before photoEditor is built a few lines below,
        // which is why onProgressChanged checks it for null.
        seekbarOpacity.setOnSeekBarChangeListener(this);
        undo.setOnClickListener(this);
        redo.setOnClickListener(this);
        save.setOnClickListener(this);
        brush.setOnClickListener(this);
        this.seekBrushLayout = (LinearLayout) findViewById(R.id.linearSeekBrush);
        // photoEditor must exist before loadImage, which calls it first.
        // The clipped source keeps the picture's proportions when it is scaled to the screen, so
        // the view, wrapped round it, captures the picture alone.
        this.photoEditor = new PhotoEditor.Builder(this, this.photoEditorView).setClipSourceImage(true).build();
        this.photoEditor.setOnPhotoEditorListener(this);
        // PhotoEditor 3.x draws only once brush drawing mode is switched on.
        this.photoEditor.setBrushDrawingMode(true);
        loadImage();
        // Set after loadImage, which calls clearAllViews first. Red matches brushColor's starting
        // value.
        this.photoEditor.setBrushColor(Color.RED);
        LinearLayout container = (LinearLayout) findViewById(R.id.banner_container);
        this.adView = new AdView(this);
        // The ad unit comes from a string resource. loadAd sizes and requests the ad after the
        // view is in its container.
        this.adView.setAdUnitId(getString(R.string.banner));
        container.addView(this.adView);
        loadAd();
    }

    /**
     * Positive-button handler of the picker; the array of all colors is ignored. Storing the color
     * in brushColor makes the next picker start from it.
     */
    private void applyColor(DialogInterface dialogInterface, int color, Integer[] allColors) {
        if (this.photoEditor != null) {
            this.photoEditor.setBrushColor(color);
        }
        this.brushColor = color;
    }

    /**
     * Writes thebit as a PNG named editedName.png in the image directory, replacing any earlier
     * file. It returns thebit unchanged whether or not the write succeeded, because an IOException
     * is swallowed. PNG is lossless, so the quality 0 does not lower the output.
     */
    private Bitmap saveBitmap(Bitmap thebit, Boolean ignored) {
        if (thebit != null) {
            try {
                File fileWithinMyDir = new File(this.helper.getImageDirectory(), Constants.editedName + ".png");
                fileWithinMyDir.createNewFile();
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                thebit.compress(Bitmap.CompressFormat.PNG, 0, buffer);
                byte[] photoByte = buffer.toByteArray();
                // The whole image is encoded in memory first and then written in one call.
                // Try-with-resources closes the stream even if write throws.
                try (FileOutputStream fileWriter = new FileOutputStream(fileWithinMyDir)) {
                    fileWriter.write(photoByte);
                    fileWriter.flush();
                }
            } catch (IOException e) {
            }
        }
        return thebit;
    }

    private void loadAd() {
        try {
            this.adView.setAdSize(AppUtils.getAdSize(this));
            this.adView.loadAd(AppUtils.buildAdRequest());
            this.adView.setVisibility(View.VISIBLE);
        } catch (NullPointerException e) {
        }
    }

    /**
     * Needs photoEditor and helper already set. Any exception or OutOfMemoryError is only printed,
     * and the screen is not closed.
     */
    private void loadImage() {
        try {
            this.photoEditor.clearAllViews();
            String str = Constants.editedImagePath;
            // Keeps what follows the last char 47. lastIndexOf returns -1 when that char is
            // absent, so the +1 keeps the whole string.
            String filename = str.substring(str.lastIndexOf(47) + 1);
            // Strips the extension, so "pic.v2.jpg" gives "pic.v2". The check pos > 0 keeps a name
            // whose only dot is its first char, such as ".jpg", whole.
            int pos = filename.lastIndexOf(".");
            if (pos > 0) {
                filename = filename.substring(0, pos);
            }
            // compressImage returns the path to decode, and an empty result is treated as failure.
            str = this.helper.compressImage(str, filename);
            if (AppUtils.isEmpty(str)) {
                this.helper.showToast(getString(R.string.image_invalid));
                // finish only schedules closing, so the method runs on. With bitmap still null,
                // the source image is left unset below.
                finish();
            } else {
                Bitmap decodedBitmap = BitmapFactory.decodeFile(str);
                if (AppUtils.isBitmapValid(decodedBitmap)) {
                    this.bitmap = Bitmap.createScaledBitmap(decodedBitmap, decodedBitmap.getWidth(), decodedBitmap.getHeight(), true);
                } else {
                    this.helper.showToast(getString(R.string.image_invalid));
                    finish();
                }
            }
            if (AppUtils.isBitmapValid(this.bitmap)) {
                this.photoEditorView.getSource().setImageBitmap(this.bitmap);
            }
        } catch (Exception | OutOfMemoryError e) {
            e.printStackTrace();
        }
    }

    @SuppressLint({"MissingPermission"})
    private void saveImage() {
        // Every path below dismisses this dialog: the observer on success or error, the else
        // branch, or the catch.
        this.helper.showProgress(getString(R.string.please_wait));
        try {
            // Creates the output file up front. An exception here or in the capture lands in the
            // catch, which shows a message.
            new File(this.helper.getImageDirectory(), Constants.editedName + ".png").createNewFile();
            Bitmap thebit = AppUtils.captureView(this.photoEditorView);
            if (AppUtils.isBitmapValid(thebit)) {
                subscribeSave(thebit);
            } else {
                // An invalid capture closes the dialog without a message and keeps the screen
                // open.
                this.helper.dismissDialog();
            }
        } catch (Exception | OutOfMemoryError e) {
            e.printStackTrace();
            this.helper.dismissDialog();
            this.helper.showToast(getString(R.string.something_went_wrong));
        }
    }

    private void subscribeSave(Bitmap bitmap) {
        DisposableObserver<Bitmap> observer = createSaveObserver();
        // The mapping runs on an io thread and the observer on the main thread, where it may touch
        // views and call finish.
        createSaveObservable(bitmap).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(observer);
        this.subscriptions.add(observer);
    }

    /**
     * Public wrapper that saves the bitmap and returns the same one, the shape a map step needs.
     */
    public Bitmap saveAndReturn(Bitmap thebit, Boolean ignored) {
        saveBitmap(thebit, ignored);
        return thebit;
    }

    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.linearBrush:
                showColorPicker();
                return;
            case R.id.linearRedo:
                this.photoEditor.redo();
                return;
            case R.id.linearSave:
                this.seekBrushLayout.setVisibility(View.GONE);
                saveImage();
                return;
            case R.id.linearUndo:
                this.photoEditor.undo();
                return;
            default:
                return;
        }
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_neon_brush);
        this.helper = new AppUtils(this);
        AppUtils.logModuleOpened("NeonBrushActivity");
        initViews();
    }

    protected void onDestroy() {
        super.onDestroy();
        // Recycles the decoded copy shown as the source. Disposing subscriptions after that stops
        // a pending save from delivering to this finished activity.
        if (this.bitmap != null && !this.bitmap.isRecycled()) {
            this.bitmap.recycle();
            this.bitmap = null;
        }
        this.subscriptions.dispose();
    }

    /**
     * Progress goes to the editor unchanged, so the seek bars' ranges set the ranges of opacity
     * and brush size.
     */
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        switch (seekBar.getId()) {
            case R.id.seekBarOpacity:
                if (this.photoEditor != null) {
                    this.photoEditor.setOpacity(progress);
                    return;
                }
                return;
            case R.id.seekBarSize:
                if (this.photoEditor != null) {
                    this.photoEditor.setBrushSize(progress);
                    return;
                }
                return;
            default:
                return;
        }
    }

    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    /**
     * An instance method that writes the static field, so a callback set through any instance
     * applies to all of them.
     */
    public void setEditorCallback(BitmapConsumer callback) {
        editorCallback = callback;
    }

    /**
     * Brush settings are hidden while the editor reports a view change in progress, and shown
     * again when it stops.
     */
    public void onStartViewChangeListener(ViewType viewType) {
        hideBrushSettings(true);
    }

    public void onAddViewListener(ViewType viewType, int numberOfAddedViews) {
    }

    public void onRemoveViewListener(ViewType viewType, int previousViewSize) {
    }

    public void onStopViewChangeListener(ViewType viewType) {
        hideBrushSettings(false);
    }

    public void onEditTextChangeListener(View rootView, String text, int colorCode) {
    }

    public void onTouchSourceImage(MotionEvent event) {
    }
}
