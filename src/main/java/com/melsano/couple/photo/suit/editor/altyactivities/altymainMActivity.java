/*
 * Runs the app's start screen, which loads ads, keeps the downloadable background, emoji, suit and
 * font packs current, and starts photo editing. When online, onCreate asks the server for the
 * current pack versions. compareRecords and verifyPackFiles then set the four need flags from
 * stored versions and files on disk, and every permission path that succeeds reads those flags to
 * start downloads. Each downloaded archive is written and unpacked on an IO thread, and the result
 * is reported on the main thread. Picking or taking a photo leads through the crop screen to a
 * Glide-decoded bitmap, which is placed in SharedBitmap before the eraser screen opens.
 */
package com.melsano.couple.photo.suit.editor.altyactivities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.melsano.couple.photo.suit.editor.R;
import com.melsano.couple.photo.suit.editor.altyeditor.ZipExtractor;
import com.melsano.couple.photo.suit.editor.altymodels.CheckUpdatedRecords;
import com.melsano.couple.photo.suit.editor.altymodels.CheckUpdatedRecordsData;
import com.melsano.couple.photo.suit.editor.altymodels.Download;
import com.melsano.couple.photo.suit.editor.helper.AppUtils;
import com.melsano.couple.photo.suit.editor.helper.Constants;
import com.melsano.couple.photo.suit.editor.helper.SharedBitmap;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.observers.DisposableObserver;
import io.reactivex.rxjava3.schedulers.Schedulers;
import okhttp3.ResponseBody;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import static com.melsano.couple.photo.suit.editor.helper.Constants.backgroundType;
import static com.melsano.couple.photo.suit.editor.helper.Constants.backgroundUpdate;
import static com.melsano.couple.photo.suit.editor.helper.Constants.emojiType;
import static com.melsano.couple.photo.suit.editor.helper.Constants.emojiUpdate;
import static com.melsano.couple.photo.suit.editor.helper.Constants.fontType;
import static com.melsano.couple.photo.suit.editor.helper.Constants.fontUpdate;
import static com.melsano.couple.photo.suit.editor.helper.Constants.sizeLarge;
import static com.melsano.couple.photo.suit.editor.helper.Constants.sizeSmall;
import static com.melsano.couple.photo.suit.editor.helper.Constants.storagePermissions;
import static com.melsano.couple.photo.suit.editor.helper.Constants.storageRequestCode;
import static com.melsano.couple.photo.suit.editor.helper.Constants.suitType;
import static com.melsano.couple.photo.suit.editor.helper.Constants.suitUpdate;

public class altymainMActivity extends AppCompatActivity {
    private InterstitialAd interstitialAd;
    private View rootView;
    private AppUtils helper;
    private SharedPreferences backgroundPreferences;
    private SharedPreferences emojiPreferences;
    private SharedPreferences suitPreferences;
    private SharedPreferences fontPreferences;
    /**
     * Set by compareRecords when a stored version differs from the server's, and forced to true by
     * verifyPackFiles when unpacked files are missing. They are read by all three places that
     * resume downloads after a grant. The download and save methods here do not clear them.
     */
    public boolean needBackground = false;
    public boolean needEmoji = false;
    public boolean needSuit = false;
    public boolean needFont = false;
    /**
     * True only between onStart and onStop. showPermissionRationale checks it so that a permission
     * callback arriving while the screen is hidden builds no dialog.
     */
    private boolean isStarted = false;
    /**
     * Assigned from the server response just before compareRecords runs, and compareRecords is
     * what sets the flags that trigger downloads. On that path it is already set when extractPack
     * passes it to ZipExtractor.
     */
    private CheckUpdatedRecords updatedRecords;

    /**
     * There is one container per pack type. Each save call adds its observer to the matching
     * container, and onDestroy calls dispose() on all four.
     */
    private final CompositeDisposable fontDisposables = new CompositeDisposable();
    private final CompositeDisposable emojiDisposables = new CompositeDisposable();
    private final CompositeDisposable suitDisposables = new CompositeDisposable();
    private final CompositeDisposable backgroundDisposables = new CompositeDisposable();

    /**
     * The TakePicture result carries only a Boolean, so the target URI is kept here from launch
     * until onCameraResult.
     */
    private Uri pendingPhotoUri = null;

    /**
     * GetContent delivers null when the user backs out of the picker, and onImagePicked ignores
     * that case.
     */
    ActivityResultLauncher<String> galleryLauncher = registerForActivityResult(new ActivityResultContracts.GetContent(), uri -> onImagePicked(uri));

