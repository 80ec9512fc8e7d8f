/*
 * Lets the user pick a focus shape, circular or square, and blurs the image around it. onCreate
 * decodes the file at Constants.editedImagePath into sourceBitmap, shows it as blurLayout's
 * background and posts setupViews. setupViews builds the MaskController, attaches touch handling
 * and runs the first blur. Each blur copies sourceBitmap and blurs it with RenderScript on an io
 * thread, then on the main thread hands the result to the MaskController in the current mode. Done
 * captures blurLayout, saves it and passes it to editorCallback. Back and close instead write
 * altyFinalActivity.tempBitmap to the same file and finish.
 */
package com.melsano.couple.photo.suit.editor.altyactivities;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.AdView;
import com.melsano.couple.photo.suit.editor.R;
import com.melsano.couple.photo.suit.editor.altyeditor.blur.MaskController;
import com.melsano.couple.photo.suit.editor.listener.BitmapListener;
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
import java.io.IOException;

public class altyBlurActivity extends AppCompatActivity implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {
    /**
     * Static and shared by all instances. Only the save observer reads it, and a null callback
     * just drops the result before the screen finishes.
     */
    public static BitmapListener editorCallback;
    RelativeLayout blurLayout;
    View contentView;
    ImageView circularButton;
    ImageView closeButton;
    ImageView doneButton;
    ImageView squareButton;
    TextView circularLabel;
    TextView squareLabel;
    AppCompatSeekBar blurSeekBar;
    AppUtils helper;
    private AdView adView;
    private Bitmap sourceBitmap;
    /**
     * Matches the seek bar's starting progress of 30. blurBitmap clamps anything above 25, so 30
     * already blurs at the maximum radius.
     */
    private int blurRadius = 30;
    private MaskController blurEditor;

    /**
     * The three mode flags choose the MaskController mode once a blur finishes, checked in this
     * order: modeOff gives 0, modeCircular 2, modeSquare 1. Each shape click sets one flag true
     * and the other two false.
     */
    private boolean modeOff;

    private boolean modeCircular = true;

    private boolean modeSquare;

    /**
     * Set by any seek bar move and passed to setImages with every later blur result.
     */
    private boolean radiusChanged;

    /**
     * One set for each kind of background work. onDestroy disposes all three, so no result is
     * delivered to a destroyed activity.
     */
    private CompositeDisposable saveSubscriptions = new CompositeDisposable();

    private CompositeDisposable exitSubscriptions = new CompositeDisposable();

    private CompositeDisposable blurSubscriptions = new CompositeDisposable();

    public void setEditorCallback(BitmapListener callback) {
        editorCallback = callback;
    }

    /**
     * Shows the progress dialog that the save observer closes on either outcome.
     */
    private void saveBlurredBitmap(Bitmap bitmap) {
        this.helper.showProgress(getString(R.string.please_wait));
        DisposableObserver<Bitmap> observer = createSaveObserver();
        createSaveObservable(bitmap).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(observer);
        this.saveSubscriptions.add(observer);
    }

    /**
     * Runs computeBlurBitmaps off the main thread. The observer then closes the dialog and binds
     * the result.
     */
    private void applyBlur() {
        this.helper.showProgress(getString(R.string.please_wait));
        DisposableObserver<Bitmap[]> observer = createBlurObserver();
        createBlurObservable().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(observer);
        this.blurSubscriptions.add(observer);
    }

    /**
     * Blurs a copy, with the radius clamped before use: 0 becomes 0.1, 12 stays 12 and 40 becomes
     * 25. The RenderScript context is destroyed before returning, and the result is a new bitmap
     * the same size as the input.
     */
    @TargetApi(17)
    private Bitmap blurBitmap(Bitmap input, float blurRadius) {
        // ScriptIntrinsicBlur only accepts radii in (0, 25]
        float radius = blurRadius > 0.0f ? blurRadius <= 25.0f ? blurRadius : 25.0f : 0.1f;
        Bitmap outputBitmap = Bitmap.createBitmap(input.getWidth(), input.getHeight(), Bitmap.Config.ARGB_8888);
        RenderScript renderScript = RenderScript.create(this);
        Allocation tmpIn = Allocation.createFromBitmap(renderScript, input);
        Allocation tmpOut = Allocation.createFromBitmap(renderScript, outputBitmap);
        // U8_4 is four 8-bit channels, which matches the ARGB_8888 input copy and output bitmap.
        ScriptIntrinsicBlur theIntrinsic = ScriptIntrinsicBlur.create(renderScript, Element.U8_4(renderScript));
        theIntrinsic.setInput(tmpIn);
        theIntrinsic.setRadius(radius);
        theIntrinsic.forEach(tmpOut);
        tmpOut.copyTo(outputBitmap);
        renderScript.destroy();
        return outputBitmap;
    }

