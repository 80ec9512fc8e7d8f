/*
 * Lets the user combine two person images, a background and a suit overlay in one layout, move one
 * layer at a time, and save the result as a PNG. Person images pass through the cropper and
 * another screen; on return, onResume puts a static bitmap into the female or male view, as
 * Constants.selectedPerson says. Suit and background lists come from the web API when online, or
 * from an extracted zip and local folders when offline. A list found empty is fetched after a
 * half-second pause on a worker thread, and the loader then calls back into the show method.
 * moveTarget decides which single view gets a ZoomTouchListener, and savedMode keeps that choice
 * while a list or a save turns dragging off.
 */
package com.melsano.couple.photo.suit.editor.altyactivities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.melsano.couple.photo.suit.editor.altyeditor.clipart.ZoomTouchListener;
import com.melsano.couple.photo.suit.editor.R;
import com.melsano.couple.photo.suit.editor.adapters.SuitAdapter;
import com.melsano.couple.photo.suit.editor.altyeditor.ZipExtractor;
import com.melsano.couple.photo.suit.editor.altymodels.GetBackGroundData;
import com.melsano.couple.photo.suit.editor.altymodels.GetSuitData;
import com.melsano.couple.photo.suit.editor.helper.AppUtils;
import com.melsano.couple.photo.suit.editor.helper.Constants;
import com.melsano.couple.photo.suit.editor.helper.SharedBitmap;
import com.melsano.couple.photo.suit.editor.listener.RecyclerTouchListener;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.observers.DisposableObserver;
import io.reactivex.rxjava3.schedulers.Schedulers;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Handles the four toolbar buttons registered in onCreate; the two floating person buttons use
 * method references and never reach onClick.
 */
public class altyShowImageActivity extends AppCompatActivity implements View.OnClickListener {

    FloatingActionButton firstImageButton;
    FloatingActionButton secondImageButton;

    RecyclerView suitRecycler;
    LinearLayout mainLayout;
    ImageView frameButton, backgroundButton, saveButton, backImage, moveButton;
    TextView moveLabel, frameLabel, backgroundLabel;
    /**
     * Static, so they outlive this activity instance; onResume reads maleBitmap and femaleBitmap,
     * and cycleMoveTarget treats a null one as a person that cannot be moved yet. composedBitmap
     * holds the most recent capture.
     */
    public static Bitmap maleBitmap, femaleBitmap, composedBitmap;
    RelativeLayout canvasLayout;
    ImageView maleImage, femaleImage, frameImage;

    AppUtils utils;
    SuitAdapter recyclerAdapter;
    View rootView;
    /**
     * suitThumbs and suitUrls are read by the same index, so position p in the strip shows
     * suitUrls.get(p); both lists need the same sort order, which sortFileNames gives them.
     */
    ArrayList<String> suitThumbs = new ArrayList<>();
    ArrayList<String> suitUrls = new ArrayList<>();
    /**
     * backgroundThumbs carries a "Gallery" entry at index 0 that backgroundUrls lacks, so strip
     * position p maps to backgroundUrls.get(p - 1).
     */
    ArrayList<String> backgroundThumbs = new ArrayList<>();
    ArrayList<String> backgroundUrls = new ArrayList<>();

    /**
     * Suit index shown on first open and after an offline load; index 0 means no suit, so 1 is the
     * first real overlay.
     */
    int startIndex = 1;
    /**
     * Set just before the cropper opens from the background list's Gallery tile, so that
     * onActivityResult sends the cropped image to the background instead of the eraser screen.
     */
    boolean pickingBackground = false;
    /**
     * A list whose checked entry contains this text is read as local file paths and decoded
     * directly; any other entry is treated as a relative web path and loaded through Glide.
     */
    private String storageMarker = "storage";

    private int listMode = 0; // 0 = none, 1 = suit, 2 = background
    /**
     * Holds the move target (1, 2 or 3) while a list or a save sets moveTarget to 0; case 0 of
     * cycleMoveTarget restores it and clears it to 0.
     */
    private int savedMode = 0;

    private int moveTarget = 1; // 0: none, 1: female, 2: male, 3: suit

    private InterstitialAd interstitialAd;
    private AdView bannerAdView;
    /**
     * Holds save subscriptions so onDestroy can dispose them; a save that finishes after that is
     * never delivered to the observer.
     */
    private CompositeDisposable disposables = new CompositeDisposable();

    /**
     * Kept in a field because the TakePicture contract only reports success as a boolean, so
     * onPhotoTaken needs the URI it handed to the camera.
     */
    private Uri cameraUri = null;

    /**
     * Launchers are registered while fields initialize, since AndroidX requires registration
     * before the activity is started; both are used only on Android 11 and later, through
     * showSourceDialog.
     */
    ActivityResultLauncher<String> pickImageLauncher =
            registerForActivityResult(new ActivityResultContracts.GetContent(), uri -> cropPickedImage(uri));

    ActivityResultLauncher<Uri> takePhotoLauncher =
            registerForActivityResult(new ActivityResultContracts.TakePicture(), ok -> onPhotoTaken(ok));


    // ==========================================================
    // Crop Image
    // ==========================================================

    private void cropPickedImage(Uri imageUri) {
        // GetContent gives null when the user backs out of the picker, and then no crop starts.
        if (imageUri != null) {
            CropImage.activity(imageUri).start(this);
        }
    }

