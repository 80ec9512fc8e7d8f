/*
 * Lets the user erase or restore parts of a photo by finger, then hand the edited bitmap back to
 * the couple-suit screens. The activity takes its picture from SharedBitmap.sharedBitmap and
 * places an EraserView in a container layout. It keeps the undo and redo stacks, which the view
 * reads and changes through its owner reference. The bottom buttons switch the view between erase,
 * restore and pan/zoom modes and drive undo, redo and reset. The auto-erase button writes the
 * current result to a PNG on a background thread, may show an interstitial ad, and then opens
 * EraserActivity; its result is reloaded into a fresh EraserView. Apply publishes the bitmap
 * through static fields and then closes this screen or opens the preview screen.
 */
package com.melsano.couple.photo.suit.editor.altyactivities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.melsano.couple.photo.suit.editor.R;
import com.melsano.couple.photo.suit.editor.helper.AppUtils;
import com.melsano.couple.photo.suit.editor.helper.Constants;
import com.melsano.couple.photo.suit.editor.helper.PathState;
import com.melsano.couple.photo.suit.editor.helper.SharedBitmap;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.observers.DisposableObserver;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Objects;

/**
 * Screen that hosts an EraserView together with the toolbar buttons and seek bars that control it.
 */
public class altyEraserActivity extends AppCompatActivity {

    /**
     * Holds the running instance. onCreate sets it and onDestroy clears it, so it refers to a live
     * screen only between those two calls.
     */
    private static Activity hostActivity;

    EraserView eraserView;
    LinearLayout canvasContainer;

    private LinearLayout seekLayout,
            eraseButton, redoButton, undoButton, repairButton,
            zoomButton, resetButton;
    LinearLayout autoEraseLayout;

    private ImageView eraseIcon, redoIcon, undoIcon, repairIcon,
            zoomIcon, resetIcon;
    private TextView eraseLabel, undoLabel, redoLabel, repairLabel,
            zoomLabel, resetLabel;
    private AppCompatSeekBar strokeSeekBar;
    private AppCompatSeekBar offsetSeekBar;
    private Toolbar toolbar;

    public InterstitialAd interstitialAd;
    /**
     * Strokes drawn so far, oldest first. EraserView replays them in order over the source image
     * whenever it has to rebuild its result.
     */
    ArrayList<PathState> strokeHistory = new ArrayList<PathState>();
    /**
     * Strokes removed by undo, most recent last. Starting a new stroke clears this list, so redo
     * works only until the next edit.
     */
    ArrayList<PathState> redoHistory = new ArrayList<PathState>();