    private DisposableObserver<Bitmap[]> createBlurObserver() {
        return new DisposableObserver<Bitmap[]>() {
            public void onComplete() {
            }

            public void onError(Throwable th) {
                altyBlurActivity.this.helper.dismissDialog();
                altyBlurActivity.this.helper.showToast(altyBlurActivity.this.getString(R.string.something_went_wrong));
            }

            // Both array slots hold the same blurred bitmap. Under RxJava 3, a null array from
            // computeBlurBitmaps goes to onError, which shows the error message.
            public void onNext(Bitmap[] bitmaps) {
                altyBlurActivity.this.helper.dismissDialog();
                if (bitmaps != null) {
                    // setImages runs before bindViews, and the mode is applied last. It comes from
                    // whichever flag the user set while the blur was running.
                    altyBlurActivity.this.blurEditor.setImages(altyBlurActivity.this.radiusChanged, bitmaps[0], bitmaps[1]);
                    altyBlurActivity.this.blurEditor.bindViews();
                    if (altyBlurActivity.this.modeOff) {
                        altyBlurActivity.this.blurEditor.setMode(0);
                    } else if (altyBlurActivity.this.modeCircular) {
                        altyBlurActivity.this.blurEditor.setMode(2);
                    } else if (altyBlurActivity.this.modeSquare) {
                        altyBlurActivity.this.blurEditor.setMode(1);
                    }
                }
            }
        };
    }

    private DisposableObserver<Boolean> createExitObserver() {
        return new DisposableObserver<Boolean>() {
            public void onComplete() {
            }

            public void onError(Throwable th) {
                altyBlurActivity.this.helper.dismissDialog();
                altyBlurActivity.this.helper.showToast(altyBlurActivity.this.getString(R.string.something_went_wrong));
            }

            // saveFinalImage always returns true, so the screen closes even when the write failed.
            public void onNext(Boolean aBoolean) {
                altyBlurActivity.this.helper.dismissDialog();
                altyBlurActivity.this.finish();
            }
        };
    }

    private DisposableObserver<Bitmap> createSaveObserver() {
        return new DisposableObserver<Bitmap>() {
            public void onComplete() {
            }

            public void onError(Throwable th) {
                altyBlurActivity.this.helper.dismissDialog();
                altyBlurActivity.this.helper.showToast(altyBlurActivity.this.getString(R.string.something_went_wrong));
            }

            public void onNext(Bitmap bitmap) {
                altyBlurActivity.this.helper.dismissDialog();
                // saveBitmap returns null on any failure. RxJava 3 passes a null from map to
                // onError, so the screen then stays open with the dialog dismissed and a message.
                if (bitmap != null && !bitmap.isRecycled()) {
                    if (editorCallback != null) {
                        editorCallback.onBitmapReady(bitmap);
                    }
                    altyBlurActivity.this.finish();
                }
            }
        };
    }

    private Observable<Bitmap[]> createBlurObservable() {
        // Starts from a dummy true so the blur runs inside map, on the scheduler applyBlur
        // subscribes on.
        return Observable.just(Boolean.valueOf(true)).map(aBoolean -> altyBlurActivity.this.computeBlurBitmaps(aBoolean));
    }

    private Observable<Boolean> createExitObservable() {
        return Observable.just(Boolean.valueOf(true)).map(aBoolean -> altyBlurActivity.this.saveFinalImage(aBoolean));
    }

