/*
 * Gallery screen that lists the app's saved images in a two-column grid and opens a zoom dialog
 * per image with share and delete buttons. loadImages fills imagePaths and builds the adapter, and
 * a tap opens showImageZoomDialog, which decodes the file and starts subscribeShare. That step
 * writes the bitmap to a cache file on an io thread and sets shareReady on the main thread, which
 * shareImage checks before sending. Deleting removes the file, the list entry and the adapter row,
 * and switches to the empty layout with a native ad when none remain. Storage permission results
 * either reload the list or explain the refusal.
 */
package com.melsano.couple.photo.suit.editor.altyactivities;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;
import com.melsano.couple.photo.suit.editor.R;
import com.melsano.couple.photo.suit.editor.adapters.FolderAdapter;
import com.melsano.couple.photo.suit.editor.altymodels.WrapContentGridLayoutManager;
import com.melsano.couple.photo.suit.editor.helper.AppUtils;
import com.melsano.couple.photo.suit.editor.helper.Constants;
import com.melsano.couple.photo.suit.editor.listener.RecyclerTouchListener;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.observers.DisposableObserver;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Objects;

public class altyShareActivity extends AppCompatActivity {

    RecyclerView recyclerView;
    RelativeLayout noFavoritesLayout;
    AppUtils helper;
    View rootView;
    FolderAdapter adapter;
    /**
     * Positions here match adapter positions; showImageZoomDialog and deleteImage index into it,
     * and loadImages replaces the whole list.
     */
    ArrayList<String> imagePaths = new ArrayList<>();
    private AdView adView;
    /**
     * Set only by the banner's onAdLoaded, after which loadImages stops requesting the banner
     * again.
     */
    private boolean adShown = false;
    private LinearLayout bannerContainer;
    private RelativeLayout mainLayout;
    private final CompositeDisposable disposables = new CompositeDisposable();
    /**
     * Set once the share file holds the open zoom dialog's image; cleared when a dialog opens, so
     * the share button never sends an earlier image or a file still being written.
     */
    private boolean shareReady = false;

    /**
     * onNext copies the emitted flag into shareReady; onError only shows a toast, so shareReady
     * keeps the false that subscribeShare set before subscribing.
     */
    private DisposableObserver<Boolean> createShareObserver() {
        return new DisposableObserver<Boolean>() {
            @Override
            public void onComplete() {
            }

            @Override
            public void onError(Throwable e) {
                helper.showToast(getString(R.string.something_went_wrong));
            }

            @Override
            public void onNext(Boolean aBoolean) {
                Log.d("onNext", "onNext: ");
                shareReady = aBoolean;
            }
        };
    }

    private Observable<Boolean> createShareObservable(Bitmap bitmap) {
        // A single true goes through the map, which performs the file write; subscribeShare moves
        // that work onto the io scheduler.
        return Observable.just(true).map(new ShareBitmapSaveFunction(this, bitmap));
    }

    /**
     * Overwrites images/share.png in the cache dir. A failed write is thrown on, so it reaches the
     * observer's onError and the share stays off.
     */
    private Boolean saveBitmapToCache(Bitmap bitmap, Boolean success) {
        try {
            File cachePath = new File(getCacheDir(), "images");
            // The mkdirs result is not checked; if the directory is missing the stream constructor
            // throws and the RuntimeException below carries that failure.
            cachePath.mkdirs();
            FileOutputStream stream = new FileOutputStream(cachePath + "/share.png");
            boolean written = bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            stream.close();
            // compress reports a failed write, such as a full disk, only by returning false.
            if (!written)
                throw new IOException("share.png not written");
        } catch (Exception e) {
            // Wrapping in an unchecked exception lets the error leave the Rx map function and
            // reach onError.
            throw new RuntimeException(e);
        }
        return success;
    }

    /**
     * Sends images/share.png once subscribeShare has written the open dialog's image to it. Before
     * that, or when the image could not be decoded or written, the user is told it went wrong.
     */
    private void shareImage(View view) {
        File cachePath1 = new File(getCacheDir(), "images");
        File newFile = new File(cachePath1, "share.png");
        Uri contentUri = Uri.fromFile(newFile);
        if (shareReady) {
            try {
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("image/png");
                // The authority is the package name plus ".provider"; any exception from building
                // this URI or starting the chooser ends in the no_app_found toast.
                contentUri = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider", newFile);
                shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
                startActivity(Intent.createChooser(shareIntent, getString(R.string.share_img)));
            } catch (Exception e) {
                helper.showToast(getString(R.string.no_app_found));
            }
        } else {
            helper.showToast(getString(R.string.something_went_wrong));
        }
    }

