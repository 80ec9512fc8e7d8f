/*
 * Lets the user erase an image's background with an EraserView, using auto, restore and zoom tools
 * over a choice of backdrops, and then saves the result as a PNG. onCreate binds views and sizes
 * the work area, and after 100 ms InitRunnable shows the first backdrop and calls loadSourceImage.
 * That method decodes the file on the main thread, then a worker thread resizes it and dismisses
 * the progress dialog. The dialog's dismiss listener either finishes the activity or calls
 * setupEditor. On save, the final bitmap is written to a fixed file on an RxJava io thread, and
 * the observer sets the activity result and finishes.
 */
package com.melsano.couple.photo.suit.editor.altyactivities;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Shader;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.core.content.ContextCompat;

import com.melsano.couple.photo.suit.editor.R;
import com.melsano.couple.photo.suit.editor.altyeditor.clipart.BitmapHelper;
import com.melsano.couple.photo.suit.editor.altyeditor.clipart.EraserView;
import com.melsano.couple.photo.suit.editor.altyeditor.clipart.ShaderView;
import com.melsano.couple.photo.suit.editor.altyeditor.clipart.ZoomTouchListener;
import com.melsano.couple.photo.suit.editor.helper.AppUtils;
import com.melsano.couple.photo.suit.editor.helper.Constants;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.observers.DisposableObserver;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

/**
 * One onClick handles every view that bindViews registers: the backdrop, save, undo and redo icons
 * and the three tool layouts.
 */