    private void onPhotoTaken(Boolean success) {
        // A cancelled or failed capture, or a URI lost before the callback, leaves the temp file
        // unused and starts no crop.
        if (!success || cameraUri == null) return;
        CropImage.activity(cameraUri).start(this);
    }

    private void onFirstButtonClick(View view) {
        // selectedPerson tells onResume which person view to refill once the picked image comes back.
        Constants.selectedPerson = Constants.femaleType;
        startClick(view);
    }

    private void onSecondButtonClick(View view) {
        // Same flow as the first button, but onResume will fill the male view.
        Constants.selectedPerson = Constants.maleType;
        startClick(view);
    }

    private void onSourceChosen(DialogInterface dialog, int which) {
        try {
            // The indexes match the order of options in showSourceDialog: 0 is the gallery, 1 is
            // the camera.
            if (which == 0) {
                pickImageLauncher.launch("image/*");
                return;
            }

            if (which == 1) {
                String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
                // The file is created in the app's external pictures folder; the timestamp prefix
                // plus the random part from createTempFile keeps each capture's name distinct.
                File imagePath = File.createTempFile("JPEG_" + timeStamp + "_", ".jpg", getExternalFilesDir(Environment.DIRECTORY_PICTURES));

                // The camera app gets a content URI from the FileProvider, not a file path; the
                // authority string must match the provider declared for the app.
                cameraUri = FileProvider.getUriForFile(
                        this,
                        getString(R.string.file_provider_authority),
                        imagePath
                );

                takePhotoLauncher.launch(cameraUri);
            }
        } catch (Exception e) {
            // Failures such as an IOException while creating the temp file are only printed, so
            // the dialog closes and nothing happens.
            e.printStackTrace();
        }
    }

    // ==========================================================
    // Utils
    // ==========================================================

    private void loadBannerAd() {
        // The size comes from AppUtils; a NullPointerException while setting up the ad is
        // swallowed, and the banner is not shown in that case.
        try {
            AdSize adSize = AppUtils.getAdSize(this);
            bannerAdView.setAdSize(adSize);

            bannerAdView.loadAd(AppUtils.buildAdRequest());

            bannerAdView.setVisibility(View.VISIBLE);
        } catch (NullPointerException ignored) {
        }
    }

    private void showMainLayout() {
        mainLayout.setVisibility(View.VISIBLE);
    }

    private void showSourceDialog() {
        CharSequence[] options = new CharSequence[]{
                getString(R.string.dialog_message_select_picture),
                getString(R.string.dialog_message_take_picture)
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.get_picture);
        builder.setItems(options, (dialog, which) -> onSourceChosen(dialog, which));
        builder.create().show();
    }