    AppUtils progressHelper;
    private SharedPreferences prefs;
    /**
     * Collects the save subscriptions so that onDestroy can dispose of them and no callback runs
     * on a destroyed screen.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();
    // androidx accepts a registration only before the activity starts, so it is made with the fields.
    private final ActivityResultLauncher<Intent> eraserLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), result -> onEraserResult(result));



    /**
     * Called when EraserActivity returns. The result code is ignored: the image is always read
     * back from Constants.autoErasePath. If the decode fails or throws, a toast is shown and the
     * current view is kept.
     */
    private void onEraserResult(ActivityResult result) {
        try {
            progressHelper.showProgress(getString(R.string.please_wait));
            String path = new File(Constants.autoErasePath).getPath();
            if (!path.isEmpty()) {
                try {
                    Bitmap bitmap = BitmapFactory.decodeFile(path);
                    if (bitmap != null) {
                        // The old view is dropped rather than updated. The new view loads its
                        // bitmap in onSizeChanged, and setBitmap then clears the shared stroke and
                        // redo lists.
                        canvasContainer.removeAllViews();
                        // The listeners read the eraserView field each time they run, so they act
                        // on this new view without being registered again.
                        eraserView = new EraserView(altyEraserActivity.this,
                                getApplicationContext(), bitmap);
                        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT,
                                LayoutParams.MATCH_PARENT);
                        canvasContainer.addView(eraserView, params);
                        // Matches the offset set in onCreate, replacing the view's own default of
                        // 30.
                        eraserView.fingerOffset = 120;
                        eraserView.enterEraseMode();

                        eraserView.invalidate();
                        resetIconColors();

                        eraseIcon.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.md_yellow_500));
                        eraseLabel.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.md_yellow_500));

                    } else {
                        progressHelper.dismissDialog();
                        progressHelper.showToast(getString(R.string.something_went_wrong));
                    }
                } catch (Exception e) {
                    progressHelper.dismissDialog();
                    progressHelper.showToast(getString(R.string.something_went_wrong));
                }
            } else {
                progressHelper.dismissDialog();
                progressHelper.showToast(getString(R.string.something_went_wrong));
            }
            progressHelper.dismissDialog();
        } catch (Exception e) {
            progressHelper.dismissDialog();
        }

    }

    private void refreshState() {
    }

    /**
     * Sends the saved PNG path under the "eraseImage" extra. The launcher registered with the
     * fields passes whatever comes back to onEraserResult.
     */
    private void launchEraser(String path) {
        Intent intent = new Intent(altyEraserActivity.this, EraserActivity.class);
        intent.putExtra("eraseImage", path);
        eraserLauncher.launch(intent);
    }

    /**
     * Loading starts in onCreate, so the ad may be ready by the time a save finishes and
     * createSaveCallback checks isLoaded.
     */
    private void loadInterstitial() {
        AdRequest adRequest = AppUtils.buildAdRequest();
        interstitialAd.loadAd(adRequest);
    }

    private void setListeners() {
        toolbar.setNavigationOnClickListener(v -> onBackClicked(v));
        eraseButton.setOnClickListener(v -> onEraseClicked(v));
        undoButton.setOnClickListener(v -> onUndoClicked(v));
        redoButton.setOnClickListener(v -> onRedoClicked(v));
        repairButton.setOnClickListener(v -> onRepairClicked(v));
        autoEraseLayout.setOnClickListener(v -> onAutoEraseClicked(v));
        zoomButton.setOnClickListener(v -> onZoomClicked(v));
        resetButton.setOnClickListener(v -> onResetClicked(v));

        // The stroke bar sets the brush diameter in pixels and the cursor radius at half of it.
        strokeSeekBar
                .setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar,
                                                  int progress, boolean fromUser) {
                        // Values of 25 or below leave the last width as it was. For example,
                        // progress 80 gives a stroke width of 80 and a brushRadius of 40, while
                        // progress 20 changes nothing but still redraws.
                        if (progress > 25) {
                            eraserView.strokePaint.setStrokeWidth(progress);
                            eraserView.brushRadius = (progress * 1.0f / 2.0f);
                        }
                        eraserView.invalidate();

                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

        offsetSeekBar
                .setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar,
                                                  int progress, boolean fromUser) {
                        // Sets how far the cursor sits above the finger. Progress 60 gives 120 px,
                        // the same as the starting value set in onCreate.
                        eraserView.fingerOffset = progress * 2;
                        eraserView.invalidate();
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

    }


    /**
     * Shows the progress dialog before the work starts. createSaveCallback dismisses it on both
     * success and error.
     */
    private void saveImage(final Bitmap bitmap) {
        progressHelper.showProgress(getString(R.string.please_wait));
        DisposableObserver<String> callback = createSaveCallback();

        // subscribeOn moves the PNG encoding and file write onto the io scheduler. observeOn
        // brings the path back to the main thread, where the dialog, toasts and activity launch
        // must run.
        createSaveSource(bitmap)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(callback);

        disposables.add(callback);
    }

    /**
     * Handles the path returned by saveBitmapToFile. A non-empty path leads to EraserActivity,
     * possibly after an ad. An empty path or any exception shows a toast and closes this screen.
     */
    private DisposableObserver<String> createSaveCallback() {
        return new DisposableObserver<String>() {

            @Override
            public void onComplete() {
            }

            @Override
            public void onError(Throwable throwable) {
                progressHelper.dismissDialog();
                progressHelper.showToast(getString(R.string.something_went_wrong));
            }

            @Override
            public void onNext(final String path) {
                progressHelper.dismissDialog();
                try {
                    if (!AppUtils.isEmpty(path)) {
                        // When an ad is ready, EraserActivity is opened only after the ad is
                        // closed, through onAdClosed. Otherwise it opens at once.
                        if (interstitialAd != null
                                && interstitialAd.isLoaded()) {
                            interstitialAd.show();
                            interstitialAd
                                    .setAdListener(new AdListener() {
                                        @Override
                                        public void onAdClosed() {
                                            launchEraser(path);
                                        }
                                    });
                        } else {
                            launchEraser(path);
                        }
                    } else {
                        progressHelper.showToast(getString(R.string.something_went_wrong));
                        finish();
                    }
                } catch (Exception e) {
                    progressHelper.showToast(getString(R.string.something_went_wrong));
                    finish();
                }
            }
        };
    }

    /**
     * Observable.just with map defers saveBitmapToFile until subscription, so it runs on whatever
     * thread subscribeOn chooses rather than on the caller's thread. The Boolean value is passed
     * through unused.
     */
    private Observable<String> createSaveSource(final Bitmap bitmap) {
        return Observable.just(Boolean.TRUE)
                .map(check -> saveBitmapToFile(bitmap, check));
    }

    /**
     * Finds all widgets and builds the first EraserView around SharedBitmap.sharedBitmap. The view
     * does not scale or show that bitmap until it is laid out and onSizeChanged runs.
     */
    private void initViews() {
        final Bitmap currentBitmap = SharedBitmap.sharedBitmap;
        toolbar = findViewById(R.id.eraser_toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        Objects.requireNonNull(actionBar).setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.eraser);

        eraseButton = findViewById(R.id.imgErase);
        redoButton = findViewById(R.id.redo);
        undoButton = findViewById(R.id.undo);
        repairButton = findViewById(R.id.imgRepair);
        zoomButton = findViewById(R.id.imgZoom);
        resetButton = findViewById(R.id.imgReset);
        seekLayout = findViewById(R.id.seek1_linearlayout);

        eraseIcon = findViewById(R.id.image_erase);
        redoIcon = findViewById(R.id.image_redo);
        undoIcon = findViewById(R.id.image_undo);
        repairIcon = findViewById(R.id.image_repair);
        zoomIcon = findViewById(R.id.image_zoom);
        resetIcon = findViewById(R.id.image_reset);

        eraseLabel = findViewById(R.id.txt_erase);
        redoLabel = findViewById(R.id.txt_redo);
        undoLabel = findViewById(R.id.txt_undo);
        resetLabel = findViewById(R.id.txt_reset);
        repairLabel = findViewById(R.id.txt_repair);
        zoomLabel = findViewById(R.id.txt_zoom);

        strokeSeekBar = findViewById(R.id.seek1);
        offsetSeekBar = findViewById(R.id.seek2);

        // Both bars start visible because the screen opens in erase mode, and erase mode uses the
        // brush size and the finger offset.
        strokeSeekBar.setVisibility(View.VISIBLE);
        offsetSeekBar.setVisibility(View.VISIBLE);

        canvasContainer = findViewById(R.id.ln1);
        LayoutParams params = new LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT);
        // The view must exist before setListeners runs, because the seek bar listeners dereference
        // eraserView whenever they fire.
        eraserView = new EraserView(altyEraserActivity.this,
                getApplicationContext(), currentBitmap);
        canvasContainer.addView(eraserView, params);

        // Every mode button follows the same pattern: set all six icons and labels back to white,
        // then tint the active one yellow.
        resetIconColors();

        eraseIcon.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.md_yellow_500));
        eraseLabel.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.md_yellow_500));

        eraserView.enterEraseMode();
    }


    private void onBackClicked(View view) {
        onBackPressed();
    }

    /**
     * Switches to erase mode and shows both seek bars, which apply only to the drawing modes.
     */
    private void onEraseClicked(View view) {
        strokeSeekBar.setVisibility(View.VISIBLE);
        seekLayout.setBackgroundColor(ContextCompat.getColor(altyEraserActivity.this,
                android.R.color.transparent));
        offsetSeekBar.setVisibility(View.VISIBLE);
        resetIconColors();
        eraseIcon.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.md_yellow_500));
        eraseLabel.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.md_yellow_500));

        eraserView.enterEraseMode();
        // The matrix may have changed in zoom mode. Recomputing inverseMatrix from viewMatrix
        // makes the next strokes map from screen points to the matching bitmap pixels.
        if (eraserView.isToggle() == true) {
            if (eraserView.result != null) {
                eraserView.viewMatrix.invert(eraserView.inverseMatrix);
            }
        }
    }


    /**
     * The seek bars are hidden here because undo does not draw with the brush. Undo also hides the
     * cursor paints and switches the brush blend mode, as explained in EraserView.undo.
     */
    private void onUndoClicked(View view) {
        strokeSeekBar.setVisibility(View.INVISIBLE);
        offsetSeekBar.setVisibility(View.GONE);
        seekLayout.setBackgroundColor(ContextCompat.getColor(altyEraserActivity.this,
                android.R.color.transparent));
        resetIconColors();
        undoIcon.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.md_yellow_500));
        undoLabel.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.md_yellow_500));

        eraserView.undo();
        if (eraserView.isToggle() == true) {
            if (eraserView.result != null) {
                eraserView.viewMatrix.invert(eraserView.inverseMatrix);
            }
        }
    }

    /**
     * Leaves seek bar visibility as it is. Only the highlight changes before the redo stack is
     * replayed.
     */
    private void onRedoClicked(View view) {
        resetIconColors();
        redoIcon.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.md_yellow_500));
        redoLabel.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.md_yellow_500));

        eraserView.redo();
        if (eraserView.isToggle() == true) {
            if (eraserView.result != null) {
                eraserView.viewMatrix.invert(eraserView.inverseMatrix);
            }
        }
    }

    /**
     * Switches the brush to painting pixels back from the original image. The seek bars keep
     * whatever visibility the previous mode left them with.
     */
    private void onRepairClicked(View view) {

        resetIconColors();
        repairIcon.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.md_yellow_500));
        repairLabel.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.md_yellow_500));

        eraserView.enterRestoreMode();
        if (eraserView.isToggle()) {
            if (eraserView.result != null) {
                eraserView.viewMatrix.invert(eraserView.inverseMatrix);
            }
        }

    }

    /**
     * Saves the current edited bitmap. result stays null until the view has been laid out, and in
     * that case only a toast is shown.
     */
    private void onAutoEraseClicked(View view) {
        Bitmap bitmap = null;
        try {
            bitmap = eraserView.result;
        } catch (Exception e) {
        }
        if (bitmap != null) {
            saveImage(bitmap);
        } else {
            progressHelper.showToast(getString(R.string.something_went_wrong));
        }
    }

    /**
     * Zoom mode hides the brush controls because touches then move, scale and rotate the image
     * instead of drawing.
     */
    private void onZoomClicked(View view) {
        strokeSeekBar.setVisibility(View.INVISIBLE);
        offsetSeekBar.setVisibility(View.GONE);
        seekLayout.setBackgroundColor(ContextCompat.getColor(altyEraserActivity.this,
                android.R.color.transparent));
        resetIconColors();
        zoomIcon.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.md_yellow_500));
        zoomLabel.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.md_yellow_500));
        eraserView.enterZoomMode();
        if (eraserView.isToggle() == true) {
            if (eraserView.result != null) {
                eraserView.viewMatrix.invert(eraserView.inverseMatrix);
            }
        }
    }

    /**
     * Only opens a confirmation dialog. The image and histories are reset in
     * EraserView.resetCanvas, and only if the user presses yes.
     */
    private void onResetClicked(View view) {
        strokeSeekBar.setVisibility(View.INVISIBLE);
        offsetSeekBar.setVisibility(View.GONE);
        seekLayout.setBackgroundColor(ContextCompat.getColor(altyEraserActivity.this,
                android.R.color.transparent));
        resetIconColors();
        resetIcon.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.md_yellow_500));
        resetLabel.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.md_yellow_500));

        eraserView.requestReset();
    }

    /**
     * Returns the written file's path, or an empty string when the bitmap fails
     * AppUtils.isBitmapValid, when any exception is thrown, or when memory runs out. The file name
     * is fixed, so each save replaces the one before it.
     */
    private String saveBitmapToFile(Bitmap finalBitmap, Boolean ignored) {
        String imagePath = "";
        try {

            if (AppUtils.isBitmapValid(finalBitmap)) {

                String imageDir = progressHelper.getImageDirectory();
                File file = new File(imageDir, Constants.autoEraseName
                        + ".png");
                imagePath = file.getPath();
                file.createNewFile();

                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                // PNG keeps the alpha channel, so erased areas stay transparent in the file. The
                // quality value of 100 has no effect for PNG.
                finalBitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                byte[] byteArray = stream.toByteArray();
                // try-with-resources closes the stream even when write or flush throws, and that
                // exception then reaches the outer catch and produces the empty path.
                try (FileOutputStream out = new FileOutputStream(file)) {
                    out.write(byteArray);
                    out.flush();
                }
            }
        } catch (Exception e) {
            imagePath = "";
        } catch (OutOfMemoryError e) {
            imagePath = "";
        }
        return imagePath;
    }

    /**
     * Turns every icon and label white so that the caller can highlight exactly one.
     */
    public void resetIconColors() {
        eraseIcon.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.white));
        zoomIcon.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.white));
        repairIcon.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.white));
        redoIcon.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.white));
        undoIcon.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.white));
        resetIcon.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.white));

        eraseLabel.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
        undoLabel.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
        redoLabel.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
        zoomLabel.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
        repairLabel.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
        resetLabel.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.white));

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The order matters here. progressHelper must exist before any callback uses it, initViews
     * must create eraserView before setListeners, and fingerOffset is set after initViews so that
     * it replaces the view's default.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        setContentView(R.layout.altyctivity_eraser);
        AppUtils.logModuleOpened("Eraser Activity");
        hostActivity = altyEraserActivity.this;

        progressHelper = new AppUtils(altyEraserActivity.this);

        prefs = getSharedPreferences(Constants.autoEraseType, Context.MODE_PRIVATE);
        autoEraseLayout = findViewById(R.id.ll_auto_erase);
        initViews();
        setListeners();
        eraserView.fingerOffset = 120;
        eraserView.invalidate();

        // The interstitial is created and starts loading last, after the editing UI is ready.
        interstitialAd = new InterstitialAd(altyEraserActivity.this);
        interstitialAd
                .setAdUnitId(getString(R.string.interstital_id));
        loadInterstitial();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.altyraser_menu, menu);
        return true;
    }

    /**
     * super.onDestroy runs first inside the try. Any exception from the cleanup steps is swallowed
     * so that teardown does not crash.
     */
    @Override
    protected void onDestroy() {
        try {
            super.onDestroy();
            hostActivity = null;
            disposables.dispose();
            progressHelper.dismissDialog();
        } catch (Exception e) {
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.apply) {
            // Apply always publishes the result. Constants.selectedPerson then decides which slot it
            // fills, and whether this screen closes or opens the preview screen.
            SharedBitmap.sharedBitmap = eraserView.result;
            if (Constants.selectedPerson.equalsIgnoreCase(Constants.maleType)) {
                altyShowImageActivity.maleBitmap = eraserView.result;
                finish();
            } else if (Constants.selectedPerson.equalsIgnoreCase(Constants.femaleType)) {
                altyShowImageActivity.femaleBitmap = eraserView.result;
                finish();
            } else {
                altyShowImageActivity.femaleBitmap = eraserView.result;
                startActivity(new Intent(altyEraserActivity.this, altyShowImageActivity.class));
            }

        }
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        refreshState();
    }

    /**
     * Draws the edited bitmap under a pan/zoom/rotate matrix and turns touches into strokes on a
     * separate result bitmap. In drawing mode each stroke is painted straight into result while
     * the finger moves and saved as a PathState when the finger lifts. undo, redo and reset
     * rebuild result from the untouched source bitmap plus the owner's stroke list.
     */
    public class EraserView extends View {

        /**
         * Maps bitmap pixels to screen pixels. setBitmap sets it first, and only zoom-mode touches
         * change it later.
         */
        public Matrix viewMatrix;
        public Matrix savedMatrix;
        /**
         * The edited image that is shown on screen, saved and published on apply. It starts as a
         * copy of the source bitmap.
         */
        public Bitmap result;
        /**
         * 0 means no gesture yet, 1 is a one-finger drag, and 2 is a two-finger scale and rotate
         * begun in ACTION_POINTER_DOWN.
         */
        int touchMode;
        PointF startPoint;
        PointF midPoint;
        float startDistance;
        /**
         * Stays null until a second finger lands in zoom mode. ACTION_MOVE applies rotation only
         * once it is set.
         */
        float[] startCoords;
        float startAngle;
        float currentAngle;

        /**
         * True for drawing modes (erase, restore, after undo or reset) and false for zoom mode,
         * where touches move the image.
         */
        boolean toggle;
        Path strokePath;
        Paint strokePaint;
        Paint outlinePaint;
        Paint dotPaint;
        float touchX;
        float touchY;
        float cursorScale;
        private final Bitmap sourceImage;
        /**
         * The original bitmap as loaded. Restore takes pixels from it, and redrawStrokes starts
         * every rebuild from it.
         */
        private Bitmap sourceBitmap;
        float cursorX;
        float cursorY;
        /**
         * Vertical distance in pixels between the finger and the brush cursor. It lets the user
         * see the area being edited.
         */
        int fingerOffset;
        float lastAngle;
        float lastDistance;
        private float lastTouchX;
        private float lastTouchY;
        float brushRadius;
        private final Matrix cursorMatrix;
        private final Bitmap cursorIcon;
        private int viewWidth;
        private int viewHeight;
        Canvas resultCanvas;
        /**
         * Inverse of viewMatrix. Set on resultCanvas, it turns screen-space stroke points into
         * bitmap pixels. Each finished stroke keeps the inverseMatrix that was current when it was
         * drawn.
         */
        Matrix inverseMatrix;
        private Shader brushShader;
        final altyEraserActivity owner;

        /**
         * Stores the image but does not size or copy it yet. That waits for onSizeChanged, when
         * the view's dimensions are known.
         */
        public EraserView(altyEraserActivity activity, Context context,
                          Bitmap image) {
            super(context);
            owner = activity;
            toggle = true;
            viewMatrix = new Matrix();
            savedMatrix = new Matrix();
            touchMode = 0;
            startPoint = new PointF();
            midPoint = new PointF();
            startDistance = 1f;
            startCoords = null;
            startAngle = 0f;
            currentAngle = 0f;
            // This default is replaced by the activity, which sets 120 after creating the view.
            fingerOffset = 30;
            brushRadius = 35f;
            sourceImage = image;
            cursorScale = 0f;
            // The cursor starts at this point so that it is visible before the first touch.
            touchX = 50f;
            touchY = 100f;
            strokePaint = new Paint();
            strokePaint.setStyle(Paint.Style.STROKE);
            strokePaint.setStrokeJoin(Paint.Join.ROUND);
            strokePaint.setStrokeCap(Paint.Cap.ROUND);
            // The stroke width is the brush diameter, 70 px for the starting radius of 35.
            strokePaint.setStrokeWidth(brushRadius * 2f);
            strokePaint.setAntiAlias(true);
            outlinePaint = new Paint();
            outlinePaint.setStyle(Paint.Style.STROKE);
            outlinePaint.setStrokeWidth(3);
            outlinePaint.setColor(ContextCompat.getColor(getApplicationContext(), R.color.md_red_500));

            dotPaint = new Paint();
            dotPaint.setStyle(Paint.Style.FILL);
            dotPaint.setStrokeWidth(3);
            dotPaint.setColor(ContextCompat.getColor(getApplicationContext(), R.color.green2));

            strokePath = new Path();
            // The cursor image is scaled in onDraw to the brush diameter. Its own pixel size only
            // sets the scale factor.
            cursorIcon = BitmapFactory.decodeResource(this.getResources(),
                    R.drawable.altyimg_blank);
            cursorMatrix = new Matrix();
        }

        /**
         * PRIVATE
         ***/

        private float rotationAngle(MotionEvent event) {
            // Returns the angle in degrees of the line from pointer 1 to pointer 0, in the range
            // -180 to 180. If reading the second pointer throws, the last angle computed is
            // returned instead.
            try {
                Log.d("TAG", "rotationAngle: " + ((float) Math.toDegrees(Math.atan2((double) (event.getY(0) - event.getY(1)), (double) (event.getX(0) - event.getX(1))))));
                lastAngle = (float) Math.toDegrees(Math.atan2((double) (event.getY(0) - event.getY(1)), (double) (event.getX(0) - event.getX(1))));
                return (float) Math.toDegrees(Math.atan2((double) (event.getY(0) - event.getY(1)), (double) (event.getX(0) - event.getX(1))));
            } catch (Exception e) {

                return lastAngle;
            }

        }

        /**
         * Returns the distance in pixels between the first two pointers. If the second pointer
         * cannot be read, it falls back to the last distance computed.
         */
        @SuppressLint("FloatMath")
        private float pointerDistance(MotionEvent event) {
            try {
                float x = event.getX(0) - event.getX(1);
                float y = event.getY(0) - event.getY(1);
                lastDistance = (float) Math.sqrt((x * x) + (y * y));
                return (float) Math.sqrt((x * x) + (y * y));
            } catch (Exception e) {
                return lastDistance;
            }

        }

        /**
         * Writes the point halfway between the first two pointers into the supplied PointF. That
         * point is the pivot for pinch scaling.
         */
        private void midpointOf(PointF result, MotionEvent event) {
            result.set((event.getX(0) + event.getX(1)) / 2,
                    (event.getY(0) + event.getY(1)) / 2);
        }

        /**
         * Reset + Dialog
         **/
        private void resetCanvas(DialogInterface dialog, int which) {
            // Clears both stacks before redrawStrokes, so the rebuild leaves result equal to the
            // original source image. The cursor paints are hidden until a mode button is pressed
            // again.
            setToggle(true);
            redoHistory.clear();
            strokeHistory.clear();
            outlinePaint.setAlpha(0);
            dotPaint.setAlpha(0);
            strokePaint.setXfermode(new PorterDuffXfermode(
                    PorterDuff.Mode.SCREEN));
            redrawStrokes();
            invalidate();
            dialog.dismiss();
        }

        /**
         * The builder uses the owning activity, not the view's context, because the view was built
         * with the application context.
         */
        @SuppressLint("NewApi")
        private void showResetDialog() {
            AlertDialog.Builder alertDialogBuilder;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                alertDialogBuilder = new AlertDialog.Builder(owner);
            } else {
                alertDialogBuilder = new AlertDialog.Builder(owner);
            }
            alertDialogBuilder.setTitle(R.string.reset);
            alertDialogBuilder.setMessage(R.string.alert_dialog_reset);
            alertDialogBuilder.setPositiveButton(R.string.yes,
                    (dialog, which) -> resetCanvas(dialog, which));
            alertDialogBuilder.setNegativeButton(R.string.no,
                    (dialog, id) -> dialog.dismiss());
            alertDialogBuilder.create().show();
        }

        /**
         * Points closer than 4 px on both axes are skipped. Otherwise a quadratic segment is added
         * with the previous point as control and the midpoint as end, which smooths the line. For
         * example, from (100,100) a move to (110,100) adds a curve ending at (105,100).
         */
        private void continueStroke(float x, float y) {
            float dx = Math.abs(x - lastTouchX);
            float dy = Math.abs(y - lastTouchY);
            if (dx >= 4 || dy >= 4) {
                strokePath.quadTo(lastTouchX, lastTouchY,
                        (x + lastTouchX) / 2, (y + lastTouchY) / 2);
                lastTouchX = x;
                lastTouchY = y;
            }
        }

        /**
         * Starts a new path at the cursor point and makes it the reference for the distance check
         * in continueStroke.
         */
        private void startStroke(float x, float y) {
            strokePath.reset();
            strokePath.moveTo(x, y);
            lastTouchX = x;
            lastTouchY = y;
        }

        /**
         * The quadratic segments stop at midpoints, so lineTo extends the path to the last
         * accepted point. The path is then recorded with the current matrix and paint and cleared
         * for the next stroke.
         */
        private void endStroke() {
            strokePath.lineTo(lastTouchX, lastTouchY);
            strokeHistory.add(new PathState(strokePath, inverseMatrix,
                    strokePaint));
            strokePath.reset();
        }

        /**
         * Builds an empty ARGB bitmap of the same size, draws the source into it, and scales it to
         * fill the view. The same scale goes on the restore shader. Any resize therefore rebuilds
         * result and wipes both histories.
         */
        private void setBitmap(Bitmap bitmap) {

            try {
                sourceBitmap = bitmap;

                try {
                    result = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(),
                            Bitmap.Config.ARGB_8888);
                } catch (Exception e) {
                    // If the result bitmap cannot be created, the screen closes instead of running
                    // without a surface to edit.
                    finish();
                    return;
                }

                // The larger of the two ratios is used, so the image covers the whole view and may
                // be cropped. For example, a 540x540 image in a 1080x1920 view gives ratios of 2.0
                // and about 3.56, and 3.56 is chosen.
                float ratioWidth = viewWidth * 1.0f / (1.0f * bitmap.getWidth());
                float ratioHeight = viewHeight * 1.0f / (1.0f * bitmap.getHeight());
                float maxScale = ratioWidth > ratioHeight ? ratioWidth : ratioHeight;
                viewMatrix.setScale(maxScale, maxScale);
                resultCanvas = new Canvas(result);
                inverseMatrix = new Matrix();
                viewMatrix.invert(inverseMatrix);
                resultCanvas.drawBitmap(bitmap, 0, 0, null);
                brushShader = new BitmapShader(bitmap, Shader.TileMode.CLAMP,
                        Shader.TileMode.CLAMP);
                // The shader's local matrix matches viewMatrix. Drawn through resultCanvas with
                // the inverse matrix, each source pixel lands back on its own bitmap position.
                brushShader.setLocalMatrix(new Matrix(viewMatrix));
            } catch (Exception e) {
            }
            strokeHistory.clear();
            redoHistory.clear();
            invalidate();
        }

        /**
         * CLEAR ignores the paint colour and sets the pixels under the path to fully transparent.
         * Removing the shader stops restore pixels from being used.
         */
        public void enterEraseMode() {
            setToggle(true);
            outlinePaint.setAlpha(255);
            dotPaint.setAlpha(255);
            strokePaint.setColor(Color.TRANSPARENT);
            strokePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            strokePaint.setShader(null);
        }

        public boolean isToggle() {
            return toggle;
        }

        /**
         * The identity matrix is set first so that the source bitmap lands at the origin. Each
         * stroke is then replayed with its own saved matrix and paint, oldest first.
         */
        public void redrawStrokes() {
            resultCanvas.setMatrix(new Matrix());
            resultCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            resultCanvas.drawBitmap(sourceBitmap, 0, 0, null);
            for (PathState oldStroke : owner.strokeHistory) {
                resultCanvas.setMatrix(oldStroke.getMatrix());
                resultCanvas.drawPath(oldStroke.getPath(), oldStroke.getPaint());
            }
        }

        /**
         * Moves the most recent undone stroke back onto the stroke list, then rebuilds result.
         * Does nothing when the redo stack is empty.
         */
        public void redo() {
            if (owner.redoHistory.isEmpty()) {
                return;
            }
            owner.strokeHistory.add(owner.redoHistory.remove(owner.redoHistory
                    .size() - 1));
            redrawStrokes();
            invalidate();
        }

        /**
         * The shader is rebuilt from the current viewMatrix so that restored pixels line up with
         * the image as it is now placed. A white colour gives full alpha, and a null xfermode
         * paints the shader pixels over result.
         */
        public void enterRestoreMode() {
            setToggle(true);
            brushShader = new BitmapShader(sourceBitmap, Shader.TileMode.CLAMP,
                    Shader.TileMode.CLAMP);
            brushShader.setLocalMatrix(new Matrix(viewMatrix));
            strokePaint.setShader(brushShader);
            strokePaint.setColor(Color.WHITE);
            strokePaint.setXfermode(null);
        }

        public void requestReset() {
            showResetDialog();
        }

        /**
         * When a drawing mode is on, draws result, then a circle and a scaled cursor image at
         * fingerOffset above the touch, then a dot under the finger with radius viewWidth/40. For
         * example, a 1080 px wide view gives a dot radius of 27.
         */
        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            if (result != null) {
                canvas.drawBitmap(result, viewMatrix, null);
                if (toggle) {
                    cursorX = touchX;
                    cursorY = touchY - fingerOffset;
                    cursorScale = (brushRadius * 2) / (1.0f * cursorIcon.getWidth());
                    cursorMatrix.setScale(cursorScale, cursorScale);
                    cursorMatrix.postTranslate(cursorX - brushRadius,
                            cursorY - brushRadius);
                    canvas.drawCircle(cursorX, cursorY, brushRadius, outlinePaint);
                    canvas.drawBitmap(cursorIcon, cursorMatrix, null);
                    canvas.drawCircle(touchX, touchY, viewWidth / 40, dotPaint);
                    // The stroke in progress is painted into result on every frame through the
                    // inverse matrix. This is how erasing or restoring shows up while the finger
                    // is still moving.
                    resultCanvas.setMatrix(inverseMatrix);
                    resultCanvas.drawPath(strokePath, strokePaint);
                }
            } else {
                // Reached before layout or when result could not be built. The brush paint is
                // reused for the placeholder text.
                strokePaint.setTextSize(50);
                canvas.drawText("No image", viewWidth / 4, viewHeight / 2,
                        strokePaint);
            }
        }

        /**
         * The first layout and any later size change store the new dimensions and reload the
         * bitmap, because the fill scale depends on them.
         */
        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            viewWidth = w;
            viewHeight = h;
            setBitmap(sourceImage);
        }

        /**
         * In drawing modes the gesture builds a stroke at the cursor position. In zoom mode it
         * drags, pinches or rotates viewMatrix, starting from the copy saved in savedMatrix. It
         * always returns true so that the view keeps receiving the rest of the gesture.
         */
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            touchX = event.getX();
            touchY = event.getY();
            // strokes follow the cursor, which sits fingerOffset above the touch point
            float strokeX = touchX;
            float strokeY = touchY - fingerOffset;
            // Masking removes the pointer index bits, so a second finger's ACTION_POINTER_DOWN is
            // matched whichever pointer it is.
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    if (!toggle) {
                        savedMatrix.set(viewMatrix);
                        startPoint.set(event.getX(), event.getY());
                        touchMode = 1;
                    } else {
                        // A new stroke invalidates the undone ones, so the redo stack is emptied
                        // before drawing starts.
                        if (!owner.redoHistory.isEmpty()) {
                            owner.redoHistory.clear();
                        }
                        startStroke(strokeX, strokeY);
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (!toggle) {
                        // Each move starts again from savedMatrix and applies the total offset
                        // since the gesture began, instead of adding up small steps.
                        if (touchMode == 1) {
                            viewMatrix.set(savedMatrix);
                            viewMatrix.postTranslate(event.getX()
                                    - startPoint.x, event.getY() - startPoint.y);
                        } else if (touchMode == 2) {
                            float endDistance = pointerDistance(event);
                            // Scaling is skipped when the fingers are 10 px apart or less. Near
                            // that distance the ratio becomes unstable, and the divisor
                            // startDistance had to pass the same test to start touchMode 2.
                            if (endDistance > 10f) {
                                viewMatrix.set(savedMatrix);
                                float scale = endDistance / startDistance;
                                viewMatrix.postScale(scale, scale, midPoint.x, midPoint.y);
                            }
                            if (startCoords != null) {
                                currentAngle = rotationAngle(event);
                                // The rotation pivots on the view centre, not the pinch midpoint,
                                // and uses the change in angle since the second finger landed.
                                viewMatrix.postRotate(currentAngle - startAngle,
                                        getMeasuredWidth() / 2, getMeasuredHeight() / 2);
                            } else {
                                viewMatrix.set(savedMatrix);
                                viewMatrix.postTranslate(event.getX()
                                        - startPoint.x, event.getY() - startPoint.y);
                            }
                        } else {
                            viewMatrix.set(savedMatrix);
                            viewMatrix.postTranslate(event.getX()
                                    - startPoint.x, event.getY() - startPoint.y);
                        }
                    } else {
                        continueStroke(strokeX, strokeY);
                    }
                    break;

                case MotionEvent.ACTION_UP:
                    if (toggle) {
                        endStroke();
                    }
                    break;

                case MotionEvent.ACTION_POINTER_DOWN:
                    if (!toggle) {
                        startDistance = pointerDistance(event);
                        // touchMode becomes 2 only when the fingers start more than 10 px apart.
                        // Otherwise the gesture stays a drag, although the start angle is still
                        // recorded.
                        if (startDistance > 10f) {
                            savedMatrix.set(viewMatrix);
                            midpointOf(midPoint, event);
                            touchMode = 2;
                        }
                        startCoords = new float[4];
                        startCoords[0] = event.getX(0);
                        startCoords[1] = event.getX(1);
                        startCoords[2] = event.getY(0);
                        startCoords[3] = event.getY(1);
                        startAngle = rotationAngle(event);
                    }
                    break;
            }
            invalidate();
            return true;
        }

        /**
         * Hides the cursor paints and leaves the brush in SCREEN blend mode until erase or repair
         * sets it again. It moves the latest stroke to the redo stack and rebuilds result. With
         * nothing to undo, only the mode changes take effect.
         */
        public void undo() {
            setToggle(true);
            outlinePaint.setAlpha(0);
            dotPaint.setAlpha(0);
            strokePaint.setXfermode(new PorterDuffXfermode(
                    PorterDuff.Mode.SCREEN));
            if (owner.strokeHistory.isEmpty()) {
                return;
            }
            owner.redoHistory.add(owner.strokeHistory.remove(owner.strokeHistory
                    .size() - 1));
            redrawStrokes();
            invalidate();
        }

        /**
         * Turns the toggle off so that touches move the matrix, and makes the brush and cursor
         * paints fully transparent.
         */
        public void enterZoomMode() {
            setToggle(false);
            outlinePaint.setAlpha(0);
            strokePaint.setAlpha(0);
            dotPaint.setAlpha(0);
        }

        /**
         * Redraws at once so that the cursor appears or disappears with the mode.
         */
        public void setToggle(boolean toggleValue) {
            toggle = toggleValue;
            invalidate();
        }
    }

}