    /**
     * OK runs deleteImage; Cancel dismisses the zoom dialog as well, since dialog here is the zoom
     * dialog, not the alert.
     */
    private void showDeleteConfirm(int index, Dialog dialog, View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.delete_like);
        builder.setTitle(R.string.delete);
        builder.setCancelable(true);
        builder.setPositiveButton(R.string.ok, (dialogInterface, which) -> deleteImage(index, dialog, dialogInterface, which));
        builder.setNegativeButton(R.string.cancel, (dialogInterface, which) -> dialog.dismiss());
        builder.show();
    }

    /**
     * The file is deleted before the list entry is removed, and index is the position the zoom
     * dialog was opened with. Exceptions are swallowed; an error from the outer block skips the
     * dismiss of the zoom dialog.
     */
    private void deleteImage(int index, Dialog dialog, DialogInterface dialogInterface, int which) {
        try {
            File fileForDelete = new File(imagePaths.get(index));
            fileForDelete.delete();
            try {
                if (imagePaths != null && imagePaths.size() > 0) {
                    imagePaths.remove(index);
                    adapter.notifyItemRemoved(index);
                    // Later rows are rebound so that their bound positions shift down by one along
                    // with the list.
                    adapter.notifyItemRangeChanged(index, adapter.getItemCount());
                    // Last image gone: the same empty state that loadImages shows for an empty
                    // folder.
                    if (imagePaths.size() <= 0) {
                        setBannerAdVisible(false);
                        helper.loadNativeAd(this, mainLayout, "folder");
                        recyclerView.setVisibility(View.GONE);
                        noFavoritesLayout.setVisibility(View.VISIBLE);
                    }
                }
            } catch (Exception ex) {
            }
            dialog.dismiss();
        } catch (Exception ex) {
        }
    }

    private void requestStoragePermission(DialogInterface dialog, int which) {
        dialog.cancel();
        // The answer arrives in onRequestPermissionsResult under storageRequestCode.
        ActivityCompat.requestPermissions(this, Constants.storagePermissions, Constants.storageRequestCode);
    }

    private void onPermissionCancelled(DialogInterface dialog, int which) {
        dialog.cancel();
        // Refusing the rationale closes this screen.
        finish();
    }

    /**
     * bannerContainer is hidden in both branches; only adView's visibility differs. The listener
     * flips adShown once a banner loads, so later reloads skip requesting another one.
     */
    private void setBannerAdVisible(boolean visible) {
        if (visible) {
            adView.loadAd(AppUtils.buildAdRequest());
            adView.setVisibility(View.VISIBLE);
            bannerContainer.setVisibility(View.GONE);
            adView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    adShown = true;
                    super.onAdLoaded();
                }
            });
        } else {
            adView.setVisibility(View.GONE);
            bannerContainer.setVisibility(View.GONE);
        }
    }

    private void showImageZoomDialog(int position) {
        Dialog dialog = new Dialog(this);
        // Feature 1 is Window.FEATURE_NO_TITLE, so the dialog shows no title bar.
        dialog.requestWindowFeature(1);
        Objects.requireNonNull(dialog.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
        dialog.setContentView(R.layout.altysaveimagezoom);
        ImageView imageView = dialog.findViewById(R.id.imageView1);
        // decodeFile returns null for an unreadable file; the image view is then empty and
        // subscribeShare leaves sharing off.
        Bitmap myBitmap = BitmapFactory.decodeFile(imagePaths.get(position));
        imageView.setImageBitmap(myBitmap);
        if (!dialog.isShowing()) {
            dialog.show();
        }

        dialog.findViewById(R.id.img_share).setOnClickListener(this::shareImage);
        dialog.findViewById(R.id.img_delete).setOnClickListener(view -> showDeleteConfirm(position, dialog, view));
        // OutOfMemoryError is caught as well, so a failure to start the share stream never closes
        // the dialog or the screen.
        try {
            subscribeShare(myBitmap);
        } catch (Exception | OutOfMemoryError ignored) {
        }
    }

    /**
     * The observer is added to disposables, which onDestroy calls dispose() on.
     */
    private void subscribeShare(Bitmap bitmap) {
        shareReady = false;
        if (bitmap != null) {
            DisposableObserver<Boolean> observer = createShareObserver();
            createShareObservable(bitmap)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(observer);
            // Tracking the observer lets onDestroy stop delivery of a write that finishes after
            // the screen is gone.
            disposables.add(observer);
        }
    }

    /**
     * Called from ShareBitmapSaveFunction on the io thread; a write failure leaves this method as
     * a RuntimeException.
     */
    public Boolean saveForShare(Bitmap bitmap, Boolean success) {
        saveBitmapToCache(bitmap, success);
        return success;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == Constants.pickRequestCode) {
            // 0 is PackageManager.PERMISSION_GRANTED; only the first storage permission is checked
            // before reloading.
            if (ContextCompat.checkSelfPermission(this, Constants.storagePermissions[0]) == 0) {
                loadImages();
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.altyactivity_share);
        AppUtils.logModuleOpened("Folder Activity");
        recyclerView = findViewById(R.id.rv_saved_images);
        noFavoritesLayout = findViewById(R.id.ll_nofav);
        mainLayout = findViewById(R.id.relativeMain);
        adView = findViewById(R.id.adView);
        bannerContainer = findViewById(R.id.banner_container);
        helper = new AppUtils(this);
        rootView = findViewById(android.R.id.content);
        // Called without a permission check; if listing fails, the exception is caught inside
        // loadImages.
        loadImages();
    }

    @Override
    protected void onDestroy() {
        try {
            if (adView != null) {
                adView.destroy();
            }

            // Disposing stops pending share observers from updating shareReady or showing toasts
            // after destruction.
            disposables.dispose();
            helper.dismissDialog();
            super.onDestroy();
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == Constants.storageRequestCode) {
            // Starts false so an empty grantResults, as from an interrupted request, counts as a
            // denial; the loop stops at the first denied entry.
            boolean allGranted = false;
            for (int granted : grantResults) {
                if (granted == PackageManager.PERMISSION_GRANTED) {
                    allGranted = true;
                } else {
                    allGranted = false;
                    break;
                }
            }

            if (allGranted) {
                loadImages();
                return;
            }

            // Both storagePermissions[0] and [1] are read, so the array needs at least two
            // entries. When neither may show a rationale only a message appears; otherwise a
            // dialog offers to ask again or leave.
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Constants.storagePermissions[0]) &&
                    !ActivityCompat.shouldShowRequestPermissionRationale(this, Constants.storagePermissions[1])) {
                if (rootView != null) {
                    helper.showSnackbar(rootView, getString(R.string.unable_to_get_permission));
                } else {
                    helper.showToast(getString(R.string.unable_to_get_permission));
                }
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(getString(R.string.need_storage_permission));
                builder.setMessage(getString(R.string.app_need_storage_permission));
                builder.setPositiveButton(getString(R.string.grant), (dialog, which) -> requestStoragePermission(dialog, which));
                builder.setNegativeButton(getString(R.string.cancel), (dialog, which) -> onPermissionCancelled(dialog, which));
                builder.show();
            }
        }
    }

    public void loadImages() {

        try {
            // If listing throws, imagePaths keeps its previous contents and the rest of the method
            // works on them.
            imagePaths = helper.listImagePaths(helper.getAppImageDirectory());
        } catch (Exception e) {
        }

        if (imagePaths != null && imagePaths.size() > 0) {
            if (!adShown) {
                setBannerAdVisible(true);
            }
            boolean firstLoad = adapter == null;
            // A fresh adapter is built on every load, so it always wraps the current list object.
            adapter = new FolderAdapter(this, imagePaths);
            recyclerView.setVisibility(View.VISIBLE);
            recyclerView.setAdapter(adapter);
            recyclerView.setLayoutManager(new WrapContentGridLayoutManager(this, 2));
            // Added on the first load only; it reads the current list, so it serves every reload.
            if (firstLoad)
                recyclerView.addOnItemTouchListener(new RecyclerTouchListener(this, recyclerView, new RecyclerTouchListener.ItemClickListener() {
                    @Override
                    public void onClick(View view, int position) {
                        // position indexes imagePaths as it is when tapped, so rows removed by
                        // deleteImage stay in step.
                        showImageZoomDialog(position);
                    }

                    @Override
                    public void onLongClick(View view, int position) {

                    }
                }));
        } else {
            // Empty or null list: banner hidden, native ad loaded into mainLayout and the empty
            // layout shown in place of the grid.
            setBannerAdVisible(false);
            helper.loadNativeAd(this, mainLayout, "folder");
            recyclerView.setVisibility(View.GONE);
            noFavoritesLayout.setVisibility(View.VISIBLE);
        }
    }
}