    private void loadInterstitialAd() {
        try {
            // A new request starts only when none is in flight and none is waiting, so repeated
            // calls after each ad close do not pile up loads.
            if (!interstitialAd.isLoading() && !interstitialAd.isLoaded()) {
                interstitialAd.loadAd(AppUtils.buildAdRequest());
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * The PNG is written on the io scheduler and the result is handled on the main thread, where
     * the observer touches dialogs and starts activities.
     */
    private void saveBitmap(Bitmap bitmap) {
        DisposableObserver<String> observer = createSaveCallback();
        saveBitmapAsync(bitmap)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer);

        // Added after subscribe; an early result is still delivered, and adding it only lets
        // onDestroy cancel a save that is still running.
        disposables.add(observer);
    }

    private void captureAndSave() {
        resetIconTints();
        // The bitmap has the exact pixel size of the canvas layout; if the layout has not been
        // measured yet, a width or height of 0 makes createBitmap throw.
        composedBitmap = Bitmap.createBitmap(
                canvasLayout.getWidth(),
                canvasLayout.getHeight(),
                Bitmap.Config.ARGB_8888
        );

        Canvas canvas = new Canvas(composedBitmap);
        // Lays the layout out again at its current bounds so the views have settled positions
        // before draw copies them into the bitmap.
        canvasLayout.layout(
                canvasLayout.getLeft(),
                canvasLayout.getTop(),
                canvasLayout.getRight(),
                canvasLayout.getBottom()
        );
        // Draws the layout and its child views (background, persons, suit) into the bitmap through
        // the Canvas.
        canvasLayout.draw(canvas);
        saveBitmap(composedBitmap);
    }

    private void cycleMoveTarget() {
        // Order is female (1), male (2), suit (3), back to female, skipping a person whose bitmap
        // is null. For example, with only femaleBitmap set: 1 goes to 3 (male skipped), then 3
        // goes back to 1. With neither set, 1 goes to 3 and stays at 3.
        switch (moveTarget) {
            case 0:
                // Coming back from a list or a save: the target saved in onClick is restored, or
                // female (1) if none was saved.
                moveTarget = (savedMode != 0) ? savedMode : 1;
                savedMode = 0;
                updateMoveIcon();
                break;
            case 1:
                moveTarget = (maleBitmap != null) ? 2 : 3;
                updateMoveIcon();
                break;
            case 2:
                moveTarget = 3;
                updateMoveIcon();
                break;
            case 3:
                moveTarget = (femaleBitmap != null) ? 1 : 3;
                updateMoveIcon();
                break;
        }

        // Runs in every case so the new target gets the only touch listener and the move button's
        // tint matches.
        updateTouchListeners();
    }

    private void updateMoveIcon() {
        // Target 0 has no case, so the icon keeps showing the last target while dragging is off.
        switch (moveTarget) {
            case 1:
                moveButton.setImageResource(R.drawable.judva_movegirl);
                break;
            case 2:
                moveButton.setImageResource(R.drawable.judva_moveboy);
                break;
            case 3:
                moveButton.setImageResource(R.drawable.suit_movebtn);
                break;
        }
    }

    /**
     * mode is sizeSmall when the strip should open after loading; any other value applies the
     * first background directly. Offline, the zip named after the background type is unpacked
     * instead.
     */
    private void loadBackgroundList(final String mode) {
        if (utils.isNetworkAvailable()) {
            // With no signature hash yet, one is computed and stored, and this call only shows an
            // invalid-request toast; the next load sends the stored hash.
            if (AppUtils.isNotEmptyString(AppUtils.signatureHash)) {
                utils.webApi.GetBackGround(AppUtils.signatureHash).enqueue(new Callback<GetBackGroundData>() {
                    @Override
                    public void onFailure(Call<GetBackGroundData> call, Throwable t) {
                        utils.dismissDialog();
                        if (rootView != null) {
                            utils.showSnackbar(rootView, getString(R.string.something_went_wrong));
                        } else {
                            utils.showToast(getString(R.string.something_went_wrong));
                        }
                    }

                    @Override
                    public void onResponse(Call<GetBackGroundData> call, Response<GetBackGroundData> response) {
                        try {
                            // A response code of "1" means success; a null body throws inside the
                            // try, and the exception is swallowed before dismissDialog runs.
                            if (response.body().getResponseCode().equalsIgnoreCase("1")) {
                                backgroundUrls = new ArrayList<>();
                                backgroundThumbs = new ArrayList<>();
                                // the first entry opens the image picker
                                backgroundThumbs.add("Gallery");
                                // "Gallery" goes in first, then the sorted remote thumbnails,
                                // which pushes every thumbnail one place after its large URL.
                                backgroundThumbs.addAll(utils.sortFileNames((ArrayList<String>) response.body().getGetBackGround().getSmall()));
                                backgroundUrls.addAll(utils.sortFileNames((ArrayList<String>) response.body().getGetBackGround().getLarge()));
                                if (mode.equalsIgnoreCase(Constants.sizeSmall)) {
                                    showBackgroundList();
                                } else {
                                    // -1 tells showBackgroundImage to use the first large URL,
                                    // since there is no strip position.
                                    showBackgroundImage(-1);
                                }
                            } else {
                                if (rootView != null) {
                                    utils.showSnackbar(rootView, response.body().getResponseMsg());
                                } else {
                                    utils.showToast(response.body().getResponseMsg());
                                }
                            }
                        } catch (Exception ignored) {
                        }
                        // Closes the progress dialog on both the success and the error-message
                        // paths.
                        utils.dismissDialog();
                    }
                });
            } else {
                AppUtils.signatureHash = utils.computeSignatureHash();
                runOnUiThread(() -> utils.showToast(getString(R.string.invalid_request)));
            }
        } else {
            // Offline path: if the zip exists it is extracted, and the background list is rebuilt
            // from the local folder.
            File zFile = new File(Constants.editedFolderPath + Constants.backgroundType + ".zip");
            if (zFile.exists()) {
                // Clearing the thumbnails makes showBackgroundList find the list empty and read it
                // again from the local small-size folder.
                if (backgroundThumbs != null) {
                    backgroundThumbs.clear();
                }
                new ZipExtractor(altyShowImageActivity.this, zFile).extract();
                // This method may run on the worker thread started by showBackgroundList, so the
                // UI update is posted to the main thread.
                runOnUiThread(() -> showBackgroundList());
            } else {
                if (rootView != null) {
                    utils.showSnackbar(rootView, getString(R.string.no_internet));
                } else {
                    utils.showToast(getString(R.string.no_internet));
                }
            }
            utils.dismissDialog();
        }
    }

    /**
     * currentItem is passed on to showSuitImage when mode is not sizeSmall; callers pass -1 from
     * the list path and the chosen index from the image path.
     */
    private void loadSuitList(final String mode, final int currentItem) {
        if (utils.isNetworkAvailable()) {
            if (AppUtils.isNotEmptyString(AppUtils.signatureHash)) {
                utils.webApi.GetSuit(AppUtils.signatureHash).enqueue(new Callback<GetSuitData>() {
                    @Override
                    public void onFailure(Call<GetSuitData> call, Throwable t) {
                        utils.dismissDialog();
                        if (rootView != null) {
                            utils.showSnackbar(rootView, getString(R.string.something_went_wrong));
                        } else {
                            utils.showToast(getString(R.string.something_went_wrong));
                        }
                    }

                    @Override
                    public void onResponse(Call<GetSuitData> call, Response<GetSuitData> response) {
                        try {
                            // Both lists are replaced, not appended to, so a repeat fetch cannot
                            // double the entries.
                            if (response.body().getResponseCode().equalsIgnoreCase("1")) {
                                suitUrls = new ArrayList<>();
                                suitThumbs = new ArrayList<>();
                                suitThumbs.addAll(utils.sortFileNames((ArrayList<String>) response.body().getGetSuit().getSmall()));
                                suitUrls.addAll(utils.sortFileNames((ArrayList<String>) response.body().getGetSuit().getLarge()));
                                if (mode.equalsIgnoreCase(Constants.sizeSmall)) {
                                    showSuitList();
                                } else {
                                    // Goes back into showSuitImage with the same index, now that
                                    // suitUrls holds the remote paths.
                                    showSuitImage(currentItem);
                                }
                            } else {
                                // The dialog is closed before the message, because this path shows
                                // neither a list nor an image that would close it.
                                utils.dismissDialog();
                                try {
                                    if (rootView != null) {
                                        utils.showSnackbar(rootView, response.body().getResponseMsg());
                                    } else {
                                        utils.showToast(response.body().getResponseMsg());
                                    }
                                } catch (Exception ignored) {
                                }
                            }
                        } catch (Exception ignored) {
                            utils.dismissDialog();
                        }
                    }
                });
            } else {
                AppUtils.signatureHash = utils.computeSignatureHash();
                runOnUiThread(() -> utils.showToast(getString(R.string.invalid_request)));
            }
        } else {
            // Offline path: after extraction the default suit index is shown whatever mode was
            // asked for, using suitUrls read from the local large-size folder.
            File zFile = new File(Constants.editedFolderPath + Constants.suitType + ".zip");
            if (zFile.exists()) {
                if (suitThumbs != null) {
                    suitThumbs.clear();
                }
                new ZipExtractor(altyShowImageActivity.this, zFile).extract();
                // Posted to the main thread, since this may run on the retry thread from
                // showSuitList or showSuitImage.
                runOnUiThread(() -> showDefaultSuit());
            } else {
                if (rootView != null) {
                    utils.showSnackbar(rootView, getString(R.string.no_internet));
                } else {
                    utils.showToast(getString(R.string.no_internet));
                }
            }
            utils.dismissDialog();
        }
    }

    /**
     * Shows the background strip, reading local thumbnails first if the list is empty; if there is
     * still nothing beyond the "Gallery" tile, it starts a load that calls back here.
     */
    private void showBackgroundList() {
        // An empty list is seeded with the Gallery tile plus any thumbnails already stored in the
        // local small-size background folder; a failed read leaves just the tile.
        if (backgroundThumbs.size() <= 0) {
            backgroundThumbs.add("Gallery");
            try {
                ArrayList<String> localThumbs = utils.listImagePaths(utils.getImageDirectory() + Constants.backgroundType + "/" + Constants.sizeSmall);
                backgroundThumbs.addAll(localThumbs);
            } catch (Exception ignored) {
            }
        }
        // A size of 1 means only the Gallery tile, so the list still counts as empty and goes to
        // the retry branch.
        if (backgroundThumbs != null && backgroundThumbs.size() > 1) {
            suitRecycler.setVisibility(View.VISIBLE);
            listMode = 2;
            // Worked out before the adapter is replaced, so only the first list ever opened adds a
            // touch listener, and later openings do not stack click handlers.
            boolean firstList = recyclerAdapter == null;
            recyclerAdapter = new SuitAdapter(altyShowImageActivity.this, backgroundThumbs, 2);
            suitRecycler.setAdapter(recyclerAdapter);
            // A new adapter and a horizontal layout manager are set on every opening, so switching
            // between suit and background lists swaps the whole content.
            suitRecycler.setLayoutManager(new LinearLayoutManager(altyShowImageActivity.this, LinearLayoutManager.HORIZONTAL, false));
            // Both lists share one listener, added by whichever opens first; it acts on listMode.
            if (firstList)
                suitRecycler.addOnItemTouchListener(new RecyclerTouchListener(altyShowImageActivity.this, suitRecycler, new RecyclerTouchListener.ItemClickListener() {
                    @Override
                    public void onClick(View view, int position) {
                        // Position 0 in background mode is the Gallery tile and opens the cropper;
                        // any other background position becomes index position - 1 in
                        // showBackgroundImage.
                        if (position == 0 && listMode == 2) {
                            pickingBackground = true;
                            CropImage.activity().start(altyShowImageActivity.this);
                        } else if (listMode == 2) {
                            showBackgroundImage(position);
                        } else if (listMode == 1) {
                            utils.showProgress(getString(R.string.please_wait));
                            showSuitImage(position);
                        }
                    }

                    @Override
                    public void onLongClick(View view, int position) {
                    }
                }));
        } else {
            // A progress dialog covers the wait; the fetch then runs on a new thread after a 500
            // ms pause.
            utils.showProgress(getString(R.string.please_wait));
            new Thread() {
                public void run() {
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException ignored) {
                    } finally {
                        // In finally, so an interrupted sleep still starts the load.
                        loadBackgroundList(Constants.sizeSmall);
                    }
                }
            }.start();
        }
    }

    /**
     * imageSelected is a strip position (1 or more) or -1 for the first image. Local paths are
     * decoded at once; remote ones load through Glide, which closes the progress dialog when done.
     */
    private void showBackgroundImage(final int imageSelected) {
        // If the list is empty it is filled from the local large-size folder; listImagePaths may
        // return null, which the next check covers.
        if (backgroundUrls.size() <= 0) {
            backgroundUrls = utils.listImagePaths(utils.getImageDirectory() + Constants.backgroundType + "/" + Constants.sizeLarge);
        }
        if (backgroundUrls != null && backgroundUrls.size() > 0) {
            // local paths contain the storage marker, anything else is loaded remotely
            if (backgroundUrls.get(0).contains(storageMarker)) {
                try {
                    File imgFile;
                    Bitmap myBitmap;
                    if (imageSelected == -1) {
                        imgFile = new File(backgroundUrls.get(0));
                    } else {
                        // The strip position minus one skips the Gallery tile: tapping position 3
                        // loads backgroundUrls.get(2).
                        imgFile = new File(backgroundUrls.get(imageSelected - 1));
                    }
                    // decodeFile returns null for an unreadable file, and that clears the
                    // background view instead of throwing.
                    myBitmap = BitmapFactory.decodeFile(imgFile.getPath());
                    backImage.setImageBitmap(myBitmap);
                    utils.dismissDialog();
                } catch (Exception e) {
                    utils.dismissDialog();
                }
            } else {
                try {
                    // If the progress dialog cannot be shown, the load is dropped.
                    utils.showProgress(getString(R.string.please_wait));
                } catch (Exception ignored) {
                    utils.dismissDialog();
                    return;
                }
                try {
                    RequestBuilder<Bitmap> backgroundBuilder;
                    if (imageSelected == -1) {
                        // Remote entries are paths relative to Constants.currentPath, which is put
                        // in front of them to form the full address.
                        backgroundBuilder = Glide.with(altyShowImageActivity.this).asBitmap().load(Constants.currentPath + backgroundUrls.get(0));
                        backgroundBuilder.into(new CustomTarget<Bitmap>() {
                            @Override
                            public void onLoadCleared(Drawable placeholder) {
                            }

                            @Override
                            public void onResourceReady(Bitmap resource, Transition<? super Bitmap> glideAnimation) {
                                backImage.setImageBitmap(resource);
                                utils.dismissDialog();
                            }

                            @Override
                            public void onLoadFailed(Drawable errorDrawable) {
                                super.onLoadFailed(errorDrawable);
                                utils.dismissDialog();
                            }

                            @Override
                            public void onLoadStarted(Drawable placeholder) {
                                super.onLoadStarted(placeholder);
                            }
                        });
                    } else {
                        backgroundBuilder = Glide.with(altyShowImageActivity.this).asBitmap().load(Constants.currentPath + backgroundUrls.get(imageSelected - 1));
                        backgroundBuilder.into(new CustomTarget<Bitmap>() {
                            @Override
                            public void onLoadCleared(Drawable placeholder) {
                            }

                            @Override
                            public void onResourceReady(Bitmap resource, Transition<? super Bitmap> glideAnimation) {
                                backImage.setImageBitmap(resource);
                                utils.dismissDialog();
                            }

                            @Override
                            public void onLoadFailed(Drawable errorDrawable) {
                                super.onLoadFailed(errorDrawable);
                                utils.dismissDialog();
                            }

                            @Override
                            public void onLoadStarted(Drawable placeholder) {
                                super.onLoadStarted(placeholder);
                            }
                        });
                    }
                } catch (Exception ignored) {
                }
            }
        } else {
            if (rootView != null) {
                utils.showSnackbar(rootView, getString(R.string.something_went_wrong));
            } else {
                utils.showToast(getString(R.string.something_went_wrong));
            }
        }
    }

    /**
     * Shows the suit strip from suitThumbs, filling it from the local small-size folder when
     * empty; if still empty, it retries through loadSuitList in sizeSmall mode.
     */
    private void showSuitList() {
        // listImagePaths may return null here; the next check then goes to the retry branch.
        if (suitThumbs != null && suitThumbs.size() <= 0) {
            suitThumbs = utils.listImagePaths(utils.getImageDirectory() + Constants.suitType + "/" + Constants.sizeSmall);
        }
        if (suitThumbs != null && suitThumbs.size() > 0) {
            utils.dismissDialog();
            suitRecycler.setVisibility(View.VISIBLE);
            listMode = 1;
            // Same rule as in showBackgroundList: only the first list ever opened adds the shared
            // click listener.
            boolean firstList = recyclerAdapter == null;
            recyclerAdapter = new SuitAdapter(altyShowImageActivity.this, suitThumbs, 1);
            suitRecycler.setAdapter(recyclerAdapter);
            suitRecycler.setLayoutManager(new LinearLayoutManager(altyShowImageActivity.this, LinearLayoutManager.HORIZONTAL, false));
            // Both lists share one listener, added by whichever opens first; it acts on listMode.
            if (firstList)
                suitRecycler.addOnItemTouchListener(new RecyclerTouchListener(altyShowImageActivity.this, suitRecycler, new RecyclerTouchListener.ItemClickListener() {
                    @Override
                    public void onClick(View view, int position) {
                        // The click listener reads listMode at tap time, so whichever list is
                        // showing decides what the tap does.
                        if (listMode == 1) {
                            utils.showProgress(getString(R.string.please_wait));
                            showSuitImage(position);
                        } else if (listMode == 2 && position == 0) {
                            // The one listener may be this one, so it also serves the background
                            // list's "Gallery" tile.
                            pickingBackground = true;
                            CropImage.activity().start(altyShowImageActivity.this);
                        } else if (listMode == 2) {
                            showBackgroundImage(position);
                        }
                    }

                    @Override
                    public void onLongClick(View view, int position) {
                    }
                }));
        } else {
            // Nothing to show yet: wait 500 ms on a worker thread, then fetch; loadSuitList comes
            // back here with sizeSmall.
            utils.showProgress(getString(R.string.please_wait));
            new Thread() {
                public void run() {
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException ignored) {
                    } finally {
                        loadSuitList(Constants.sizeSmall, -1);
                    }
                }
            }.start();
        }
    }