public class EraserActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Full-size bitmap of the backdrop currently shown behind the image. switchBackground and
     * InitRunnable replace it, and being public static it is reachable without an activity
     * instance.
     */
    public static Bitmap backgroundBitmap;
    /**
     * Repeating shader over a copy of the source resized to the work area, built in
     * createPreviewBitmap; it stays null until setupEditor has run.
     */
    public static BitmapShader tileShader = null;
    ImageView backgroundButton;
    ImageView undoIcon;
    ImageView redoIcon;
    TextView undoCounter;
    TextView autoLabel;
    TextView restoreLabel;
    TextView zoomLabel;
    ImageView saveButton;
    RelativeLayout mainLayout;
    RelativeLayout seekbarLayout;
    TextView redoCounter;
    LinearLayout autoSeekbarLayout;
    ImageView autoIcon;
    ImageView restoreIcon;
    ImageView zoomIcon;
    LinearLayout autoLayout;
    LinearLayout restoreLayout;
    LinearLayout zoomLayout;

    ImageView tbgImage;
    TextView headerText;
    AppCompatSeekBar offsetSeekBar;
    AppCompatSeekBar sizeSeekBar;
    AppCompatSeekBar autoSeekBar;
    AppCompatSeekBar thresholdSeekBar;
    AppUtils helper;
    /**
     * Taken from eraserView.getFinalBitmap when save is tapped, read on the io thread by
     * saveResultFile, and recycled in onDestroy.
     */
    public Bitmap resultBitmap = null;
    /**
     * Position in the five-step backdrop cycle: modes 1 to 4 make the next tap show tbg1 to tbg4,
     * and mode 5 makes it show tbg.
     */
    public int mode = 1;
    /**
     * Screen width, and in viewHeight the screen height less 150 dp; both are the target size for
     * the source image and the backdrops.
     */
    private int viewWidth;
    private int viewHeight;
    private EraserView eraserView;
    private ImageView previewImage;
    private Bitmap sourceBitmap = null;
    /**
     * Written on the worker thread in prepareSourceBitmap and read on the main thread in
     * onDialogDismiss, which runs after that thread dismisses the dialog.
     */
    private boolean loadFailed = false;
    /**
     * Holds the save subscription so that onDestroy can dispose it and stop the observer from
     * acting on a destroyed activity.
     */
    private CompositeDisposable disposables = new CompositeDisposable();

    /**
     * Advances mode 1→2→3→4→5→1. Each step shows the chosen backdrop scaled to the work area, sets
     * the button to preview the following one, and reloads backgroundBitmap at full size. Any
     * exception or OutOfMemoryError is swallowed, so a failed decode leaves mode already advanced
     * while the old backdrop stays on screen.
     */
    private void switchBackground() {
        try {
            int i = this.mode;

            if (i == 1) {
                this.mode = 2;
                this.tbgImage.setImageBitmap(null);
                this.tbgImage.setImageBitmap(BitmapHelper.getScaledResourceBitmap(this, R.drawable.tbg1, this.viewWidth, this.viewHeight));
                this.backgroundButton.setBackgroundResource(R.drawable.tbg2);
                backgroundBitmap = BitmapHelper.getResourceBitmap(this,R.drawable.tbg1);

            } else {
                if (i == 2) {
                    this.mode = 3;
                    this.tbgImage.setImageBitmap(null);
                    this.tbgImage.setImageBitmap(BitmapHelper.getScaledResourceBitmap(this, R.drawable.tbg2, this.viewWidth, this.viewHeight));
                    this.backgroundButton.setBackgroundResource(R.drawable.tbg3);
                    backgroundBitmap = BitmapHelper.getResourceBitmap(this,R.drawable.tbg2);

                } else {
                    if (i == 3) {
                        this.mode = 4;
                        this.tbgImage.setImageBitmap(null);
                        this.tbgImage.setImageBitmap(BitmapHelper.getScaledResourceBitmap(this, R.drawable.tbg3, this.viewWidth, this.viewHeight));
                        this.backgroundButton.setBackgroundResource(R.drawable.tbg4);
                        backgroundBitmap = BitmapHelper.getResourceBitmap(this,R.drawable.tbg3);

                    } else {
                        if (i == 4) {
                            this.mode = 5;
                            this.tbgImage.setImageBitmap(null);
                            this.tbgImage.setImageBitmap(BitmapHelper.getScaledResourceBitmap(this, R.drawable.tbg4, this.viewWidth, this.viewHeight));
                            this.backgroundButton.setBackgroundResource(R.drawable.tbg);
                            backgroundBitmap = BitmapHelper.getResourceBitmap(this,R.drawable.tbg4);

                        } else {
                            if (i == 5) {
                                this.mode = 1;
                                this.tbgImage.setImageBitmap(null);
                                this.tbgImage.setImageBitmap(BitmapHelper.getScaledResourceBitmap(this, R.drawable.tbg, this.viewWidth, this.viewHeight));
                                this.backgroundButton.setBackgroundResource(R.drawable.tbg1);
                                backgroundBitmap = BitmapHelper.getResourceBitmap(this,R.drawable.tbg);
                            }
                        }
                    }
                }
            }
        } catch (Exception | OutOfMemoryError e) {
        }

    }

    /**
     * Shows the progress dialog, runs the save on Schedulers.io and delivers the result on the
     * main thread, where the observer dismisses the dialog.
     */
    private void startSave() {
        helper.showProgress(getString(R.string.please_wait));

        DisposableObserver<String> observer = createSaveObserver();
        createSaveObservable()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer);
        disposables.add(observer);
    }

    /**
     * The result Intent carries no extras in any branch; only the result code tells the caller
     * whether the save worked.
     */
    private DisposableObserver<String> createSaveObserver() {
        return new DisposableObserver<String>() {
            @Override
            public void onComplete() {
            }

            @Override
            public void onError(Throwable e) {
                //Error occurred
                helper.dismissDialog();
                helper.showToast(getString(R.string.something_went_wrong));
            }

            @Override
            public void onNext(String s) {
                helper.dismissDialog();
                Intent result = new Intent();
                try {
                    // A non-empty path counts as success. If setResult or finish throws, the catch
                    // falls back to RESULT_CANCELED.
                    if(s==null || s.equalsIgnoreCase("")){
                        setResult(RESULT_CANCELED, result);
                    }else {
                        setResult(RESULT_OK, result);
                    }
                    finish();
                } catch (Exception er) {
                    setResult(RESULT_CANCELED, result);
                    finish();
                }
            }
        };
    }

    /**
     * The single true item only drives map, so saveResultFile runs on whichever thread subscribes,
     * here the io scheduler, and its Boolean argument is ignored.
     */
    private Observable<String> createSaveObservable() {
        return Observable.just(true)
                .map(ignored -> saveResultFile(ignored));
    }

    /**
     * Runs on the main thread from InitRunnable. Decoding happens here, and only the resize moves
     * to a worker thread.
     */
    private void loadSourceImage() {
        loadFailed = false;
        helper.showProgress(getString(R.string.please_wait));
        // A missing extra gives null, and new File(null) throws NullPointerException, which
        // InitRunnable catches before showing a toast and finishing.
        String editImagePath = getIntent().getStringExtra("eraseImage");

        String imagePath = new File(editImagePath).getPath();
        // An empty "eraseImage" path skips decoding and leaves sourceBitmap null.
        // prepareSourceBitmap then throws inside its try, sets loadFailed, and the activity shows
        // a toast and finishes.
        if (!imagePath.isEmpty()) {
            try {
                // decodeFile returns null for a file that is missing or not a decodable image, and
                // that case is handled separately from exceptions.
                Bitmap decodedBitmap = BitmapFactory.decodeFile(imagePath);
                if (decodedBitmap == null) {
                    helper.showToast(getString(R.string.something_went_wrong));
                    finish();
                    return;
                }
                sourceBitmap = decodedBitmap;
            } catch (OutOfMemoryError | Exception e) {
                helper.showToast(getString(R.string.something_went_wrong));
                finish();
                return;
            }
        }

        // The worker resizes and then dismisses the dialog. The listener below is attached after
        // the thread starts, and the thread sleeps 100 ms before dismissing.
        new Thread(() -> prepareSourceBitmap()).start();
        // Dismissing the dialog is what moves control back to the main thread, into
        // onDialogDismiss.
        helper.dialog.setOnDismissListener(this::onDialogDismiss);
    }

    /**
     * Finds the views and wires the listeners. eraserView must already exist, because every
     * listener checks it before use.
     */
    private void bindViews() {
        headerText = (TextView) findViewById(R.id.headertext);

        undoCounter = (TextView) findViewById(R.id.tv_undo_counter);
        redoCounter = (TextView) findViewById(R.id.tv_redo_counter);
        autoLabel = (TextView) findViewById(R.id.tv_auto);
        restoreLabel = (TextView) findViewById(R.id.tv_restore);
        zoomLabel = (TextView) findViewById(R.id.tv_zoom);

        tbgImage = (ImageView) findViewById(R.id.tbg_img);
        backgroundButton = (ImageView) findViewById(R.id.iv_bg);
        undoIcon = (ImageView) findViewById(R.id.iv_undo);
        redoIcon = (ImageView) findViewById(R.id.iv_redo);
        autoIcon = (ImageView) findViewById(R.id.iv_auto);
        restoreIcon = (ImageView) findViewById(R.id.iv_restore);
        zoomIcon = (ImageView) findViewById(R.id.iv_zoom);
        saveButton = (ImageView) findViewById(R.id.save_image_btn);
        mainLayout = (RelativeLayout) findViewById(R.id.main_rel);
        seekbarLayout = (RelativeLayout) findViewById(R.id.rl_seekbar);
        autoSeekbarLayout = (LinearLayout) findViewById(R.id.ll_seekbar_auto);
        autoLayout = (LinearLayout) findViewById(R.id.ll_auto);
        restoreLayout = (LinearLayout) findViewById(R.id.ll_restore);
        zoomLayout = (LinearLayout) findViewById(R.id.ll_zoom);
        backgroundButton.setOnClickListener(this);
        saveButton.setOnClickListener(this);
        undoIcon.setOnClickListener(this);
        redoIcon.setOnClickListener(this);
        autoLayout.setOnClickListener(this);
        restoreLayout.setOnClickListener(this);
        zoomLayout.setOnClickListener(this);
        offsetSeekBar = (AppCompatSeekBar) findViewById(R.id.sb_seek_offset);
        sizeSeekBar = (AppCompatSeekBar) findViewById(R.id.sb_size);
        autoSeekBar = (AppCompatSeekBar) findViewById(R.id.sb_auto);
        thresholdSeekBar = (AppCompatSeekBar) findViewById(R.id.sb_threshold);
        // One listener instance serves both the offset bar and the auto bar, so either bar writes
        // the same eraser offset.
        OffsetSeekListener offsetSeekListener = new OffsetSeekListener();
        offsetSeekBar.setOnSeekBarChangeListener(offsetSeekListener);
        autoSeekBar.setOnSeekBarChangeListener(offsetSeekListener);
        sizeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (eraserView != null) {
                    // Radius is progress plus 2, so progress 0 gives a 2-pixel minimum and
                    // progress 40 gives 42.
                    eraserView.setRadius(progress + 2);
                    eraserView.invalidate();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        thresholdSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The threshold is applied only when the thumb is released, so applyThreshold runs
                // once per drag. It is progress plus 10, so progress 30 gives 40.
                if (eraserView != null) {
                    eraserView.setThreshold(seekBar.getProgress() + 10);
                    eraserView.applyThreshold();
                }
            }
        });
    }

    private String saveResultFile(Boolean ignored) {
        String out = null;
        try {
            // A null or recycled result bitmap writes nothing and returns null, as does a write
            // that fails, which the observer receives as an error: it shows a message and sets no
            // result.
            if (resultBitmap != null && !resultBitmap.isRecycled()) {
                String outputPath = helper.getImageDirectory();
                // The file name is fixed, the one the manual eraser reads back through
                // Constants.autoErasePath. FileOutputStream truncates an existing file, so each
                // save replaces the previous output.
                File outFile = new File(outputPath, Constants.autoEraseName + ".png");
                out = outFile.getPath();
                outFile.createNewFile();
                // The PNG is compressed fully into memory before it is written. PNG is lossless,
                // so the quality of 100 has no effect.
                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                resultBitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
                byte[] bytes = outputStream.toByteArray();
                try (FileOutputStream fos = new FileOutputStream(outFile)) {
                    fos.write(bytes);
                    fos.flush();
                }
            }
        } catch (Exception | OutOfMemoryError e) {
            out = null;
        }
        return out;
    }

    /**
     * Runs on the worker thread. If sourceBitmap is null, the first getWidth throws, and the catch
     * sets loadFailed.
     */
    private void prepareSourceBitmap() {
        try {
            // Resizes when either side exceeds the work area or both sides are smaller. With a
            // 1080×1770 area, a 2000×1500 image or an 800×600 image is resized, but a 1080×600
            // image is left as it is.
            if (sourceBitmap.getWidth() > viewWidth || sourceBitmap.getHeight() > viewHeight || (sourceBitmap.getWidth() < viewWidth && sourceBitmap.getHeight() < viewHeight)) {
                sourceBitmap = BitmapHelper.resizeBitmap(sourceBitmap, viewWidth, viewHeight);
            }

            // The resize helper can return null, and this is recorded as a failure without
            // throwing.
            if (sourceBitmap == null) loadFailed = true;

            Thread.sleep(100);
        } catch (OutOfMemoryError | Exception e) {
            loadFailed = true;
            helper.dismissDialog();
        }
        // This dismissal fires onDialogDismiss on the main thread and so starts the editor setup.
        helper.dismissDialog();
    }

    /**
     * On failure it shows a toast and finishes. Otherwise setupEditor runs, and any error there
     * shows a toast but leaves the activity open.
     */
    private void onDialogDismiss(DialogInterface dialogInterface) {
        if (loadFailed) {
            Toast.makeText(this, getResources().getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        try {
            setupEditor();
        } catch (Exception | OutOfMemoryError e) {
            helper.showToast(getString(R.string.something_went_wrong));
        }
    }

    /**
     * Hands the loaded image to eraserView, builds the green-tinted preview, and lays both into
     * mainLayout with a ShaderView added over the parent. Touch stays off in mode 0 until a tool
     * is picked. sourceBitmap is recycled only after createPreviewBitmap has read it.
     */
    private void setupEditor() {
        eraserView.setImageBitmap(sourceBitmap);
        previewImage.setImageBitmap(createPreviewBitmap(sourceBitmap));
        eraserView.setTouchEnabled(false);
        eraserView.setMODE(0);
        eraserView.invalidate();
        RelativeLayout mainLayoutParent = (RelativeLayout) findViewById(R.id.main_rel_parent);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mainLayoutParent.getLayoutParams();
        ShaderView shaderView = new ShaderView(this);
        shaderView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        mainLayoutParent.addView(shaderView);
        eraserView.setShaderView(shaderView);
        // mainLayout is emptied and its scale reset to 1 before use. previewImage is added first,
        // so eraserView draws above it.
        mainLayout.removeAllViews();
        mainLayout.setScaleX(1.0f);
        mainLayout.setScaleY(1.0f);
        mainLayout.addView(previewImage);
        mainLayout.addView(eraserView);
        mainLayoutParent.setLayoutParams(params);
        eraserView.invalidate();
        previewImage.setVisibility(View.VISIBLE);
        // Each callback swaps the icon between its active and dimmed drawable, enables or disables
        // it, and shows the count. updateCounter posts to the UI thread, so these callbacks may
        // come from any thread.
        eraserView.setUndoRedoListener(new EraserView.UndoRedoListener() {
            @Override
            public void onUndoChanged(boolean canUndo, int undoCount) {
                if (canUndo) {
                    updateCounter(undoCounter, undoCount, undoIcon, R.drawable.ic_undo, true);
                } else {
                    updateCounter(undoCounter, undoCount, undoIcon, R.drawable.ic_undo_1, false);
                }
            }

            @Override
            public void onRedoChanged(boolean canRedo, int redoCount) {
                if (canRedo) {
                    updateCounter(redoCounter, redoCount, redoIcon, R.drawable.ic_redo, true);
                } else {
                    updateCounter(redoCounter, redoCount, redoIcon, R.drawable.ic_redo_1, false);
                }
            }
        });
        sourceBitmap.recycle();
        eraserView.setActionListener(new EraserView.ActionListener() {
            private void setBarVisibility(int visibility) {
                // Visibility code 0 hides the seek bar panel and 1 shows it; other values change
                // nothing.
                if (visibility == 0) {
                    seekbarLayout.setVisibility(View.GONE);
                }
                if (visibility == 1) {
                    seekbarLayout.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onAction(int visibility) {
                // Posted to the UI thread so EraserView can report actions from any thread.
                runOnUiThread(() -> setBarVisibility(visibility));
            }

            @Override
            public void onActionUpdate(int value) {
                runOnUiThread(() -> {
                });
            }
        });
    }

    /**
     * Sets the header, tool highlight and auto bar for the chosen tool. The preview tint shows
     * only in restore mode. For tools other than zoom, eraserView receives the scale that zooming
     * left on mainLayout.
     */
    public void applyMode(int id) {
        if (id == R.id.ll_auto) {
            // The bars hold the offset shifted by 100, so an offset of 0 puts the thumb at 100.
            // OffsetSeekListener reverses this.
            autoSeekBar.setProgress(eraserView.getOffset() + 100);
            autoSeekbarLayout.setVisibility(View.VISIBLE);
            headerText.setText(getResources().getString(R.string.auto));
            highlightAuto();
        }
        if (id == R.id.ll_restore) {
            offsetSeekBar.setProgress(eraserView.getOffset() + 100);
            autoSeekbarLayout.setVisibility(View.GONE);
            headerText.setText(getResources().getString(R.string.restore));
            highlightRestore();
        }
        if (id == R.id.ll_zoom) {
            autoSeekbarLayout.setVisibility(View.GONE);
            headerText.setText(getResources().getString(R.string.zoom));
            highlightZoom();
        }
        if (id == R.id.ll_restore) {
            previewImage.setVisibility(View.VISIBLE);
        } else {
            previewImage.setVisibility(View.GONE);
        }
        if (id != R.id.ll_zoom) {
            eraserView.updateScale(mainLayout.getScaleX());
        }
    }

    /**
     * Produces two results. tileShader gets a copy of the source resized to the work area. The
     * returned bitmap is the source with a green paint at alpha 80 of 255 over it. drawPaint fills
     * the whole canvas, so transparent regions are tinted as well.
     */
    public Bitmap createPreviewBitmap(Bitmap bitmap) {
        Bitmap bitmap1 = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());
        Canvas canvas = new Canvas(bitmap1);
        // Colour 0 clears the new bitmap to fully transparent before the source is copied in.
        canvas.drawColor(0);
        canvas.drawBitmap(bitmap, 0.0f, 0.0f, null);
        tileShader = new BitmapShader(BitmapHelper.resizeBitmap(bitmap1, viewWidth, viewHeight), Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        Bitmap createdBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());
        Canvas canvas1 = new Canvas(createdBitmap);
        Paint paint = new Paint();
        paint.setColor(Color.GREEN);
        paint.setAlpha(80);
        canvas1.drawBitmap(bitmap, 0.0f, 0.0f, null);
        canvas1.drawPaint(paint);
        return createdBitmap;
    }

    /**
     * A back press reports RESULT_CANCELED with isEraseApplied set to "no", unlike the save path,
     * which sends no extras.
     */
    @Override
    public void onBackPressed() {
        Intent output = new Intent();
        output.putExtra("isEraseApplied", "no");
        setResult(RESULT_CANCELED, output);
        super.onBackPressed();
        finish();
    }

    /**
     * Clicks are ignored while eraserView is null. Auto sets EraserView mode 2 and restore sets
     * mode 4, and both remove the zoom touch listener. Zoom sets mode 0, turns off eraser touch
     * and puts a ZoomTouchListener on mainLayout.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onClick(View view) {
        if (eraserView != null) {
            switch (view.getId()) {
                case R.id.iv_redo: {
                    // Undo and redo run on the UI thread behind a progress dialog, which a worker
                    // thread dismisses about 500 ms later.
                    helper.showProgress(getString(R.string.please_wait));
                    Thread th = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                runOnUiThread(new UiRunnable());
                                Thread.sleep(500);
                            } catch (Exception e) {
                            }
                            helper.dismissDialog();
                        }

                        class UiRunnable implements Runnable {
                            @Override
                            public void run() {
                                eraserView.redo();
                            }
                        }
                    });
                    th.start();
                    break;
                }
                case R.id.save_image_btn: {
                    // The final bitmap is taken on the main thread before the save starts, so the
                    // io thread writes this snapshot.
                    resultBitmap = eraserView.getFinalBitmap();
                    startSave();
                    break;
                }
                case R.id.iv_undo: {
                    helper.showProgress(getString(R.string.please_wait));
                    Thread th = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                runOnUiThread(new UiRunnable());
                                Thread.sleep(500);

                            } catch (Exception e) {
                            }
                            helper.dismissDialog();
                        }

                        class UiRunnable implements Runnable {
                            @Override
                            public void run() {
                                eraserView.undo();
                            }
                        }
                    });
                    th.start();
                    break;
                }
                case R.id.iv_bg: {
                    switchBackground();
                    break;
                }
                case R.id.ll_restore: {
                    applyMode(R.id.ll_restore);
                    eraserView.setTouchEnabled(true);
                    mainLayout.setOnTouchListener(null);
                    eraserView.setMODE(4);
                    eraserView.invalidate();
                    break;
                }
                case R.id.ll_zoom: {
                    eraserView.setTouchEnabled(false);
                    ZoomTouchListener zoomTouchListener = new ZoomTouchListener();
                    mainLayout.setOnTouchListener(zoomTouchListener);
                    applyMode(R.id.ll_zoom);
                    eraserView.setMODE(0);
                    eraserView.invalidate();
                    break;
                }
                case R.id.ll_auto: {
                    applyMode(R.id.ll_auto);
                    eraserView.setTouchEnabled(true);
                    mainLayout.setOnTouchListener(null);
                    eraserView.setMODE(2);
                    eraserView.invalidate();
                    break;
                }
            }
        }
    }

    /**
     * eraserView and previewImage are created before bindViews, so the listeners find them, and
     * before the work area size is computed.
     */
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // The no-title feature has to be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.altyactivity_eraser);
        AppUtils.logModuleOpened("Auto Erase Activity");
        helper = new AppUtils(this);
        eraserView = new EraserView(this);
        previewImage = new ImageView(this);

        bindViews();

        viewHeight = getResources().getDisplayMetrics().heightPixels;
        viewWidth = getResources().getDisplayMetrics().widthPixels;
        viewHeight = viewHeight - BitmapHelper.dpToPx(this, 150);
        mode = 1;
        // The 100 ms post runs InitRunnable on the main thread once layout has had a chance to
        // happen.
        mainLayout.postDelayed(new InitRunnable(), 100);
    }

    /**
     * Recycles the bitmaps this activity still holds, releases eraserView, disposes the pending
     * save, and closes any progress dialog.
     */
    @Override
    protected void onDestroy() {
        if (sourceBitmap != null) {
            sourceBitmap.recycle();
            sourceBitmap = null;
        }
        if (resultBitmap != null) {
            resultBitmap.recycle();
            resultBitmap = null;
        }

        if (eraserView != null) {
            eraserView.release();
        }

        disposables.dispose();
        helper.dismissDialog();
        super.onDestroy();
    }

    public void highlightAuto() {
        resetToolColors();
        autoIcon.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.textLightIndigo));
        autoLabel.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.textLightIndigo));
    }

    public void highlightRestore() {
        resetToolColors();
        restoreIcon.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.textLightIndigo));
        restoreLabel.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.textLightIndigo));
    }

    public void highlightZoom() {
        resetToolColors();
        zoomIcon.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.textLightIndigo));
        zoomLabel.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.textLightIndigo));
    }

    /**
     * Posts the change to the UI thread so the undo and redo callbacks can call it from any
     * thread.
     */
    public void updateCounter(TextView counter, int count, ImageView icon, int iconResource, boolean isEnabled) {
        runOnUiThread(() -> {
            icon.setBackgroundResource(iconResource);
            icon.setEnabled(isEnabled);
            counter.setText(String.valueOf(count));
        });
    }

    /**
     * Each highlight method calls this first, so only the chosen tool is tinted.
     */
    public void resetToolColors() {
        autoIcon.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.white));
        restoreIcon.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.white));
        zoomIcon.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.white));
        autoLabel.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
        restoreLabel.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
        zoomLabel.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
    }

    /**
     * Shows the first backdrop, tbg1, which matches mode 1, and then starts loading. A failure
     * here, including a missing extra, shows a toast and finishes.
     */
    class InitRunnable implements Runnable {
        @Override
        public void run() {
            try {
                tbgImage.setImageBitmap(BitmapHelper.getScaledResourceBitmap(EraserActivity.this, R.drawable.tbg1, viewWidth, viewHeight));
                backgroundBitmap = BitmapHelper.getResourceBitmap(EraserActivity.this,R.drawable.tbg1);
                loadSourceImage();
            } catch (Exception | OutOfMemoryError e) {
                helper.showToast(getString(R.string.something_went_wrong));
                finish();
            }
        }
    }

    /**
     * Maps progress to offset by subtracting 100, so a progress of 150 gives an offset of 50 and a
     * progress of 0 gives -100.
     */
    class OffsetSeekListener implements SeekBar.OnSeekBarChangeListener {

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (eraserView != null) {
                eraserView.setOffset(progress - 100);
                eraserView.invalidate();
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    }
}