    /**
     * TakePicture writes the photo into the URI given to launch and reports only whether it
     * succeeded.
     */
    ActivityResultLauncher<Uri> cameraLauncher = registerForActivityResult(new ActivityResultContracts.TakePicture(), success -> onCameraResult(success));

    // Registered up front: launchers cannot be registered once the activity is started
    ActivityResultLauncher<Intent> settingActivityLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            result -> {
                // Back from the app's settings page. Only the first storage permission is checked
                // before the flagged downloads resume.
                if (ContextCompat.checkSelfPermission(this, storagePermissions[0]) == PackageManager.PERMISSION_GRANTED) {
                    if (needBackground) {
                        downloadBackground();
                    }
                    if (needEmoji) {
                        downloadEmoji();
                    }
                    if (needSuit) {
                        downloadSuits();
                    }
                    if (needFont) {
                        downloadFonts();
                    }
                }
            });

    /**
     * Only crop results are handled here; they come from both the crop library's own picker and
     * the launcher paths. The URI is first resolved to a file path only to check that it is
     * usable. The bitmap itself is then decoded by Glide from the URI.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            CropImageView.CropResult result = CropImage.getActivityResult(data);
            String picturePath = null;
            try {
                // If resolving the path throws, picturePath stays null and the invalid-image
                // message is shown instead of opening the eraser.
                picturePath = AppUtils.getPathFromUri(altymainMActivity.this, result.getUri());
            } catch (Exception ignored) {
            }
            if (picturePath != null) {
                try {
                    // Glide decodes off the main thread and calls onResourceReady on the main
                    // thread, so starting the activity from there is allowed.
                    com.bumptech.glide.Glide.with(altymainMActivity.this)
                            .asBitmap()
                            .load(result.getUri())
                            .into(new CustomTarget<Bitmap>() {
                                @Override
                                public void onLoadCleared(Drawable placeholder) {
                                }

                                @Override
                                public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                                    // The bitmap goes through the static SharedBitmap field rather
                                    // than the Intent, so it must be set before startActivity for
                                    // the eraser screen to read it.
                                    SharedBitmap.sharedBitmap = resource;
                                    Constants.selectedPerson = "";
                                    startActivity(new Intent(altymainMActivity.this, altyEraserActivity.class));
                                }
                            });

                } catch (Exception ignored) {
                }
            } else {
                if (rootView != null) {
                    helper.showSnackbar(rootView, getString(R.string.image_invalid));
                } else {
                    helper.showToast(getString(R.string.image_invalid));
                }
            }
        }
        // Every result reaches super, crop results included, so any other result handlers still
        // receive theirs.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // Back opens the exit dialog rather than finishing. If building the dialog throws, the
        // exception is dropped and back does nothing.
        try {
            showExitDialog();
        } catch (Exception ignored) {
        }
    }

    /**
     * rootView and helper are set first because the network check below already uses them for
     * messages. The preferences are read further down, yet compareRecords still sees them set. The
     * request is only enqueued here, and Retrofit on Android delivers its callback on the main
     * thread after onCreate has returned.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.altyctivity_choosemain);

        AppUtils.logModuleOpened("MA Activity");

        rootView = findViewById(android.R.id.content);
        helper = new AppUtils(this);

        RelativeLayout relativeMain = (RelativeLayout) findViewById(R.id.relativeMain);
        helper.loadNativeAd(this, relativeMain, "start");
        // The interstitial starts loading at once so that it may be ready by the time the folder
        // button is tapped.
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getString(R.string.interstital_id));

        loadInterstitialAd();

        ImageView banner = findViewById(R.id.iv_banner);
        banner.setOnClickListener(view -> showMoreAppsDialog(view));

        // Offline, no version check runs, so this session starts no pack downloads along this
        // path.
        if (helper.isNetworkAvailable()) {
            fetchUpdatedRecords();
        } else {
            if (rootView != null) {
                helper.showSnackbar(rootView, getString(R.string.no_internet));
            } else {
                helper.showToast(getString(R.string.no_internet));
            }
        }

        backgroundPreferences = getSharedPreferences(backgroundUpdate, MODE_PRIVATE);
        suitPreferences = getSharedPreferences(suitUpdate, MODE_PRIVATE);
        emojiPreferences = getSharedPreferences(emojiUpdate, MODE_PRIVATE);
        fontPreferences = getSharedPreferences(fontUpdate, MODE_PRIVATE);

        findViewById(R.id.gallery_icon).setOnClickListener(view -> onGalleryClick(view));
        findViewById(R.id.folder_icon).setOnClickListener(view -> onFolderClick(view));

    }

    /**
     * Disposing stops results from reaching the observers, so no toast fires after destruction. A
     * disposed CompositeDisposable also disposes any observer added to it later.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        fontDisposables.dispose();
        emojiDisposables.dispose();
        suitDisposables.dispose();
        backgroundDisposables.dispose();
    }

    /**
     * Only storageRequestCode is handled, and that code is sent only by grantStoragePermission.
     * Unlike the Dexter path, this one covers the storage permissions alone.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == storageRequestCode) {
            // Starting from length > 0 makes an empty result, as from a cancelled request, count
            // as a denial. Example: {GRANTED, DENIED} sets false at the second entry and stops.
            boolean allGranted = grantResults.length > 0;
            for (int grantResult : grantResults) {
                if (grantResult != PackageManager.PERMISSION_GRANTED) {
                    allGranted = false;
                    break;
                }
            }

            if (allGranted) {
                if (needBackground) {
                    downloadBackground();
                }
                if (needEmoji) {
                    downloadEmoji();
                }
                if (needSuit) {
                    downloadSuits();
                }
                if (needFont) {
                    downloadFonts();
                }
            } else {
                // After a denial, both rationale checks returning false is the state reached when
                // the user chose not to be asked again, so only a message is shown. Otherwise a
                // dialog offers to request the permissions again.
                if (!ActivityCompat.shouldShowRequestPermissionRationale
                        (this, storagePermissions[0]) && !ActivityCompat.shouldShowRequestPermissionRationale(this, storagePermissions[1])) {
                    if (rootView != null) {
                        helper.showSnackbar(rootView, getString(R.string.unable_to_get_permission));
                    } else {
                        helper.showToast(getString(R.string.unable_to_get_permission));
                    }
                } else {
                    androidx.appcompat.app.AlertDialog.Builder alertDialogBuilder = new androidx.appcompat.app.AlertDialog.Builder(this);
                    alertDialogBuilder.setTitle(getString(R.string.need_storage_permission));
                    alertDialogBuilder.setMessage(getString(R.string.app_need_storage_permission))
                            .setPositiveButton(getString(R.string.grant), (di, i) -> grantStoragePermission(di, i))
                            .setNegativeButton(getString(R.string.cancel), (di, i) -> di.cancel());

                    alertDialogBuilder.show();
                }
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        isStarted = true;
    }

    @Override
    public void onStop() {
        super.onStop();
        isStarted = false;
    }

    /**
     * A custom dialog carrying a banner ad; its yes button finishes the activity and its no button
     * only closes the dialog.
     */
    private void showExitDialog() {
        Dialog dialog = new Dialog(altymainMActivity.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        dialog.setContentView(R.layout.layout_exit);

        // adView
        AdView mAdView = dialog.findViewById(R.id.adViewExit);
        mAdView.loadAd(AppUtils.buildAdRequest());
        mAdView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
            }
        });

        dialog.findViewById(R.id.btn_yes).setOnClickListener(view -> dismissAndExit(dialog, view));
        dialog.findViewById(R.id.btn_no).setOnClickListener(view -> dialog.dismiss());
        dialog.show();
    }

    private void dismissAndExit(Dialog dialog, View view) {
        dialog.dismiss();
        finish();
    }

    /**
     * The purpose codes mean 0 = resume flagged pack downloads, 1 = pick a photo, and 2 = open the
     * share screen. Write storage, read storage and camera are requested together, and all three
     * must be granted. Example: storage granted but camera denied means that even purpose 0 starts
     * no download and a rationale is shown instead.
     */
    private void requestPermissions(int purpose) {
        Dexter.withContext(altymainMActivity.this)
                .withPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA).withListener(new MultiplePermissionsListener() {

            @Override
            public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                // Continues straight to the system prompt without first showing the app's own
                // explanation.
                token.continuePermissionRequest();
            }

            @Override
            public void onPermissionsChecked(MultiplePermissionsReport multiplePermissionsReport) {
                if (multiplePermissionsReport.areAllPermissionsGranted()) {
                    if (purpose == 1) {
                        // Below Android 11 the crop library's built-in source picker is used. From
                        // Android 11 on, the app's own dialog uses the GetContent and TakePicture
                        // launchers instead.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                            CropImage.activity().start(altymainMActivity.this);
                        } else {
                            showPictureSourceDialog();
                        }
                    } else if (purpose == 2) {
                        // The listener is attached after show() and handles the close. It reloads
                        // an ad for next time and then opens the share screen. Without a loaded ad
                        // the share screen opens at once.
                        if (interstitialAd.isLoaded()) {
                            interstitialAd.show();
                            interstitialAd.setAdListener(new AdListener() {
                                @Override
                                public void onAdClosed() {
                                    loadInterstitialAd();
                                    Intent intent = new Intent(altymainMActivity.this, altyShareActivity.class);
                                    startActivity(intent);
                                }
                            });
                        } else {
                            Intent intent = new Intent(altymainMActivity.this, altyShareActivity.class);
                            startActivity(intent);
                        }
                    } else if (purpose == 0) {
                        if (needBackground) {
                            downloadBackground();
                        }
                        if (needEmoji) {
                            downloadEmoji();
                        }
                        if (needSuit) {
                            downloadSuits();
                        }
                        if (needFont) {
                            downloadFonts();
                        }
                    }

                } else {
                    showPermissionRationale(false, purpose);
                }
                // This check is separate from the branch above, so after a permanent denial both
                // dialogs are built. The second one leads to the app's settings page.
                if (multiplePermissionsReport.isAnyPermissionPermanentlyDenied()) {
                    showPermissionRationale(true, purpose);
                }
            }

        })

                .check();
    }


    /**
     * Each save call needs a fresh observer because a DisposableObserver can be subscribed only
     * once. Failures produce one generic toast whether they come through onNext(false) or onError,
     * and success shows nothing.
     */
    private DisposableObserver<Boolean> createFontObserver() {
        return new DisposableObserver<Boolean>() {

            @Override
            public void onComplete() {
            }

            @Override
            public void onNext(Boolean success) {
                if (!success) helper.showToast(getString(R.string.something_went_wrong));
            }

            // onNext gets false when writing or extracting the pack failed, and then shows the
            // same message as onError.
            @Override
            public void onError(Throwable e) {
                helper.showToast(getString(R.string.something_went_wrong));
            }
        };
    }

    /**
     * Same contract as createFontObserver, used for the emoji pack.
     */
    private DisposableObserver<Boolean> createEmojiObserver() {
        return new DisposableObserver<Boolean>() {

            @Override
            public void onComplete() {
            }

            @Override
            public void onNext(Boolean success) {
                if (!success) helper.showToast(getString(R.string.something_went_wrong));
            }

            @Override
            public void onError(Throwable e) {
                helper.showToast(getString(R.string.something_went_wrong));
            }
        };
    }

    /**
     * Same contract as createFontObserver, used for the suit pack.
     */
    private DisposableObserver<Boolean> createSuitObserver() {
        return new DisposableObserver<Boolean>() {

            @Override
            public void onComplete() {
            }

            @Override
            public void onNext(Boolean success) {
                if (!success) helper.showToast(getString(R.string.something_went_wrong));
            }

            @Override
            public void onError(Throwable e) {
                helper.showToast(getString(R.string.something_went_wrong));
            }
        };
    }

    /**
     * Same contract as createFontObserver, used for the background pack.
     */
    private DisposableObserver<Boolean> createBackgroundObserver() {
        return new DisposableObserver<Boolean>() {

            @Override
            public void onComplete() {
            }

            @Override
            public void onNext(Boolean success) {
                if (!success) helper.showToast(getString(R.string.something_went_wrong));
            }

            @Override
            public void onError(Throwable e) {
                helper.showToast(getString(R.string.something_went_wrong));
            }
        };
    }

    /**
     * The single seeded item makes map run writeFont exactly once, on whatever thread subscribeOn
     * chose. The seeded true arrives as writeFont's isExist argument. Any runtime exception thrown
     * inside map reaches the observer's onError rather than onNext.
     */
    private Observable<Boolean> createFontObservable(ResponseBody responseBody) {
        return Observable.just(true).map(success -> writeFont(responseBody, success));
    }

    private Observable<Boolean> createEmojiObservable(ResponseBody responseBody) {
        return Observable.just(true).map(success -> writeEmoji(responseBody, success));
    }

    private Observable<Boolean> createSuitObservable(ResponseBody responseBody) {
        return Observable.just(true).map(success -> writeSuit(responseBody, success));
    }

    private Observable<Boolean> createBackgroundObservable(ResponseBody responseBody) {
        return Observable.just(true).map(success -> writeBackground(responseBody, success));
    }

    /**
     * An IOException becomes false so that onNext shows the error. Any other exception passes
     * through to the stream's onError.
     */
    private Boolean writeBackground(ResponseBody responseBody, Boolean isExist) {
        try {
            extractPack(responseBody, backgroundType);
            return true;
        } catch (IOException e) {
            return false;
        }
    }


    /**
     * Same conversion as writeBackground, for the emoji archive.
     */
    private Boolean writeEmoji(ResponseBody responseBody, Boolean isExist) {
        try {
            extractPack(responseBody, emojiType);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Same conversion as writeBackground, for the font archive.
     */
    private Boolean writeFont(ResponseBody responseBody, Boolean isExist) {
        try {
            extractPack(responseBody, fontType);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Same conversion as writeBackground, for the suit archive.
     */
    private Boolean writeSuit(ResponseBody responseBody, Boolean isExist) {
        try {
            extractPack(responseBody, suitType);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Sends a picked image straight to the crop screen, whose result returns through
     * onActivityResult.
     */
    private void onImagePicked(Uri imageUri) {
        if (imageUri != null) {
            CropImage.activity(imageUri)
                    .start(this);
        }
    }

    /**
     * Streams the body to <imageDir>/<fileType>.zip in 4 KB reads through an 8 KB buffer, then
     * unpacks it. This happens only when free space exceeds the content length by more than
     * 50,000,000 bytes. Example: a 20,971,520-byte pack needs more than 70,971,520 bytes free.
     * Otherwise nothing is written and the method returns normally, so the caller reports success.
     * OkHttp reports an unknown length as -1.
     */
    private void extractPack(ResponseBody responseBody, String fileType) throws IOException {
        InputStream input = null;
        OutputStream output = null;
        byte[] data = new byte[4096];
        int totalDownloadSize;
        int currentDownloadSize;
        double downloadedSizedFileReadable;
        long total = 0;
        int count, progress;
        long totalFileSize = responseBody.contentLength();
        long space = AppUtils.getAvailableStorageBytes();

        try {
            if (space > (50000000 + totalFileSize)) {
                input = new BufferedInputStream(responseBody.byteStream(), 8192);
                String fileName = fileType + ".zip";
                String imageDirectoryPath = helper.getImageDirectory();
                File packFile = new File(imageDirectoryPath, fileName);
                output = new FileOutputStream(packFile);
                long startTime = System.currentTimeMillis();
                long timeCount = 1;
                while ((count = input.read(data)) != -1) {
                    total += count;
                    // Sizes are in MiB: the total is truncated and the downloaded amount is
                    // rounded, while progress is a whole percent computed in long arithmetic.
                    // Example: 5,242,880 bytes read of 10,485,760 gives total 10, downloaded 5 and
                    // progress 50.
                    totalDownloadSize = (int) (totalFileSize / (Math.pow(1024, 2)));
                    downloadedSizedFileReadable = Math.round(total / (Math.pow(1024, 2)));
                    progress = (int) (total * 100 / totalFileSize);
                    long currentTime = System.currentTimeMillis() - startTime;

                    Download download = new Download();
                    download.setTotalFileSize(totalDownloadSize);

                    // timeCount counts elapsed seconds, so the current size and progress are
                    // filled in at most about once per second. Example: at 2,300 ms with timeCount
                    // 2 the fields are set and timeCount becomes 3.
                    if (currentTime > (1000 * timeCount)) {

                        currentDownloadSize = (int) downloadedSizedFileReadable;

                        download.setCurrentFileSize(currentDownloadSize);
                        download.setProgress(progress);
                        timeCount++;
                    }
                    output.write(data, 0, count);
                }

                output.flush();
                output.close();
                input.close();
                // The archive is closed before it is read. extractAndApply also stores the pack's
                // version from updatedRecords, so the next start does not fetch it again.
                ZipExtractor zipExtractor = new ZipExtractor(this, packFile, updatedRecords);
                zipExtractor.extractAndApply();
            }
        } finally {
            // Closes the streams on a failed read or write too, and the body when the pack is skipped.
            if (output != null) output.close();
            if (input != null) input.close();
            responseBody.close();
        }
    }

    /**
     * Called from onCreate and again after each interstitial closes, so that a fresh ad is
     * requested for the next show.
     */
    private void loadInterstitialAd() {
        interstitialAd.loadAd(AppUtils.buildAdRequest());
    }

    /**
     * A second pass after the version comparison: even when the versions match, a missing unpacked
     * folder forces that pack to download. Background and suit each need both size folders, while
     * emoji and font need one path each. It only ever sets flags to true, and it requests
     * permissions only if at least one flag is set.
     */
    private void verifyPackFiles() {
        try {
            String imageDirectoryPath = helper.getImageDirectory();
            // These paths are joined by plain concatenation, unlike the File(parent, name) form in
            // extractPack. The directory string must therefore already end with a separator for
            // them to point inside it.
            File backgroundLargeFile = new File(imageDirectoryPath + backgroundType + "/" + sizeLarge);
            File backgroundSmallFile = new File(imageDirectoryPath + backgroundType + "/" + sizeSmall);
            File suitSmallFile = new File(imageDirectoryPath + suitType + "/" + sizeSmall);
            File suitLargeFile = new File(imageDirectoryPath + suitType + "/" + sizeLarge);
            File emojiFile = new File(imageDirectoryPath + emojiType);
            File fontFile = new File(imageDirectoryPath + fontType);

            if (!(backgroundLargeFile.exists()) || !(backgroundSmallFile.exists())) {
                needBackground = true;
            }

            if (!(suitSmallFile.exists()) || !(suitLargeFile.exists())) {
                needSuit = true;
            }

            if (!emojiFile.exists()) {
                needEmoji = true;
            }

            if (!fontFile.exists()) {
                needFont = true;
            }

            if (needBackground || needEmoji || needSuit || needFont) {
                requestPermissions(0);
            }
        } catch (Exception ignored) {

        }
    }

    /**
     * success is false when the user cancels the camera, and then the crop screen is not opened.
     */
    private void onCameraResult(Boolean success) {
        if (success) {
            if (pendingPhotoUri != null) {
                CropImage.activity(pendingPhotoUri)
                        .start(this);
            }
        }
    }

    /**
     * A pack that was never saved has the stored default "0", and the comparison ignores case.
     * Example: server suit "3" against stored "0" sets needSuit to true, while "3" against "3"
     * sets it to false. If a getter returns null, the exception is caught, any later flags and
     * verifyPackFiles are skipped, and no download request follows.
     */
    private void compareRecords(CheckUpdatedRecords checkUpdatedRecords) {
        try {
            String backgroundUpdateKey = backgroundPreferences.getString(backgroundType, "0");
            needBackground = !checkUpdatedRecords.getBackground().equalsIgnoreCase(backgroundUpdateKey);

            String emojiUpdateKey = emojiPreferences.getString(emojiType, "0");
            needEmoji = !checkUpdatedRecords.getEmoji().equalsIgnoreCase(emojiUpdateKey);

            String suitUpdateKey = suitPreferences.getString(suitType, "0");
            needSuit = !checkUpdatedRecords.getSuit().equalsIgnoreCase(suitUpdateKey);

            String fontUpdateKey = fontPreferences.getString(fontType, "0");
            needFont = !checkUpdatedRecords.getFont().equalsIgnoreCase(fontUpdateKey);

            verifyPackFiles();
        } catch (Exception ignored) {
        }
    }

    /**
     * The request needs a non-empty signature hash. Without one, the hash is computed for later
     * use, an invalid-request message is shown, and this session makes no retry. A response code
     * of "1" means the records are usable. A null body shows nothing.
     */
    private void fetchUpdatedRecords() {
        if (AppUtils.isNotEmptyString(AppUtils.signatureHash)) {
            helper.webApi.CheckUpdatedRecords(AppUtils.signatureHash).enqueue(new Callback<CheckUpdatedRecordsData>() {
                @Override
                public void onResponse(Call<CheckUpdatedRecordsData> call, Response<CheckUpdatedRecordsData> response) {
                    try {
                        if (response.body() != null) {
                            if (response.body().getResponseCode().equalsIgnoreCase("1")) {
                                if (response.body().getCheckUpdatedRecords() != null) {
                                    updatedRecords = response.body().getCheckUpdatedRecords();
                                    compareRecords(response.body().getCheckUpdatedRecords());
                                } else {
                                    helper.showSnackbar(rootView, getString(R.string.something_went_wrong));
                                }
                            } else {
                                if (rootView != null) {
                                    helper.showSnackbar(rootView, response.body().getResponseMsg());
                                } else {
                                    helper.showToast(response.body().getResponseMsg());
                                }
                            }
                        }
                    } catch (Exception exception) {
                        if (rootView != null) {
                            helper.showSnackbar(rootView, getString(R.string.something_went_wrong));
                        } else {
                            helper.showToast(getString(R.string.something_went_wrong));
                        }
                    }
                }

                @Override
                public void onFailure(Call<CheckUpdatedRecordsData> call, Throwable t) {
                    if (rootView != null) {
                        helper.showSnackbar(rootView, getString(R.string.something_went_wrong));
                    } else {
                        helper.showToast(getString(R.string.something_went_wrong));
                    }
                }
            });
        } else {
            AppUtils.signatureHash = helper.computeSignatureHash();
            helper.showToast(getString(R.string.invalid_request));
        }
    }

    /**
     * The catch covers devices with no app able to open the store link, in which case a toast is
     * shown instead.
     */
    private void openStoreLink(DialogInterface di, int i) {
        try {
            di.dismiss();
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(getString(R.string.store_link)));
            startActivity(intent);
        } catch (Exception error) {
            helper.showToast(getString(R.string.message_no_apps_found));
        }
    }

    /**
     * Failures are silent. On success the body goes to saveBackgroundPack, which moves the file
     * write off the main thread where this callback runs. extractPack closes the body when it
     * finishes.
     */
    private void downloadBackground() {
        helper.webApi.DownloadBackground().enqueue(new Callback<ResponseBody>() {
            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {

            }

            @SuppressLint("StaticFieldLeak")
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.isSuccessful()) {
                    Log.d("responseS", "server contacted and has file");
                    if (response.body() != null) {
                        saveBackgroundPack(response.body());
                    }
                }
            }
        });
    }

    /**
     * Same flow as downloadBackground, for the emoji pack.
     */
    private void downloadEmoji() {
        helper.webApi.DownloadEmoji().enqueue(new Callback<ResponseBody>() {
            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {

            }

            @SuppressLint("StaticFieldLeak")
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.isSuccessful()) {
                    if (response.body() != null) {
                        saveEmojiPack(response.body());
                    }
                }
            }
        });
    }

    /**
     * Same flow as downloadBackground, for the font pack.
     */
    private void downloadFonts() {
        helper.webApi.DownloadFonts().enqueue(new Callback<ResponseBody>() {
            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {

            }

            @SuppressLint("StaticFieldLeak")
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.isSuccessful()) {
                    if (response.body() != null) {
                        saveFontPack(response.body());
                    }
                }
            }
        });
    }

    /**
     * Writing and unpacking run on an IO thread and the observer runs on the main thread so it can
     * show toasts. The observer is added to its container so onDestroy can stop it.
     */
    private void saveEmojiPack(ResponseBody responseBody) {
        DisposableObserver<Boolean> emojiObserver = createEmojiObserver();

        // SET JOB
        createEmojiObservable(responseBody)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(emojiObserver);

        // ADD TO DISPOSABLE
        emojiDisposables.add(emojiObserver);
    }

    /**
     * Same scheduling and disposal as saveEmojiPack, for the font archive.
     */
    private void saveFontPack(ResponseBody responseBody) {
        DisposableObserver<Boolean> fontObserver = createFontObserver();

        // SET JOB
        createFontObservable(responseBody)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(fontObserver);

        // ADD TO DISPOSABLE
        fontDisposables.add(fontObserver);
    }

    /**
     * Same scheduling and disposal as saveEmojiPack, for the suit archive.
     */
    private void saveSuitPack(ResponseBody responseBody) {
        DisposableObserver<Boolean> suitObserver = createSuitObserver();

        // SET JOB
        createSuitObservable(responseBody)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(suitObserver);

        // ADD TO DISPOSABLE
        suitDisposables.add(suitObserver);
    }

    /**
     * Same scheduling and disposal as saveEmojiPack, for the background archive.
     */
    private void saveBackgroundPack(ResponseBody responseBody) {
        DisposableObserver<Boolean> backgroundObserver = createBackgroundObserver();

        // SET JOB
        createBackgroundObservable(responseBody)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(backgroundObserver);

        // ADD TO DISPOSABLE
        backgroundDisposables.add(backgroundObserver);
    }

    /**
     * Same flow as downloadBackground, for the suit pack.
     */
    private void downloadSuits() {
        helper.webApi.DownloadSuits().enqueue(new Callback<ResponseBody>() {
            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {

            }

            @SuppressLint("StaticFieldLeak")
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.isSuccessful()) {
                    if (response.body() != null) {
                        saveSuitPack(response.body());
                    }
                }
            }
        });
    }

    /**
     * Asks before leaving for the store. Yes opens the store link, and no only closes the dialog,
     * ignoring any error while doing so.
     */
    private void showMoreAppsDialog(View view) {
        androidx.appcompat.app.AlertDialog.Builder alertDialogBuilder = new androidx.appcompat.app.AlertDialog.Builder(this);
        alertDialogBuilder.setMessage(getString(R.string.more_apps_dialog))
                .setPositiveButton(getString(R.string.yes), (di, i) -> openStoreLink(di, i))
                .setNegativeButton(getString(R.string.no), (di, i) -> {
                    if (di != null) {
                        try {
                            di.dismiss();
                        } catch (Exception ignored) {
                        }
                    }

                });

        androidx.appcompat.app.AlertDialog ad = alertDialogBuilder.create();
        ad.show();
    }

    /**
     * Purpose 1: once all permissions are granted, the photo source flow starts.
     */
    private void onGalleryClick(View view) {
        requestPermissions(1);
    }

    /**
     * Purpose 2: once all permissions are granted, the share screen opens, after an interstitial
     * if one is loaded.
     */
    private void onFolderClick(View view) {
        requestPermissions(2);
    }

    /**
     * Uses the platform request with storageRequestCode so that the answer arrives in
     * onRequestPermissionsResult rather than in a Dexter listener.
     */
    private void grantStoragePermission(DialogInterface di, int which) {
        di.cancel();
        ActivityCompat.requestPermissions(this, storagePermissions, storageRequestCode);
    }

    /**
     * If the denial is not permanent, Dexter runs again with the same purpose, so a later grant
     * continues the original action. The settings route resumes only pack downloads, not a photo
     * pick or the share screen.
     */
    private void handlePermissionDialog(boolean isDeniedPermanently, int requestType, DialogInterface di, int which) {
        di.dismiss();

        // After a permanent denial the system prompt no longer appears, so the user is sent to
        // this app's settings page instead. Its result resumes the downloads in
        // settingActivityLauncher.
        if (isDeniedPermanently) {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            Uri uri = Uri.fromParts("package", getPackageName(), null);
            intent.setData(uri);
            settingActivityLauncher.launch(intent);
            di.dismiss();
        } else {
            requestPermissions(requestType);
        }
    }

    /**
     * Both variants share the title and message and differ only in what the grant button does.
     * Cancelling the dialog or pressing cancel only closes it.
     */
    private void showPermissionRationale(boolean isDeniedPermanently, int requestType) {
        if (isStarted) {
            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.need_storage_permission));
            builder.setMessage(getString(R.string.need_storage_permission));

            if (isDeniedPermanently) {
                builder.setPositiveButton(getString(R.string.grant), (di, i) -> handlePermissionDialog(true, requestType, di, i))
                        .setOnCancelListener((d) -> {
                        });
            } else {
                builder.setPositiveButton(getString(R.string.grant), (di, i) -> handlePermissionDialog(false, requestType, di, i))
                        .setOnCancelListener((d) -> {
                        });
            }
            builder.setNegativeButton(getString(R.string.cancel), (di, i) -> di.dismiss());
            builder.show();
        }
    }

    /**
     * The item order is part of the contract: index 0 is the gallery and index 1 is the camera, as
     * matched by onPictureSourceSelected.
     */
    private void showPictureSourceDialog() {
        CharSequence[] items = new CharSequence[]{
                getString(R.string.dialog_message_select_picture),
                getString(R.string.dialog_message_take_picture),
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.get_picture);
        builder.setItems(items, (dialog, which) -> onPictureSourceSelected(dialog, which));
        builder.create().show();
    }

    /**
     * Exceptions from either launcher are printed and otherwise ignored, leaving the user on this
     * screen.
     */
    private void onPictureSourceSelected(DialogInterface dialog, int which) {
        switch (which) {
            case 0:
                try {
                    galleryLauncher.launch("image/*");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 1:
                try {
                    // The photo file is created in the app's own pictures folder, and
                    // createTempFile adds random characters, so repeated captures in the same
                    // second still get separate files. The camera app receives a FileProvider
                    // content URI, because file URIs cannot be shared with other apps on newer
                    // Android versions. The authority string must match the provider declared in
                    // the manifest.
                    String timestamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
                    File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
                    File photoFile = File.createTempFile("JPEG_" + timestamp + "_", ".jpg", storageDir);
                    pendingPhotoUri = FileProvider.getUriForFile(altymainMActivity.this,
                            getString(R.string.file_provider_authority), photoFile);
                    // pendingPhotoUri is set before launching so that onCameraResult can hand the
                    // same file to the crop screen.
                    cameraLauncher.launch(pendingPhotoUri);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                break;
        }
    }


}