    private Observable<Bitmap> createSaveObservable(final Bitmap bitmap) {
        return Observable.just(Boolean.valueOf(true)).map(aBoolean -> altyBlurActivity.this.saveBitmap(bitmap, aBoolean));
    }

    /**
     * Works on a mutable ARGB_8888 copy, so sourceBitmap, still the layout background, is left as
     * it is. Any Throwable, including OutOfMemoryError or a null sourceBitmap, yields null.
     */
    private Bitmap[] computeBlurBitmaps(Boolean aBoolean) {
        try {
            Bitmap blurred = blurBitmap(this.sourceBitmap.copy(Bitmap.Config.ARGB_8888, true), this.blurRadius);
            return new Bitmap[]{blurred, blurred};
        } catch (Throwable th) {
            return null;
        }
    }

    /**
     * Writes altyFinalActivity.tempBitmap, a static held by another screen, as editedName.png, and
     * does nothing when it is null. An IOException is swallowed, and the result is true in every
     * case.
     */
    private Boolean saveFinalImage(Boolean aBoolean) {
        if (altyFinalActivity.tempBitmap != null) {
            try {
                File fileWithinMyDir = new File(this.helper.getImageDirectory(), Constants.editedName + ".png");
                fileWithinMyDir.createNewFile();
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                altyFinalActivity.tempBitmap.compress(Bitmap.CompressFormat.PNG, 0, buffer);
                byte[] photoByte = buffer.toByteArray();
                try (FileOutputStream fileWriter = new FileOutputStream(fileWithinMyDir)) {
                    fileWriter.write(photoByte);
                    fileWriter.flush();
                }
            } catch (IOException e) {
            }
        }
        return Boolean.valueOf(true);
    }