    /**
     * Applies the suit at index imageSelected to the overlay view: 0 hides the overlay, -1 loads
     * the first remote entry, and any other value is an index into suitUrls, with no offset.
     */
    private void showSuitImage(final int imageSelected) {
        if (suitUrls != null && suitUrls.size() <= 0) {
            suitUrls = utils.listImagePaths(utils.getImageDirectory() + Constants.suitType + "/" + Constants.sizeLarge);
        }
        // Needs at least two entries, because index 1 is read next and index 0 stands for no suit;
        // a one-item list goes to the fetch branch.
        if (suitUrls != null && suitUrls.size() > 1) {
            // Checks entry 1, not entry 0, to tell whether the list holds local paths.
            if (suitUrls.get(1).contains(storageMarker)) {
                try {
                    if (imageSelected == 0) {
                        frameImage.setVisibility(View.GONE);
                    } else {
                        // Decoding runs on the calling thread; an OutOfMemoryError from a large
                        // file is caught below and only closes the dialog.
                        File imgFile = new File(suitUrls.get(imageSelected));
                        Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getPath());
                        frameImage.setImageBitmap(myBitmap);
                        frameImage.setVisibility(View.VISIBLE);
                    }
                    utils.dismissDialog();
                } catch (Exception | OutOfMemoryError e) {
                    utils.dismissDialog();
                }
            } else {
                try {
                    RequestBuilder<Bitmap> suitBuilder;
                    // -1 comes from a fetch started by the list path and loads entry 0 without
                    // changing the overlay's visibility.
                    if (imageSelected == -1) {
                        suitBuilder = Glide.with(altyShowImageActivity.this).asBitmap().load(Constants.currentPath + suitUrls.get(0));
                        suitBuilder.into(new CustomTarget<Bitmap>() {
                            @Override
                            public void onLoadCleared(Drawable placeholder) {
                            }

                            @Override
                            public void onResourceReady(Bitmap resource, Transition<? super Bitmap> glideAnimation) {
                                frameImage.setImageBitmap(resource);
                                utils.dismissDialog();
                            }

                            @Override
                            public void onLoadFailed(Drawable errorDrawable) {
                                super.onLoadFailed(errorDrawable);
                                utils.dismissDialog();
                            }

                            @Override
                            public void onLoadStarted(Drawable placeholder) {
                                super.onLoadStarted(placeholder);
                            }
                        });
                    } else {
                        // Index 0 is the no-suit choice: the overlay is hidden and no load starts.
                        if (imageSelected == 0) {
                            frameImage.setVisibility(View.GONE);
                            utils.dismissDialog();
                        } else {
                            // Made visible before loading, so an overlay hidden by an earlier 0
                            // choice shows again once the bitmap arrives.
                            frameImage.setVisibility(View.VISIBLE);
                            suitBuilder = Glide.with(altyShowImageActivity.this).asBitmap().load(Constants.currentPath + suitUrls.get(imageSelected));
                            suitBuilder.into(new CustomTarget<Bitmap>() {
                                @Override
                                public void onLoadCleared(Drawable placeholder) {
                                }

                                @Override
                                public void onResourceReady(Bitmap resource, Transition<? super Bitmap> glideAnimation) {
                                    frameImage.setImageBitmap(resource);
                                    utils.dismissDialog();
                                }

                                @Override
                                public void onLoadFailed(Drawable errorDrawable) {
                                    super.onLoadFailed(errorDrawable);
                                    utils.dismissDialog();
                                }

                                @Override
                                public void onLoadStarted(Drawable placeholder) {
                                    super.onLoadStarted(placeholder);
                                }
                            });
                        }
                    }
                } catch (Exception | OutOfMemoryError ignored) {
                }
            }
        } else {
            // Fetch, then come back with the same index, because the loader passes imageSelected
            // through in sizeLarge mode.
            utils.showProgress(getString(R.string.please_wait));
            new Thread() {
                public void run() {
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException ignored) {
                    } finally {
                        loadSuitList(Constants.sizeLarge, imageSelected);
                    }
                }
            }.start();
        }
    }

    /**
     * Gets the saved path or an empty string. On success it shows the interstitial if one is ready
     * and opens the final screen only after the ad closes; otherwise it opens the final screen at
     * once.
     */
    private DisposableObserver<String> createSaveCallback() {
        return new DisposableObserver<String>() {
            @Override
            public void onComplete() {
                // no-op
            }

            @Override
            public void onError(Throwable throwable) {
                utils.dismissDialog();
                utils.showToast(getString(R.string.something_went_wrong));
            }

            @Override
            public void onNext(String editedFile) {
                utils.dismissDialog();
                // An empty path means writeBitmapToFile failed or had no bitmap, so only an error
                // toast is shown.
                if (!TextUtils.isEmpty(editedFile)) {
                    if (interstitialAd.isLoaded()) {
                        interstitialAd.show();
                        // The listener is set on each save, so this save's path is the one passed
                        // on when the ad closes.
                        interstitialAd.setAdListener(new AdListener() {
                            @Override
                            public void onAdClosed() {
                                // A new ad starts loading as soon as this one closes, for the next
                                // save.
                                loadInterstitialAd();
                                // selectedPerson is reset before the final screen opens.
                                Constants.selectedPerson = "";
                                Intent i = new Intent(altyShowImageActivity.this, altyFinalActivity.class);
                                i.putExtra("editedFile", editedFile);
                                startActivity(i);
                            }
                        });
                    } else {
                        // selectedPerson is cleared here too, so both paths reach the final screen
                        // in the same state.
                        Constants.selectedPerson = "";
                        Intent i = new Intent(altyShowImageActivity.this, altyFinalActivity.class);
                        i.putExtra("editedFile", editedFile);
                        startActivity(i);
                    }
                } else {
                    utils.showToast(getString(R.string.something_went_wrong));
                }
            }
        };
    }

    private Observable<String> saveBitmapAsync(Bitmap bitmap) {
        // map runs writeBitmapToFile only when the stream is subscribed, so the write happens on
        // the io scheduler chosen in saveBitmap instead of on the caller's thread.
        return Observable.just(true).map(flag -> writeBitmapToFile(bitmap, flag));
    }

    /**
     * Used after an offline zip extraction; it makes sure suitUrls is not null, so showSuitImage
     * can refill it from the local folder.
     */
    private void showDefaultSuit() {
        if (suitUrls == null) {
            suitUrls = new ArrayList<>();
        }
        showSuitImage(startIndex);
    }

    /**
     * Every save writes the same file name, so each save replaces the previous output. PNG is
     * lossless, so the quality argument of 100 has no effect. An empty string comes back when
     * bitmap is null or the file could not be created or written, which the observer reports as a
     * failed save.
     */
    private String writeBitmapToFile(Bitmap bitmap, Boolean flag) {
        String file_path = "";
        if (bitmap != null) {
            try {
                String rootPath = utils.getImageDirectory();
                File createFile = new File(rootPath, Constants.editedName + ".png");
                file_path = createFile.getPath();
                // createNewFile returns false when the file already exists; the FileOutputStream
                // below still truncates and overwrites it.
                createFile.createNewFile();

                // The whole PNG is encoded in memory first and then written in one call.
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
                byte[] bitmapData = bos.toByteArray();

                // Try-with-resources closes the stream even if write throws, and the outer catch
                // then returns an empty path.
                try (FileOutputStream fos = new FileOutputStream(createFile)) {
                    fos.write(bitmapData);
                    fos.flush();
                }
            } catch (Exception ignored) {
                file_path = "";
            }
        }
        return file_path;
    }

    /**
     * Sets the three toolbar icons and their labels back to white before one is highlighted; the
     * move button may then be tinted again by updateTouchListeners.
     */
    public void resetIconTints() {
        frameButton.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.white));
        backgroundButton.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.white));
        moveButton.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.white));
        frameLabel.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
        backgroundLabel.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
        moveLabel.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
    }

    // ==========================================================
    // Activity Result Handling
    // ==========================================================

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Applies to every request code: any cancelled or failed result shows an invalid-image
        // toast and returns before super is called.
        if (resultCode != RESULT_OK) {
            Toast.makeText(getApplicationContext(), R.string.image_invalid, Toast.LENGTH_LONG).show();
            return;
        }

        // request code of the crop activity
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            // The cropped image is read from the cropper's result URI, not from the original
            // source.
            CropImageView.CropResult result = CropImage.getActivityResult(data);

            try {
                // Cleared at once so a later person crop is not sent to the background by mistake.
                if (pickingBackground) {
                    pickingBackground = false;
                    // Glide decodes on its own threads and delivers to onResourceReady on the main
                    // thread, which puts the cropped image straight into the background view.
                    Glide.with(this)
                            .asBitmap()
                            .load(result.getUri())
                            .into(new CustomTarget<Bitmap>() {
                                @Override
                                public void onLoadCleared(Drawable placeholder) {
                                }

                                @Override
                                public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                                    backImage.setImageBitmap(resource);
                                }
                            });

                } else {
                    // Person path: the bitmap is handed over through the static SharedBitmap
                    // field, since the eraser screen is started with no extras.
                    Glide.with(this)
                            .asBitmap()
                            .load(result.getUri())
                            .into(new CustomTarget<Bitmap>() {
                                @Override
                                public void onLoadCleared(Drawable placeholder) {
                                }

                                @Override
                                public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                                    SharedBitmap.sharedBitmap = resource;
                                    startActivity(new Intent(altyShowImageActivity.this, altyEraserActivity.class));
                                }
                            });
                }
            } catch (Exception ignored) {
            }
        }

        // Reached only for OK results, after the crop handling.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // Closes this screen directly instead of the default back handling.
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.home_background:
                // Keeps the active target in savedMode unless dragging is already off, so pressing
                // a list button twice does not erase it. For example, moveTarget 2 then frame
                // gives savedMode 2, moveTarget 0; pressing move then restores 2.
                savedMode = (moveTarget != 0) ? moveTarget : savedMode;
                moveTarget = 0;
                updateTouchListeners();
                showBackgroundList();
                resetIconTints();
                backgroundButton.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.md_yellow_500));
                backgroundLabel.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.md_yellow_500));
                break;
            case R.id.home_frame:
                savedMode = (moveTarget != 0) ? moveTarget : savedMode;
                moveTarget = 0;
                updateTouchListeners();
                showSuitList();
                resetIconTints();
                frameButton.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.md_yellow_500));
                frameLabel.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.md_yellow_500));
                break;
            case R.id.home_save:
                savedMode = (moveTarget != 0) ? moveTarget : savedMode;
                moveTarget = 0;
                updateTouchListeners();
                // The strip is hidden before capturing, and dragging is turned off for the
                // duration of the save.
                suitRecycler.setVisibility(View.GONE);
                captureAndSave();
                resetIconTints();
                break;
            // Pressing move clears the highlights, then cycleMoveTarget either restores the saved
            // target or moves to the next one.
            case R.id.imageViewMove:
                resetIconTints();
                cycleMoveTarget();
                break;
            default:
                // Any other view sent here just hides the thumbnail strip.
                suitRecycler.setVisibility(View.GONE);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Everything below depends on this layout being set first, since each view is looked up in
        // it by id.
        setContentView(R.layout.altyshow_image_activity);
        rootView = findViewById(android.R.id.content);
        utils = new AppUtils(altyShowImageActivity.this);
        AppUtils.logModuleOpened("Show Image Activity");

        // The interstitial is created and starts loading early, so it may be ready by the time the
        // first save completes.
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getString(R.string.interstital_id));
        loadInterstitialAd();

        firstImageButton = findViewById(R.id.firstImageButton);
        secondImageButton = findViewById(R.id.secondImageButton);
        suitRecycler = findViewById(R.id.rv_suit_back);
        mainLayout = findViewById(R.id.mainLinearLayout);
        frameButton = findViewById(R.id.home_frame);
        backgroundButton = findViewById(R.id.home_background);
        saveButton = findViewById(R.id.home_save);
        backImage = findViewById(R.id.backImage);
        moveButton = findViewById(R.id.imageViewMove);
        moveLabel = findViewById(R.id.textViewMove);
        frameLabel = findViewById(R.id.tv_frame);
        backgroundLabel = findViewById(R.id.tv_background);
        // These four go to the onClick switch; their ids must match its cases.
        frameButton.setOnClickListener(this);
        backgroundButton.setOnClickListener(this);
        saveButton.setOnClickListener(this);
        moveButton.setOnClickListener(this);

        maleImage = findViewById(R.id.iv_show_image_male);
        femaleImage = findViewById(R.id.iv_show_image_female);
        canvasLayout = findViewById(R.id.rl);
        frameImage = findViewById(R.id.bg_frame);
        TextView labelCenter = findViewById(R.id.labelCenter);
        showMainLayout();

        // Each person button records which person is being replaced before the cropper or the
        // source dialog opens.
        firstImageButton.setOnClickListener(this::onFirstButtonClick);
        secondImageButton.setOnClickListener(this::onSecondButtonClick);

        // The banner is built in code and added to the container before loadBannerAd sets its size
        // and requests an ad.
        LinearLayout adContainer = findViewById(R.id.banner_container);
        bannerAdView = new AdView(this);
        bannerAdView.setAdUnitId(getString(R.string.banner));
        adContainer.addView(bannerAdView);
        loadBannerAd();

        // Shows the default suit on first open; with no URLs yet this starts a fetch that comes
        // back here with the same index.
        showSuitImage(startIndex);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Disposes pending save subscriptions after the activity has been torn down.
        disposables.dispose();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Home and save menu items return true with no further action, so neither reaches the
        // superclass.
        if (id == android.R.id.home) {
            return true;
        }
        if (id == R.id.action_save) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onActivityResult runs before onResume when a result comes back, so the flag has already
        // been read; clearing it here stops a cancelled background pick from carrying over.
        pickingBackground = false;
        // selectedPerson decides which view gets refilled from the static bitmaps. Any value other than
        // maleType, including an empty string, selects the female view.
        ImageView targetImage = Constants.selectedPerson.equalsIgnoreCase(Constants.maleType) ? maleImage : femaleImage;
        // Runs on every resume, so a null static bitmap clears the chosen view.
        targetImage.setImageBitmap(Constants.selectedPerson.equalsIgnoreCase(Constants.maleType) ? maleBitmap : femaleBitmap);
        updateTouchListeners();
    }

    @SuppressLint("ClickableViewAccessibility")
    public void updateTouchListeners() {
        // At most one view gets a new ZoomTouchListener, the one moveTarget names; the others get
        // null, so target 0 leaves all three fixed.
        femaleImage.setOnTouchListener(moveTarget == 1 ? new ZoomTouchListener() : null);
        maleImage.setOnTouchListener(moveTarget == 2 ? new ZoomTouchListener() : null);
        frameImage.setOnTouchListener(moveTarget == 3 ? new ZoomTouchListener() : null);
        // The move button and its label turn yellow whenever some layer can be dragged, and go
        // white when moveTarget is 0.
        moveButton.setColorFilter(ContextCompat.getColor(getApplicationContext(),
                moveTarget != 0 ? R.color.md_yellow_500 : R.color.white));
        moveLabel.setTextColor(ContextCompat.getColor(getApplicationContext(),
                moveTarget != 0 ? R.color.md_yellow_500 : R.color.white));
    }

    public void startClick(View view) {
        suitRecycler.setVisibility(View.GONE);
        resetIconTints();

        // Below Android 11 (API level R) the cropper opens without a source image; on R and later
        // the user first picks gallery or camera, and the chosen image goes through the cropper as
        // well.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            CropImage.activity().start(altyShowImageActivity.this);
        } else {
            // The dialog calls onSourceChosen, which uses the activity result launchers set up as
            // fields.
            showSourceDialog();
        }
    }
}
