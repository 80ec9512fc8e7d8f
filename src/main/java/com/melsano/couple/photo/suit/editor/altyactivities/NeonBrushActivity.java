package com.melsano.couple.photo.suit.editor.altyactivities;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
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

import f.c.a.k.b;

import ja.burhanrashid52.photoeditor.PhotoEditorView;
import ja.burhanrashid52.photoeditor.h_2;
import ja.burhanrashid52.photoeditor.j_2;
import ja.burhanrashid52.photoeditor.m;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class NeonBrushActivity extends AppCompatActivity implements View.OnClickListener, h_2, SeekBar.OnSeekBarChangeListener {

    /**
     * Static, so the last callback set applies to every instance and outlives the activity. When
     * it is null, a finished save still closes the screen and the bitmap goes nowhere.
     */
    public static BitmapConsumer editorCallback;
    private PhotoEditorView photoEditorView;
    private j_2 photoEditor;
    private int brushColor = -65536;
    private Bitmap bitmap;
    private AdView adView;
    private LinearLayout seekBrushLayout;
    private g.a.a.c.a subscriptions = new g.a.a.c.a();
    private AppUtils helper;

    // true hides the brush settings, false shows them again
    public void setSeekBarVisible(boolean b) {
        // 8 is View.GONE and 0 is View.VISIBLE.
        this.seekBrushLayout.setVisibility(b ? 8 : 0);
    }

    private void showColorPicker() {
        // Any exception from building or showing the picker is swallowed, so the tap then does
        // nothing.
        try {
            b builder = b.n(this);
            builder.l("Choose color");
            // brushColor is 0 only after the user picks color int 0. The picker then opens on
            // textLightIndigo instead.
            builder.g(this.brushColor == 0 ? ContextCompat.getColor(this, R.color.textLightIndigo) : this.brushColor);
            builder.m(f.c.a.c.c_2.FLOWER);
            builder.c(12);
            builder.j(i -> {
            });
            builder.k(getString(R.string.ok), (dialogInterface, i, integers) -> applyColor(dialogInterface, i, integers));
            builder.i(getString(R.string.cancel), (dialogInterface, i) -> {
            });
            builder.b().show();
        } catch (Exception e) {
        }
    }

    private g.a.a.g.a<Bitmap> createSaveObserver() {
        return new g.a.a.g.a<Bitmap>() {
            public void a() {
            }

            public void c(Throwable th) {
                NeonBrushActivity.this.helper.dismissDialog();
                NeonBrushActivity.this.helper.showMessage(NeonBrushActivity.this.getString(R.string.something_went_wrong));
            }

            // A null or recycled bitmap keeps the activity open, with the dialog already dismissed
            // and no message.
            public void f(Bitmap bitmap) {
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

    private g.a.a.b.b<Bitmap> createSaveObservable(final Bitmap bitmap) {
        return g.a.a.b.b.c(Boolean.valueOf(true)).d(new NeonBrushSaveFunction(this, bitmap));
    }

    private void initViews() {
        this.photoEditorView = (PhotoEditorView) findViewById(R.id.photoEditorView);
        LinearLayout undo = (LinearLayout) findViewById(R.id.linearUndo);
        LinearLayout brush = (LinearLayout) findViewById(R.id.linearBrush);
        LinearLayout redo = (LinearLayout) findViewById(R.id.linearRedo);
        LinearLayout save = (LinearLayout) findViewById(R.id.linearSave);
        SeekBar seekbarOpacity = (AppCompatSeekBar) findViewById(R.id.seekBarOpacity);
        ((AppCompatSeekBar) findViewById(R.id.seekBarSize)).setOnSeekBarChangeListener(this);
        seekbarOpacity.setOnSeekBarChangeListener(this);
        undo.setOnClickListener(this);
        redo.setOnClickListener(this);
        save.setOnClickListener(this);
        brush.setOnClickListener(this);
        this.seekBrushLayout = (LinearLayout) findViewById(R.id.linearSeekBrush);
        // photoEditor must exist before loadImage, which calls it first.
        this.photoEditor = new j_2.b(this.photoEditorView).c();
        this.photoEditor.j(this);
        loadImage();
        this.photoEditor.h(-65536);
        LinearLayout container = (LinearLayout) findViewById(R.id.banner_container);
        this.adView = new AdView(this);
        this.adView.setAdUnitId(getString(R.string.banner));
        container.addView(this.adView);
        loadAd();
    }

    private void applyColor(DialogInterface dialogInterface, int i, Integer[] numArr) {
        if (this.photoEditor != null) {
            this.photoEditor.h(i);
        }
        // Kept so the picker reopens on the last chosen color.
        this.brushColor = i;
    }

    private Bitmap saveBitmap(Bitmap thebit, Boolean isLiked) {
        if (thebit != null) {
            try {
                // Every save writes to the same file name. FileOutputStream truncates an existing
                // file, so createNewFile only matters when the file is not there yet.
                File fileWithinMyDir = new File(this.helper.getImageDirectory(), Constants.editedName + ".png");
                fileWithinMyDir.createNewFile();
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                // PNG is lossless, so the quality value 0 has no effect on the output.
                thebit.compress(Bitmap.CompressFormat.PNG, 0, buffer);
                byte[] photoByte = buffer.toByteArray();
                FileOutputStream fileWriter = new FileOutputStream(fileWithinMyDir);
                fileWriter.write(photoByte);
                fileWriter.flush();
                fileWriter.close();
            } catch (IOException e) {
            }
        }
        // On an IOException the bitmap is still returned, so callers cannot tell from the result
        // whether the file was written.
        return thebit;
    }

    private void loadAd() {
        try {
            this.adView.setAdSize(AppUtils.getAdSize(this));
            this.adView.b(AppUtils.buildAdRequest());
            this.adView.setVisibility(0);
        } catch (NullPointerException e) {
        }
    }

    private void loadImage() {
        try {
            this.photoEditor.e();
            String str = Constants.editedImagePath;
            // 47 is the char code of '/'. For "/a/b/photo.jpg" this gives "photo.jpg" and then
            // "photo". A path without '/' is kept whole, since -1 + 1 is 0.
            String filename = str.substring(str.lastIndexOf(47) + 1);
            int pos = filename.lastIndexOf(".");
            // pos > 0 leaves a leading-dot name such as ".jpg" unchanged.
            if (pos > 0) {
                filename = filename.substring(0, pos);
            }
            str = this.helper.compressImage(str, filename);
            if (AppUtils.isEmpty(str)) {
                this.helper.showMessage(getString(R.string.image_invalid));
                // finish() does not return from this method. The checks below still run, and
                // bitmap stays null, so nothing is shown.
                finish();
            } else {
                Bitmap dummyBitmap = BitmapFactory.decodeFile(str);
                if (AppUtils.isBitmapValid(dummyBitmap)) {
                    this.bitmap = Bitmap.createScaledBitmap(dummyBitmap, dummyBitmap.getWidth(), dummyBitmap.getHeight(), true);
                } else {
                    this.helper.showMessage(getString(R.string.image_invalid));
                    finish();
                }
            }
            // This also covers the finish() paths above, where bitmap was never set.
            if (AppUtils.isBitmapValid(this.bitmap)) {
                this.photoEditorView.getSource().setImageBitmap(this.bitmap);
            }
        } catch (Exception | OutOfMemoryError e) {
            e.printStackTrace();
        }
    }

    @SuppressLint({"MissingPermission"})
    private void saveImage() {
        this.helper.showProgress(getString(R.string.please_wait));
        try {
            new File(this.helper.getImageDirectory(), Constants.editedName + ".png").createNewFile();
            Bitmap thebit = AppUtils.captureView(this.photoEditorView);
            if (AppUtils.isBitmapValid(thebit)) {
                // The progress dialog opened above stays up until the save observer dismisses it.
                // Every failure path in this method dismisses it directly.
                subscribeSave(thebit);
            } else {
                this.helper.dismissDialog();
            }
        } catch (Exception | OutOfMemoryError e) {
            e.printStackTrace();
            this.helper.dismissDialog();
            this.helper.showMessage(getString(R.string.something_went_wrong));
        }
    }

    private void subscribeSave(Bitmap bitmap) {
        g.a.a.g.a<Bitmap> observer = createSaveObserver();
        createSaveObservable(bitmap).h(g.a.a.i.a.a()).e(g.a.a.a.b.b.b()).a(observer);
        this.subscriptions.b(observer);
    }

    public Bitmap saveAndReturn(Bitmap thebit, Boolean isLiked) {
        saveBitmap(thebit, isLiked);
        return thebit;
    }

    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.linearBrush:
                showColorPicker();
                return;
            case R.id.linearRedo:
                this.photoEditor.g();
                return;
            case R.id.linearSave:
                this.seekBrushLayout.setVisibility(8);
                saveImage();
                return;
            case R.id.linearUndo:
                this.photoEditor.l();
                return;
            default:
                return;
        }
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_neon_brush);
        // helper must be set before initViews, because loadImage uses it.
        this.helper = new AppUtils(this);
        AppUtils.logModuleOpened("NeonBrushActivity");
        initViews();
    }

    protected void onDestroy() {
        super.onDestroy();
        if (this.bitmap != null && !this.bitmap.isRecycled()) {
            this.bitmap.recycle();
            this.bitmap = null;
        }
        this.subscriptions.d();
    }

    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        switch (seekBar.getId()) {
            case R.id.seekBarOpacity:
                if (this.photoEditor != null) {
                    this.photoEditor.k(progress);
                    return;
                }
                return;
            case R.id.seekBarSize:
                if (this.photoEditor != null) {
                    this.photoEditor.i(progress);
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

    public void setEditorCallback(BitmapConsumer callback) {
        editorCallback = callback;
    }

    public void x(m viewType) {
        setSeekBarVisible(true);
    }

    public void C(m viewType, int numberOfAddedViews) {
    }

    public void d(m viewType, int previousViewSize) {
    }

    public void z(m viewType) {
        setSeekBarVisible(false);
    }
}