    /**
     * Returns the same bitmap only when the PNG was fully written. A null input or any Exception
     * or OutOfMemoryError gives null, which RxJava routes to onError. PNG ignores the quality
     * value of 100.
     */
    private Bitmap saveBitmap(Bitmap bitmap, Boolean aBoolean) {
        if (bitmap != null) {
            try {
                File fileWithinMyDir = new File(this.helper.getImageDirectory(), Constants.editedName + ".png");
                fileWithinMyDir.createNewFile();
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, buffer);
                byte[] photoByte = buffer.toByteArray();
                try (FileOutputStream fileWriter = new FileOutputStream(fileWithinMyDir)) {
                    fileWriter.write(photoByte);
                    fileWriter.flush();
                }
                return bitmap;
            } catch (Exception | OutOfMemoryError e) {
                return null;
            }
        }
        return null;
    }

    private void setupViews() {
        // Runs after layout, so the MaskController sees blurLayout's measured size. The touch
        // listener is set right after it, so handleTouch never runs before blurEditor exists.
        this.blurEditor = new MaskController(this, this.blurLayout);
        this.blurLayout.setOnTouchListener(new BlurTouchListener(this));
        applyBlur();
        this.closeButton.setOnClickListener(this);
        this.doneButton.setOnClickListener(this);
        this.circularButton.setOnClickListener(this);
        this.squareButton.setOnClickListener(this);
        // setProgress is called before the listener is attached, so this starting value does not
        // set radiusChanged. The default maximum is 100, so 30 fits before setMax(70).
        this.blurSeekBar.setProgress(30);
        this.blurSeekBar.setMax(70);
        this.blurSeekBar.setOnSeekBarChangeListener(this);
        ImageView imageView = this.circularButton;
        // Circular is highlighted to match modeCircular's starting value of true.
        imageView.setColorFilter(ContextCompat.getColor(this, R.color.textLightIndigo));
        this.circularLabel.setTextColor(ContextCompat.getColor(this, R.color.textLightIndigo));
    }

    private void loadAd() {
        try {
            this.adView.setAdSize(AppUtils.getAdSize(this));
            this.adView.loadAd(AppUtils.buildAdRequest());
            // 0 is View.VISIBLE. This line runs only if sizing and loading did not throw a
            // NullPointerException.
            this.adView.setVisibility(0);
        } catch (NullPointerException e) {
        }
    }

    /**
     * Used by back. The write runs on an io thread, then the exit observer closes the dialog and
     * the screen.
     */
    private void exitWithSave() {
        this.helper.showProgress(getString(R.string.please_wait));
        DisposableObserver<Boolean> observer = createExitObserver();
        createExitObservable().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(observer);
        this.exitSubscriptions.add(observer);
    }

    /**
     * Turns both shape buttons and labels white. The click handlers call it first and then color
     * the chosen shape.
     */
    public void resetColorFilters() {
        ImageView imageView = this.circularButton;
        imageView.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.white));
        imageView = this.squareButton;
        imageView.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.white));
        this.circularLabel.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
        this.squareLabel.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
    }

    /**
     * Back does not call super. exitWithSave finishes the screen once its write completes.
     */
    public void onBackPressed() {
        exitWithSave();
    }

    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_circular:
                resetColorFilters();
                ImageView imageView = this.circularButton;
                imageView.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.textLightIndigo));
                this.circularLabel.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.textLightIndigo));
                this.modeOff = false;
                this.modeCircular = true;
                this.modeSquare = false;
                // Child views in blurLayout are taken to mean the blur is already bound, so only
                // the mode changes. Otherwise a new blur runs, and its observer applies the mode
                // just set above.
                if (this.blurLayout.getChildCount() > 0) {
                    this.blurEditor.setMode(2);
                    return;
                } else {
                    applyBlur();
                    return;
                }
            case R.id.iv_close:
                // Unlike back, close writes tempBitmap on the main thread before finishing. The
                // dialog is dismissed on both paths; an IOException only adds an earlier dismiss.
                this.helper.showProgress(getString(R.string.please_wait));
                if (altyFinalActivity.tempBitmap != null) {
                    try {
                        File fileWithinMyDir = new File(this.helper.getImageDirectory(), Constants.editedName + ".png");
                        fileWithinMyDir.createNewFile();
                        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                        altyFinalActivity.tempBitmap.compress(Bitmap.CompressFormat.PNG, 0, buffer);
                        byte[] photoByte = buffer.toByteArray();
                        try (FileOutputStream fileWriter = new FileOutputStream(fileWithinMyDir)) {
                            fileWriter.write(photoByte);
                            fileWriter.flush();
                        }
                    } catch (IOException e) {
                        this.helper.dismissDialog();
                    }
                }
                this.helper.dismissDialog();
                finish();
                return;
            case R.id.iv_done:
                // 8 is View.GONE. The seek bar is hidden before blurLayout is drawn into a bitmap.
                this.blurSeekBar.setVisibility(8);
                Bitmap thebit = this.helper.viewToBitmap(this.blurLayout, 0, 0);
                // The capture has blurLayout's on-screen size. Scaling it to sourceBitmap's size
                // keeps the output at the image's pixel size: a 1080x1440 capture of a 3000x4000
                // source becomes 3000x4000.
                saveBlurredBitmap(Bitmap.createScaledBitmap(thebit, this.sourceBitmap.getWidth(), this.sourceBitmap.getHeight(), true));
                return;
            default:
                // Square is matched in a nested switch and takes the same steps as circular, with
                // mode 1.
                switch (view.getId()) {
                    case R.id.iv_square:
                        resetColorFilters();
                        ImageView imageView2 = this.squareButton;
                        imageView2.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.textLightIndigo));
                        this.squareLabel.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.textLightIndigo));
                        this.modeOff = false;
                        this.modeCircular = false;
                        this.modeSquare = true;
                        if (this.blurLayout.getChildCount() > 0) {
                            this.blurEditor.setMode(1);
                            return;
                        } else {
                            applyBlur();
                            return;
                        }
                    default:
                        return;
                }
        }
    }

    @SuppressLint({"ClickableViewAccessibility"})
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.altyactivity_blur);
        this.helper = new AppUtils(this);
        AppUtils.logModuleOpened("Focus Activity");
        this.contentView = findViewById(android.R.id.content);
        this.blurLayout = (RelativeLayout) findViewById(R.id.layout_blur);
        this.closeButton = (ImageView) findViewById(R.id.iv_close);
        this.doneButton = (ImageView) findViewById(R.id.iv_done);
        this.squareButton = (ImageView) findViewById(R.id.iv_square);
        this.circularButton = (ImageView) findViewById(R.id.iv_circular);
        this.circularLabel = (TextView) findViewById(R.id.tv_circular);
        this.squareLabel = (TextView) findViewById(R.id.tv_square);
        this.blurSeekBar = (AppCompatSeekBar) findViewById(R.id.sb_blur);
        File imgFile;
        try {
            // new File(null) throws NullPointerException. That and any other failure leave
            // sourceBitmap null and close the screen, though the posted setup still runs.
            imgFile = new File(Constants.editedImagePath);
            String imagePath = imgFile.getPath();
            // An empty path shows a snackbar on the content view when that view was found,
            // otherwise a toast, and then finishes.
            if (imagePath.isEmpty()) {
                View view = this.contentView;
                if (view == null) {
                    this.helper.showToast(getString(R.string.image_invalid));
                } else {
                    this.helper.showSnackbar(view, getString(R.string.image_invalid));
                }
                finish();
            } else {
                Bitmap backgroundBitmap = BitmapFactory.decodeFile(imagePath);
                if (backgroundBitmap != null) {
                    this.sourceBitmap = Bitmap.createScaledBitmap(backgroundBitmap, backgroundBitmap.getWidth(), backgroundBitmap.getHeight(), true);
                } else {
                    View view2 = this.contentView;
                    if (view2 == null) {
                        this.helper.showToast(getString(R.string.image_invalid));
                    } else {
                        this.helper.showSnackbar(view2, getString(R.string.image_invalid));
                    }
                    finish();
                }
            }
        } catch (Throwable th) {
            this.sourceBitmap = null;
            this.helper.showToast(getString(R.string.image_invalid));
            finish();
        }
        // Only a decoded image becomes the background. After a failure the layout stays plain
        // while finish is pending.
        if (this.sourceBitmap != null) {
            BitmapDrawable drawable = new BitmapDrawable(getResources(), this.sourceBitmap);
            this.blurLayout.setBackground(drawable);
        }
        // the blur editor needs the laid-out size of the blur layout
        this.blurLayout.post(new Runnable() {
            public void run() {
                altyBlurActivity.this.setupViews();
            }
        });
        // The banner is added after setup is posted, so it loads while the blur waits for layout.
        LinearLayout container = (LinearLayout) findViewById(R.id.banner_container);
        this.adView = new AdView(this);
        this.adView.setAdUnitId(getString(R.string.banner));
        container.addView(this.adView);
        loadAd();
    }

    /**
     * super.onDestroy runs first, and any exception in the cleanup is swallowed. The source bitmap
     * is recycled only if isBitmapValid accepts it.
     */
    protected void onDestroy() {
        try {
            super.onDestroy();
            if (AppUtils.isBitmapValid(this.sourceBitmap)) {
                this.sourceBitmap.recycle();
                this.sourceBitmap = null;
            }
            this.blurSubscriptions.dispose();
            this.exitSubscriptions.dispose();
            this.saveSubscriptions.dispose();
        } catch (Exception th) {
        }
    }

    /**
     * Only records the value. The blur runs on release, in onStopTrackingTouch, so dragging does
     * not start a blur at every step.
     */
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        this.blurRadius = progress;
        this.radiusChanged = true;
    }

    protected void onResume() {
        super.onResume();
    }

    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    public void onStopTrackingTouch(SeekBar seekBar) {
        applyBlur();
    }

    /**
     * Every touch on blurLayout goes to the MaskController, and its return value decides whether
     * the touch is consumed.
     */
    final boolean handleTouch(MotionEvent motionEvent) {
        return this.blurEditor.onTouch(motionEvent);
    }

    /**
     * Adapts View.OnTouchListener to handleTouch. The activity passed to the constructor is not
     * stored, and calls go to the enclosing instance.
     */
    final class BlurTouchListener implements View.OnTouchListener {
        BlurTouchListener(Activity theActivity) {
        }

        public boolean onTouch(View v, MotionEvent motionEvent) {
            return altyBlurActivity.this.handleTouch(motionEvent);
        }
    }
}
