/*
 * Hosts the final editing screen: it loads the working image from Constants.editedImagePath and
 * shows two five-button grids, a header row (focus, oil paint, cartoon, mosaic, reset) and a
 * bottom row (sticker, text, doodle, save, folder). Oil and cartoon stay locked until a rewarded
 * video stores "true" in that feature's preferences; the rewarded callback then replays the same
 * header position. Actions that go on to another screen or filter the working file can first
 * flatten the editor view, overlays included, into a PNG through saveAndProceed, which checks
 * storage permission and records pendingAction. saveBitmapToFile then writes the image and
 * branches on pendingAction to open the next screen, run the oil or cartoon pass, or report the
 * save. Results sent back through the bitmap callbacks replace the image on screen and are saved
 * again under the "filterApplied" tag.
 */
package com.melsano.couple.photo.suit.editor.altyactivities;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.InterstitialAd;
import com.melsano.couple.photo.suit.editor.MediaScanQueue;
import com.melsano.couple.photo.suit.editor.R;
import com.melsano.couple.photo.suit.editor.altyeditor.EditorManager;
import com.melsano.couple.photo.suit.editor.altyeditor.EditorView;
import com.melsano.couple.photo.suit.editor.altyeditor.OverlayType;
import com.melsano.couple.photo.suit.editor.altyeditor.TextArtView;
import com.melsano.couple.photo.suit.editor.altyeditor.clipart.ClipArtView;
import com.melsano.couple.photo.suit.editor.altyfragments.AddTextDialogFragment;
import com.melsano.couple.photo.suit.editor.altyfragments.StickerEmojiBottomSheet;
import com.melsano.couple.photo.suit.editor.altymodels.ButtonModel;
import com.melsano.couple.photo.suit.editor.altymodels.JSONResponse;
import com.melsano.couple.photo.suit.editor.adapters.ButtonAdapter;
import com.melsano.couple.photo.suit.editor.adapters.FirstHeaderAdapter;
import com.melsano.couple.photo.suit.editor.listener.ActionCallback;
import com.melsano.couple.photo.suit.editor.listener.BitmapCallback;
import com.melsano.couple.photo.suit.editor.listener.BitmapConsumer;
import com.melsano.couple.photo.suit.editor.listener.BitmapListener;
import com.melsano.couple.photo.suit.editor.listener.BitmapSink;
import com.melsano.couple.photo.suit.editor.listener.ItemListener;
import com.melsano.couple.photo.suit.editor.listener.RecyclerTouchListener;
import com.melsano.couple.photo.suit.editor.listener.StringCallback;
import com.melsano.couple.photo.suit.editor.helper.AppUtils;
import com.melsano.couple.photo.suit.editor.helper.Constants;
import com.melsano.couple.photo.suit.editor.helper.ScreenRatio;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class altyFinalActivity extends AppCompatActivity implements BitmapCallback, ItemListener, StringCallback, BitmapSink, ActionCallback, BitmapConsumer, BitmapListener {

    /**
     * Static, so it outlives this activity instance. onCreate sets it to the decoded working
     * image, and reset (header position 4) puts it back on screen.
     */
    public static Bitmap originalBitmap = null;
    /**
     * Set only by the four "Yes" confirm handlers, from the working file, and set to null before
     * the blur and mosaic flows start.
     */
    public static Bitmap tempBitmap = null;
    /**
     * The three mode strings are compared case-insensitively with pendingMode to choose which
     * unlock flag to write and which header position to replay.
     */
    public static String oilMode = "oil";
    public static String toonMode = "toon";
    public static String hueMode = "hue";
    public static ArrayList<Uri> imageUris = new ArrayList<>();
    /**
     * openMosaicActivity appends the working file's absolute path on every call, so the list gains
     * a repeat entry each time mosaic is opened.
     */
    public static ArrayList<String> savedFilePaths = new ArrayList<>();
    private RecyclerView headerList;
    private RecyclerView bottomList;
    private EditorView editorView;
    private EditorManager editorManager;
    private View rootView;
    private ButtonAdapter headerAdapter;
    private FirstHeaderAdapter bottomAdapter;
    public InterstitialAd interstitialAd;
    private com.google.android.gms.ads.rewarded.RewardedAd rewardedAd;
    /**
     * appPrefs holds one boolean, keyed by storagePermissions[0], that saveAndProceed sets after
     * its first permission prompt. Each of the other three is a preferences file named after its
     * feature key and holds that feature's "true" unlock string.
     */
    private SharedPreferences appPrefs,oilPrefs,toonPrefs,huePrefs;
    private AppUtils uiHelper;
    /**
     * Set to the oil or toon mode when the header item is tapped and again just before a video is
     * shown. The rewarded callback reads it to know which flag to write and which item to rerun.
     */
    public String pendingMode = "";
    private ScreenRatio screenRatio;
    /**
     * Both lists are cleared and refilled on every refreshMenus call, so the adapters always get
     * the same five entries in a fixed order.
     */
    private final List<ButtonModel> headerItems = new ArrayList<>();
    private final List<ButtonModel> bottomItems = new ArrayList<>();
    private int nextViewId = 0;
    /**
     * Kept so clearSelections can hide every overlay's controls. The close and remove listeners
     * prune editorManager.views only, not these lists.
     */
    private final ArrayList<ClipArtView> clipArts = new ArrayList<>();
    private final ArrayList<TextArtView> textArts = new ArrayList<>();
    /**
     * The tag most recently passed to saveAndProceed. A permission grant replays it, and
     * saveBitmapToFile reads it to decide what follows the write.
     */
    private String pendingAction = "";
    /**
     * These become true when an oil or cartoon result is put on screen, and only reset sets them
     * back to false. While either is true, focus, doodle, mosaic and the other filter ask whether
     * to bake the screen into the file first.
     */
    private boolean oilApplied = false;
    private boolean toonApplied = false;
    /**
     * One callback instance serves both watch-video handlers. pendingMode, not the callback, tells
     * the oil and cartoon cases apart.
     */
    private final com.google.android.gms.ads.rewarded.RewardedAdCallback rewardedCallback = new com.google.android.gms.ads.rewarded.RewardedAdCallback() {
        @Override
        public void onRewardedAdClosed() {
            // After onRewardedAdClosed(), the chosen feature is run again through the same header
            // positions the menu uses: oil 1, toon 2, hue 3. These numbers must follow the order in
            // buildHeaderMenu.
            super.onRewardedAdClosed();
            // An empty pendingMode means no feature was chosen, so closing the ad does nothing.
            if(pendingMode.equalsIgnoreCase("")){

            }
            else {
                if(pendingMode.equalsIgnoreCase(oilMode)){
                    // The preference objects are assigned in onCreate, so these null checks only
                    // matter if the ad closes before onCreate has run. Any exception from the
                    // replay is dropped here, and onMenuItemSelected also catches its own.
                    if(oilPrefs != null) {
                        try {
                            onMenuItemSelected(1, Constants.positionTop);
                        } catch(Exception e) {

                        }
                    }
                }
                if(pendingMode.equalsIgnoreCase(toonMode)){
                    if(toonPrefs != null) {
                        try {
                            onMenuItemSelected(2, Constants.positionTop);
                        } catch(Exception e) {

                        }
                    }
                }
                if(pendingMode.equalsIgnoreCase(hueMode)){
                    if(huePrefs != null) {
                        try {
                            onMenuItemSelected(3, Constants.positionTop);
                        } catch(Exception e) {

                        }
                    }
                }
            }
        }

        // Only passes through to super. No flag is written, so the item stays locked and the user
        // can tap it again.
        @Override
        public void onRewardedAdFailedToShow(int adError) {
            super.onRewardedAdFailedToShow(adError);
        }

        @Override
        public void onRewardedAdOpened() {
            super.onRewardedAdOpened();
        }

        @Override
        public void onUserEarnedReward(com.google.android.gms.ads.rewarded.RewardItem rewardItem) {
            // onUserEarnedReward() stores the string "true" under the feature's key, in the
            // preferences file of the same name. The menu treats only a case-insensitive "true" as
            // unlocked.
            if(pendingMode.equalsIgnoreCase("")){

            }
            else {
                if(pendingMode.equalsIgnoreCase(oilMode)){
                    if(oilPrefs != null) {
                        try {
                            // apply() updates the in-memory preferences at once and writes to disk
                            // later, so the getString check made when the item is replayed already
                            // sees "true". If no reward is earned, the replay finds no "true" and
                            // shows the unlock dialog again.
                            SharedPreferences.Editor editor = oilPrefs.edit();
                            editor.putString(Constants.oilType, "true");
                            editor.apply();
                        } catch(Exception e) {

                        }
                    }
                }
                if(pendingMode.equalsIgnoreCase(toonMode)){
                    if(toonPrefs != null) {
                        try {
                            SharedPreferences.Editor editor = toonPrefs.edit();
                            editor.putString(Constants.toonType, "true");
                            editor.apply();
                        } catch(Exception e) {

                        }
                    }
                }
                if(pendingMode.equalsIgnoreCase(hueMode)){
                    if(huePrefs != null) {
                        try {
                            SharedPreferences.Editor editor = huePrefs.edit();
                            editor.putString(Constants.hueType, "true");
                            editor.apply();
                        } catch(Exception e) {

                        }
                    }
                }
            }
        }
    };
    // Opens the app settings and retries the pending action once storage permission is granted
    private final ActivityResultLauncher<Intent> settingsLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), result -> onStoragePermissionResult(result));

    /**
     * "Yes" on the focus prompt. It reloads tempBitmap from editedImagePath when the file decodes, then
     * saves the editor view. The blur screen opens only after that save succeeds.
     */
    private void onFocusConfirm(DialogInterface dialog, int which) {
        // The file is decoded before saveAndProceed writes to it, so tempBitmap holds the working
        // image as it was before the overlays are baked in.
        String key_url = Constants.editedImagePath;
        String filePath = new File(key_url).getPath();
        // getPath() is empty only when editedImagePath itself is empty. A file that fails to decode
        // leaves tempBitmap unchanged.
        if (!filePath.isEmpty()) {
            Bitmap bitmap = BitmapFactory.decodeFile(filePath);
            if (bitmap != null) {
                tempBitmap = bitmap;
            }
        }
        // The "focus" tag makes saveBitmapToFile open the blur screen after a successful write. If
        // permission is missing, the tag is kept and replayed once permission is granted.
        saveAndProceed("focus");
    }

    /**
     * Cancels the unlock dialog first, whatever happens next, so the user is never left on it
     * after tapping watch.
     */
    private void onToonWatchVideo(Dialog dialog, View v) {
        if (dialog.isShowing())
            dialog.cancel();
        if (uiHelper.isNetworkAvailable()) {
            // A video is shown only when rewardedAd exists and passes its isLoaded() check.
            // Otherwise a new load is started and the user is told no video is available.
            if (rewardedAd == null || !rewardedAd.isLoaded()) {
                loadRewardedAd();
                uiHelper.showToast(getString(R.string.no_video_available));
            } else {
                // Set just before show() so that both callbacks see the cartoon mode, even if
                // another item changed pendingMode in the meantime.
                pendingMode = toonMode;
                rewardedAd.show(this, rewardedCallback);
            }
        } else {
            uiHelper.showToast(getString(R.string.no_internet));
        }
        // Rebuilding the menus clears the header highlight left by the tap in every branch: no
        // network, no video, or video shown.
        refreshMenus();
    }

    /**
     * Uses the default text entity from getDefaultTextArt("") and lets the user's text, colour and
     * typeface override it.
     */
    private void addDefaultTextArt(String text, int color, Typeface typeface) {
        addTextArt(JSONResponse.getDefaultTextArt(""), text, color, typeface);
    }

    /**
     * Same bake as the focus "Yes" branch, but the "filter" tag makes saveBitmapToFile open the
     * doodle screen after the write.
     */
    private void onFilterConfirm(DialogInterface dialog, int which) {
        String key_url = Constants.editedImagePath;
        String filePath = new File(key_url).getPath();
        if (!filePath.isEmpty()) {
            Bitmap bitmap = BitmapFactory.decodeFile(filePath);
            if (bitmap != null) {
                tempBitmap = bitmap;
            }
        }
        saveAndProceed("filter");
    }

    /**
     * "No" on the doodle prompt: the doodle screen opens on whatever the working file already
     * holds, without the overlays or filter now on screen.
     */
    private void onOpenNeonBrush(DialogInterface dialog, int which) {
        dialog.dismiss();
        startActivity(new Intent(altyFinalActivity.this, NeonBrushActivity.class));
    }

    /**
     * "No" on the focus prompt: the blur screen opens without baking, so tempBitmap stays null
     * from the reset in onMenuItemSelected.
     */
    private void onOpenBlur(DialogInterface dialog, int which) {
        dialog.dismiss();
        startActivity(new Intent(altyFinalActivity.this, altyBlurActivity.class));
    }

    /**
     * After the write, the "oil" tag makes saveBitmapToFile run the oil pass on the freshly saved
     * file and then clear the overlays, which are now part of that image.
     */
    private void onOilConfirm(DialogInterface dialog, int which) {
        String key_url = Constants.editedImagePath;
        String filePath = new File(key_url).getPath();
        if (!filePath.isEmpty()) {
            Bitmap bitmap = BitmapFactory.decodeFile(filePath);
            if (bitmap != null) {
                tempBitmap = bitmap;
            }
        }
        saveAndProceed("oil");
    }

    /**
     * "No" branch of the oil prompt. It filters the image file at editedImagePath as it stands, without
     * first saving the overlays into it.
     */
    private void applyOilInBackground(DialogInterface dialog, int which) {
        dialog.dismiss();
        uiHelper.showProgress(getString(R.string.please_wait));
        Thread th = new Thread() {
            public void run() {
                try {
                    // An interrupt only ends the 500 ms pause early. The filter work sits in
                    // finally, so it runs either way.
                    Thread.sleep(500L);
                } catch (InterruptedException e) {
                } finally {
                    String key_url = Constants.editedImagePath;
                    String filePath = new File(key_url).getPath();
                    Bitmap bitmap = BitmapFactory.decodeFile(filePath);
                    // GPUImage applies the Kuwahara filter with radius 5 and produces the output
                    // bitmap on this background thread. The result is handed to the UI thread,
                    // because the image view may only be changed there.
                    jp.co.cyberagent.android.gpuimage.GPUImage gpuImage = new jp.co.cyberagent.android.gpuimage.GPUImage(altyFinalActivity.this);
                    gpuImage.setFilter(new jp.co.cyberagent.android.gpuimage.filter.GPUImageKuwaharaFilter(5));
                    gpuImage.setImage(bitmap);
                    Bitmap outputBitmap = gpuImage.getBitmapWithFilterApplied();
                    if (editorView != null && outputBitmap != null) {
                        runOnUiThread(() -> applyResult(outputBitmap));
                    }
                }
            }

            private void applyResult(Bitmap result) {
                // Unlike the after-save version, the overlays stay in place, so they now sit on
                // top of a filtered copy of the un-baked file.
                oilApplied = true;
                editorView.getSource().setImageBitmap(result);
                uiHelper.dismissDialog();
                refreshMenus();
            }
        };
        th.start();
    }

    /**
     * Menus are refreshed before the dialog closes, so the oil highlight is cleared even though
     * nothing was applied.
     */
    private void onOilCancel(Dialog dialog, View v) {
        refreshMenus();
        if (dialog.isShowing())
            dialog.cancel();
    }

    /**
     * Mirrors the cartoon handler: with a network connection and a loaded video it sets the oil
     * mode and shows the video; otherwise it starts a load or reports that there is no connection.
     */
    private void onOilWatchVideo(Dialog dialog, View v) {
        if (dialog.isShowing())
            dialog.cancel();
        if (uiHelper.isNetworkAvailable()) {
            if (rewardedAd == null || !rewardedAd.isLoaded()) {
                loadRewardedAd();
                uiHelper.showToast(getString(R.string.no_video_available));
            } else {
                pendingMode = oilMode;
                rewardedAd.show(this, rewardedCallback);
            }
        } else {
            uiHelper.showToast(getString(R.string.no_internet));
        }
        refreshMenus();
    }

    /**
     * After the write, the "toon" tag makes saveBitmapToFile run the cartoon pass on the saved
     * file and then clear the overlays.
     */
    private void onToonConfirm(DialogInterface dialog, int which) {
        String key_url = Constants.editedImagePath;
        String filePath = new File(key_url).getPath();
        if (!filePath.isEmpty()) {
            Bitmap bitmap = BitmapFactory.decodeFile(filePath);
            if (bitmap != null) {
                tempBitmap = bitmap;
            }
        }
        saveAndProceed("toon");
    }

    /**
     * "No" branch of the cartoon prompt. It works like the oil branch: the pass reads editedImagePath,
     * not the image on screen.
     */
    private void applyToonInBackground(DialogInterface dialog, int which) {
        dialog.dismiss();
        uiHelper.showProgress(getString(R.string.please_wait));
        Thread th = new Thread() {
            public void run() {
                try {
                    Thread.sleep(500L);
                } catch (InterruptedException e) {
                } finally {
                    String key_url = Constants.editedImagePath;
                    String filePath = new File(key_url).getPath();
                    Bitmap bitmap = BitmapFactory.decodeFile(filePath);
                    jp.co.cyberagent.android.gpuimage.GPUImage gpuImage = new jp.co.cyberagent.android.gpuimage.GPUImage(altyFinalActivity.this);
                    // GPUImageToonFilter takes an edge threshold of 0.5 and 10 quantization
                    // levels, the same values used in every cartoon path in this class.
                    gpuImage.setFilter(new jp.co.cyberagent.android.gpuimage.filter.GPUImageToonFilter(0.5f, 10.0f));
                    gpuImage.setImage(bitmap);
                    Bitmap outputBitmap = gpuImage.getBitmapWithFilterApplied();
                    if (editorView != null && outputBitmap != null) {
                        runOnUiThread(() -> applyResult(outputBitmap));
                    }
                }
            }

            private void applyResult(Bitmap result) {
                // Sets toonApplied, so a later oil, focus, doodle or mosaic tap will ask whether
                // to bake this result first.
                toonApplied = true;
                editorView.getSource().setImageBitmap(result);
                uiHelper.dismissDialog();
                refreshMenus();
            }
        };
        th.start();
    }

    /**
     * Clears the cartoon highlight before closing. The lock stays as it was.
     */
    private void onToonCancel(Dialog dialog, View v) {
        refreshMenus();
        if (dialog.isShowing())
            dialog.cancel();
    }

    /**
     * Reached from the mosaic prompt. After the write, the "hue" tag makes saveBitmapToFile call
     * openMosaicActivity.
     */
    private void onHueConfirm(DialogInterface dialog, int which) {
        String key_url = Constants.editedImagePath;
        String filePath = new File(key_url).getPath();
        if (!filePath.isEmpty()) {
            Bitmap bitmap = BitmapFactory.decodeFile(filePath);
            if (bitmap != null) {
                tempBitmap = bitmap;
            }
        }
        saveAndProceed("hue");
    }

    /**
     * Places a sticker bitmap as a movable overlay and tracks it both in clipArts and in
     * editorManager.views.
     */
    private void addClipArt(JSONResponse.ClipArtEntity clipArtEntity, Bitmap bitmap) {
        // Needs screenRatio, which is built in the task posted from onCreate once the editor view
        // has been laid out.
        ClipArtView clipArtView = new ClipArtView(altyFinalActivity.this, screenRatio);
        clipArtView.bind(clipArtEntity, bitmap, Constants.stickerType, "");
        // Pre-increment, so the first overlay gets id 1. Ids are unique within this activity and
        // are the only key used to find an overlay in views when it is removed.
        clipArtView.setId(++this.nextViewId);
        clipArts.add(clipArtView);
        // The view is both attached through editorManager and counted in editorManager.views. That
        // list's size drives the "bake first?" prompts, so each open overlay keeps triggering
        // them.
        editorManager.addExistingView(clipArtView, OverlayType.IMAGE);
        editorManager.views.add(clipArtView);
        // Closing detaches the view from its parent and then drops the entry whose id matches,
        // which relies on the unique id set above.
        clipArtView.setOnClipArtListener(new ClipArtView.ClipArtListener() {
            @Override
            public void onClose(View v) {
                ((ViewGroup) v.getParent()).removeView(v);
                if (editorManager.views.size() > 0) {
                    for (int i = 0; i < editorManager.views.size(); i++) {
                        if (editorManager.views.get(i).getId() == v.getId()) {
                            editorManager.views.remove(i);
                        }
                    }
                }
            }

            @Override
            public void onSelect(View v) {
            }
        });
        // Tapping a sticker raises it above the other overlays, so the later one is drawn on top
        // when the view is captured.
        clipArtView.setOnClickListener(v -> {
            clipArtView.bringToFront();
        });
    }

    /**
     * Places a text overlay with the given text, the colour from the text dialog, and the typeface,
     * and tracks it like a clip art.
     */
    private void addTextArt(JSONResponse.TextArtEntity textArtEntity, String text, int color, Typeface typeface) {
        TextArtView textArtView = new TextArtView(altyFinalActivity.this, screenRatio);
        textArtView.bindEntity(textArtEntity, text, color, typeface, 1);
        // Shares the same counter as clip art, so text and sticker ids never collide.
        textArtView.setId(++this.nextViewId);
        textArts.add(textArtView);
        editorManager.addExistingView(textArtView, OverlayType.IMAGE);
        editorManager.views.add(textArtView);
        textArtView.setOnClickListener(v -> {
            onTextArtClick(v);
        });
        textArtView.setOnTextArtListener(new TextArtView.TextArtListener() {
            @Override
            public void onRemoved(View v) {
                // Unlike clip art's onClose, this does not detach the view from its parent. It
                // only removes the entry with the matching id from editorManager.views.
                if (editorManager.views.size() > 0) {
                    for (int i = 0; i < editorManager.views.size(); i++) {
                        if (editorManager.views.get(i).getId() == v.getId()) {
                            editorManager.views.remove(i);
                        }
                    }
                }
            }

            @Override
            public void onEditRequested(View v, String currentText, int currentColor, Typeface typeface) {
                // Opens the text dialog prefilled with the overlay's current text, colour and
                // typeface. The chosen style is applied to this same view, and any exception from
                // that is dropped.
                AddTextDialogFragment.newInstance(altyFinalActivity.this, currentText, currentColor, typeface)
                        .setTextInputListener((t, c, tf) -> {
                            try {
                                textArtView.applyTextStyle(t, c, tf, 1);
                            } catch (Exception ex) {
                            }
                        });
            }
        });
    }

    /**
     * "No" on the mosaic prompt: mosaic opens on the working file without baking the screen.
     */
    private void onSkipMosaic(DialogInterface dialog, int which) {
        dialog.dismiss();
        openMosaicActivity();
    }

    /**
     * Deselects every clip art and text overlay. It also relies on every view from
     * editorManager.getEmojiViews() containing fl_border and iv_close.
     */
    private void clearSelections() {
        // Clip art is deselected through selected and text art through controlsVisible. Both also
        // have their controls hidden, so nothing of the selection shows in a capture.
        if (clipArts != null && clipArts.size() > 0) {
            for (int i = 0; i < clipArts.size(); i++) {
                if (clipArts.get(i) != null) {
                    clipArts.get(i).selected = false;
                    clipArts.get(i).hideControls();
                }
            }
        }
        if (textArts != null && textArts.size() > 0) {
            for (int i = 0; i < textArts.size(); i++) {
                if (textArts.get(i) != null) {
                    textArts.get(i).controlsVisible = false;
                    textArts.get(i).hideControls();
                }
            }
        }
        if (editorManager != null) {
            // Views from getEmojiViews have their close icon hidden and their border background
            // removed by setting it to 0.
            ArrayList<View> updatedAddedViews = editorManager.getEmojiViews();
            if (updatedAddedViews != null && updatedAddedViews.size() > 0) {
                for (int i = 0; i < updatedAddedViews.size(); i++) {
                    View view = updatedAddedViews.get(i);
                    FrameLayout flBorder = view.findViewById(R.id.fl_border);
                    ImageView imgClose = view.findViewById(R.id.iv_close);
                    imgClose.setVisibility(View.INVISIBLE);
                    flBorder.setBackgroundResource(0);
                }
            }
        }
    }

    /**
     * Selection positions are static on both adapter classes. Setting them to -1 before rebuilding
     * leaves neither grid with a highlighted button.
     */
    private void refreshMenus() {
        ButtonAdapter.setSelectedPosition(-1);
        FirstHeaderAdapter.setSelectedPosition(-1);
        buildHeaderMenu();
        buildBottomMenu();
    }

    /**
     * The result code is ignored; only the current permission state counts. So coming back from
     * settings with storage granted replays pendingAction, and any other return does nothing.
     */
    private void onStoragePermissionResult(ActivityResult result) {
        if (ContextCompat.checkSelfPermission(this, Constants.storagePermissions[0]) == PackageManager.PERMISSION_GRANTED) {
            saveAndProceed(pendingAction);
        }
    }

    /**
     * Order sets the positions used in onMenuItemSelected for positionBottom.
     */
    private void buildBottomMenu() {
        if (bottomItems.size() > 0)
            bottomItems.clear();
        bottomItems.add(new ButtonModel(getString(R.string.sticker), "", R.drawable.sticker_btn));
        bottomItems.add(new ButtonModel(getString(R.string.text), "", R.drawable.ic_text));
        bottomItems.add(new ButtonModel(getString(R.string.doodle), "", R.drawable.ic_brush));
        bottomItems.add(new ButtonModel(getString(R.string.save), "", R.drawable.save_btn));
        bottomItems.add(new ButtonModel(getString(R.string.folder), "", R.drawable.folder_btn));
        // Checked before the adapter is replaced below, because afterwards bottomAdapter is never
        // null.
        boolean firstBuild = bottomAdapter == null;
        bottomAdapter = new FirstHeaderAdapter(this, bottomItems);
        bottomList.setAdapter(bottomAdapter);
        // Five columns hold all five items in a single row.
        bottomList.setLayoutManager(new GridLayoutManager(this, 5));
        // Added on the first build only; it reads the current adapters, so it serves every rebuild.
        if (firstBuild)
            bottomList.addOnItemTouchListener(new RecyclerTouchListener(this, bottomList, new RecyclerTouchListener.ItemClickListener() {
                @Override
                public void onClick(View view, int position) {
                    // Tapping the bottom row clears the header highlight, highlights this button,
                    // redraws both grids and then runs the action.
                    ButtonAdapter.setSelectedPosition(-1);
                    FirstHeaderAdapter.setSelectedPosition(position);
                    headerAdapter.notifyDataSetChanged();
                    bottomAdapter.notifyDataSetChanged();
                    onMenuItemSelected(position, Constants.positionBottom);
                }

                @Override
                public void onLongClick(View view, int position) {
                }
            }));
    }

    /**
     * Dispatches a tap by row tag and position. The header row is 0 focus, 1 oil, 2 cartoon, 3
     * mosaic, 4 reset; the bottom row is 0 sticker, 1 text, 2 doodle, 3 save, 4 folder. Every
     * exception inside is caught and dropped, so a failing branch simply does nothing.
     */
    private void onMenuItemSelected(int position, String tag) {
        Intent intent;
        try {
            // Runs first, so overlay borders and close buttons are already hidden when any save
            // later draws the editor view into a bitmap.
            clearSelections();
            Dialog dialog;
            if (tag.equalsIgnoreCase(Constants.positionTop)) {
                if (position == 0) {
                    // Only the "Yes" bake (onFocusConfirm) sets tempBitmap for this trip. An older
                    // one would be written back over edited.png if blur is left without applying.
                    tempBitmap = null;
                    if (editorManager.views.size() > 0 || toonApplied || oilApplied) {
                        androidx.appcompat.app.AlertDialog.Builder alert = new androidx.appcompat.app.AlertDialog.Builder(this);
                        alert.setMessage(getString(R.string.sticker_added_on_image));
                        alert.setPositiveButton(getString(R.string.yes), (dialog1, which) -> onFocusConfirm(dialog1, which));
                        alert.setNegativeButton(getString(R.string.no), (dialog1, which) -> onOpenBlur(dialog1, which));
                        dialog = alert.create();
                        dialog.show();
                    } else {
                        intent = new Intent(altyFinalActivity.this, altyBlurActivity.class);
                        startActivity(intent);
                    }
                } else if (position == 1) {
                    pendingMode = oilMode;
                    // Read again on each tap rather than cached. Anything other than a
                    // case-insensitive "true", an empty value included, counts as locked and shows
                    // the unlock dialog.
                    oilPrefs = getSharedPreferences(Constants.oilType, 0);
                    String prefString = oilPrefs.getString(Constants.oilType, "");
                    if (prefString.equalsIgnoreCase("") || !prefString.equalsIgnoreCase("true")) {
                        dialog = new Dialog(this);
                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        // Not cancelable, so the dialog closes only through the cancel icon or the
                        // watch button, and both handlers refresh the menus.
                        dialog.setCancelable(false);
                        dialog.setContentView(R.layout.altylayout_dialog);
                        ImageView imgCancel = dialog.findViewById(R.id.iv_cancel);
                        ImageView imgFeature = dialog.findViewById(R.id.iv_feature);
                        TextView txtTitle = dialog.findViewById(R.id.tv_title);
                        TextView txtMessage = dialog.findViewById(R.id.tv_message);
                        LinearLayout llWatch = dialog.findViewById(R.id.ll_watch);
                        imgFeature.setImageResource(R.drawable.ic_oilpaint);
                        txtMessage.setText(getString(R.string.watch_a_video) + " " + getString(R.string.oil_paint));
                        txtTitle.setText(getString(R.string.unlock) + " " + getString(R.string.oil_paint));
                        Dialog watchDialog = dialog;
                        imgCancel.setOnClickListener(v -> onOilCancel(watchDialog, v));
                        llWatch.setOnClickListener(v -> onOilWatchVideo(watchDialog, v));
                        dialog.show();
                    } else {
                        // The oil pass starts from editedImagePath, not from the screen. So if overlays
                        // or a cartoon result are showing, the user is asked first whether to save
                        // them into the file.
                        if (editorManager.views.size() > 0 || toonApplied) {
                            androidx.appcompat.app.AlertDialog.Builder alert = new androidx.appcompat.app.AlertDialog.Builder(this);
                            alert.setMessage(getString(R.string.sticker_added_on_image));
                            alert.setPositiveButton(getString(R.string.yes), (dialog1, which) -> onOilConfirm(dialog1, which));
                            alert.setNegativeButton(getString(R.string.no), (dialog1, which) -> applyOilInBackground(dialog1, which));
                            dialog = alert.create();
                            dialog.show();
                        } else {
                            // With no overlays and no cartoon result, the oil pass runs at once on
                            // the working file. Because its result is not written back, a second
                            // oil tap filters the file again rather than stacking on the first
                            // result.
                            uiHelper.showProgress(getString(R.string.please_wait));
                            Thread th = new Thread() {
                                public void run() {
                                    try {
                                        Thread.sleep(500L);
                                    } catch (InterruptedException e) {
                                    } finally {
                                        String key_url = Constants.editedImagePath;
                                        String filePath = new File(key_url).getPath();
                                        Bitmap bitmap = BitmapFactory.decodeFile(filePath);
                                        jp.co.cyberagent.android.gpuimage.GPUImage gpuImage = new jp.co.cyberagent.android.gpuimage.GPUImage(altyFinalActivity.this);
                                        gpuImage.setFilter(new jp.co.cyberagent.android.gpuimage.filter.GPUImageKuwaharaFilter(5));
                                        gpuImage.setImage(bitmap);
                                        Bitmap outputBitmap = gpuImage.getBitmapWithFilterApplied();
                                        if (editorView != null && outputBitmap != null) {
                                            runOnUiThread(() -> applyResult(outputBitmap));
                                        }
                                    }
                                }

                                private void applyResult(Bitmap result) {
                                    oilApplied = true;
                                    editorView.getSource().setImageBitmap(result);
                                    uiHelper.dismissDialog();
                                    refreshMenus();
                                }
                            };
                            th.start();
                        }
                    }
                } else if (position == 2) {
                    pendingMode = toonMode;
                    toonPrefs = getSharedPreferences(Constants.toonType, 0);
                    String prefString = toonPrefs.getString(Constants.toonType, "");
                    if (prefString.equalsIgnoreCase("") || !prefString.equalsIgnoreCase("true")) {
                        dialog = new Dialog(this);
                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        dialog.setCancelable(false);
                        dialog.setContentView(R.layout.altylayout_dialog);
                        ImageView imgCancel = dialog.findViewById(R.id.iv_cancel);
                        ImageView imgFeature = dialog.findViewById(R.id.iv_feature);
                        TextView txtTitle = dialog.findViewById(R.id.tv_title);
                        TextView txtMessage = dialog.findViewById(R.id.tv_message);
                        LinearLayout llWatch = dialog.findViewById(R.id.ll_watch);
                        imgFeature.setImageResource(R.drawable.ic_toon);
                        txtMessage.setText(getString(R.string.watch_a_video) + " " + getString(R.string.cartoon));
                        txtTitle.setText(getString(R.string.unlock) + " " + getString(R.string.cartoon));
                        Dialog watchDialog = dialog;
                        imgCancel.setOnClickListener(v -> onToonCancel(watchDialog, v));
                        llWatch.setOnClickListener(v -> onToonWatchVideo(watchDialog, v));
                        dialog.show();
                    } else {
                        // Mirrors the oil branch: the bake prompt appears when overlays or an oil
                        // result are on screen.
                        if (editorManager.views.size() > 0 || oilApplied) {
                            androidx.appcompat.app.AlertDialog.Builder alert = new androidx.appcompat.app.AlertDialog.Builder(this);
                            alert.setMessage(getString(R.string.sticker_added_on_image));
                            alert.setPositiveButton(getString(R.string.yes), (dialog1, which) -> onToonConfirm(dialog1, which));
                            alert.setNegativeButton(getString(R.string.no), (dialog1, which) -> applyToonInBackground(dialog1, which));
                            dialog = alert.create();
                            dialog.show();
                        } else {
                            uiHelper.showProgress(getString(R.string.please_wait));
                            Thread th = new Thread() {
                                public void run() {
                                    try {
                                        Thread.sleep(500L);
                                    } catch (InterruptedException e) {
                                    } finally {
                                        String key_url = Constants.editedImagePath;
                                        String filePath = new File(key_url).getPath();
                                        Bitmap bitmap = BitmapFactory.decodeFile(filePath);
                                        jp.co.cyberagent.android.gpuimage.GPUImage gpuImage = new jp.co.cyberagent.android.gpuimage.GPUImage(altyFinalActivity.this);
                                        gpuImage.setFilter(new jp.co.cyberagent.android.gpuimage.filter.GPUImageToonFilter(0.5f, 10.0f));
                                        gpuImage.setImage(bitmap);
                                        Bitmap outputBitmap = gpuImage.getBitmapWithFilterApplied();
                                        if (editorView != null && outputBitmap != null) {
                                            runOnUiThread(() -> applyResult(outputBitmap));
                                        }
                                    }
                                }

                                private void applyResult(Bitmap result) {
                                    toonApplied = true;
                                    editorView.getSource().setImageBitmap(result);
                                    uiHelper.dismissDialog();
                                    refreshMenus();
                                }
                            };
                            th.start();
                        }
                    }
                } else if (position == 3) {
                    // When the interstitial passes its isLoaded() check, the mosaic flow continues
                    // only from the onAdClosed() callback, which also loads the next interstitial.
                    // Otherwise it continues at once.
                    if (interstitialAd != null && interstitialAd.isLoaded()) {
                        interstitialAd.show();
                        // The listener is attached right after show(), and its onAdClosed both
                        // reloads the interstitial and continues to mosaic.
                        interstitialAd.setAdListener(new com.google.android.gms.ads.AdListener() {

                            @Override
                            public void onAdClosed() {
                                super.onAdClosed();
                                loadInterstitialAd();
                                continueToMosaic();
                            }
                        });
                    } else
                        continueToMosaic();
                } else if (position == 4) {
                    // Reset removes all overlays, restores originalBitmap and clears both filter
                    // flags. It then saves, so the working file matches the screen again, and
                    // saveBitmapToFile shows the reset message.
                    editorManager.clearViews();
                    editorView.getSource().setImageBitmap(originalBitmap);
                    toonApplied = oilApplied = false;
                    saveAndProceed("reset");
                }
            } else if (tag.equalsIgnoreCase(Constants.positionBottom)) {
                if (position == 0) {
                    // A picked sticker comes back through onBitmapPicked, and an emoji string
                    // through onStringReady.
                    showStickerSheet();
                } else if (position == 1) {
                    // The typed text, colour and typeface come back through the listener and
                    // become a new text overlay.
                    AddTextDialogFragment.newInstance(this)
                            .setTextInputListener((t, c, tf) -> {
                                addDefaultTextArt(t, c, tf);
                            });
                } else if (position == 2) {
                    // Same bake prompt as focus. "Yes" bakes and then opens doodle; "No" opens
                    // doodle straight away.
                    if (editorManager.views.size() > 0 || toonApplied || oilApplied) {
                        androidx.appcompat.app.AlertDialog.Builder alert = new androidx.appcompat.app.AlertDialog.Builder(this);
                        alert.setMessage(getString(R.string.sticker_added_on_image));
                        alert.setPositiveButton(getString(R.string.yes), (dialog1, which) -> onFilterConfirm(dialog1, which));
                        alert.setNegativeButton(getString(R.string.no), (dialog1, which) -> onOpenNeonBrush(dialog1, which));
                        dialog = alert.create();
                        dialog.show();
                    } else {
                        intent = new Intent(altyFinalActivity.this, NeonBrushActivity.class);
                        startActivity(intent);
                    }
                } else if (position == 3) {
                    // "save" matches none of the working-file tags, so saveAndProceed writes a new
                    // timestamped file in the app image folder.
                    saveAndProceed("save");
                } else if (position == 4) {
                    intent = new Intent(altyFinalActivity.this, altyShareActivity.class);
                    startActivity(intent);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Both size pairs are the editor view's current width and height, so this must run after
     * layout, which is why onCreate posts it.
     */
    private void initScreenRatio() {
        screenRatio = ScreenRatio.getInstance(altyFinalActivity.this,
                new int[]{editorView.getWidth(), editorView.getHeight()},
                new int[]{editorView.getWidth(), editorView.getHeight()});
    }

    /**
     * Order sets the positions used in onMenuItemSelected for positionTop, and in the rewarded
     * callback for 1 to 3.
     */
    private void buildHeaderMenu() {
        if (headerItems.size() > 0)
            headerItems.clear();
        headerItems.add(new ButtonModel(getString(R.string.focus), "", R.drawable.ic_focus));
        headerItems.add(new ButtonModel(getString(R.string.oil_paint), "", R.drawable.ic_paint));
        headerItems.add(new ButtonModel(getString(R.string.cartoon), "", R.drawable.ic_cartoon));
        headerItems.add(new ButtonModel(getString(R.string.mosaic), "", R.drawable.ic_mosaic));
        headerItems.add(new ButtonModel(getString(R.string.reset), "", R.drawable.ic_refresh));
        boolean firstBuild = headerAdapter == null;
        // A new adapter is made on every rebuild; the "final" argument is passed to it together
        // with the items.
        headerAdapter = new ButtonAdapter(this, headerItems, "final");
        headerList.setAdapter(headerAdapter);
        headerList.setLayoutManager(new GridLayoutManager(this, 5));
        // Added on the first build only; it reads the current adapters, so it serves every rebuild.
        if (firstBuild)
            headerList.addOnItemTouchListener(new RecyclerTouchListener(this, headerList, new RecyclerTouchListener.ItemClickListener() {
                @Override
                public void onClick(View view, int position) {
                    // Tapping the header row highlights this button, clears the bottom highlight,
                    // redraws both grids and then dispatches with the top-row tag.
                    ButtonAdapter.setSelectedPosition(position);
                    FirstHeaderAdapter.setSelectedPosition(-1);
                    headerAdapter.notifyDataSetChanged();
                    bottomAdapter.notifyDataSetChanged();
                    onMenuItemSelected(position, Constants.positionTop);
                }

                @Override
                public void onLongClick(View view, int position) {
                }
            }));
    }

    /**
     * Closes the explanation dialog and asks the system again. The outcome comes back through
     * onRequestPermissionsResult.
     */
    private void onPermissionDialogAllow(DialogInterface dialog, int which) {
        dialog.cancel();
        ActivityCompat.requestPermissions(this, Constants.storagePermissions, Constants.storageRequestCode);
    }

    private void onPermissionDialogGrant(DialogInterface dialog, int which) {
        dialog.cancel();
        ActivityCompat.requestPermissions(this, Constants.storagePermissions, Constants.storageRequestCode);
    }

    /**
     * Opens this app's system details page. On return, settingsLauncher calls
     * onStoragePermissionResult, which replays pendingAction if storage is now granted.
     */
    private void onSettingsDialogOpen(DialogInterface dialog, int which) {
        dialog.cancel();
        Intent i = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", getPackageName(), null));
        settingsLauncher.launch(i);
        uiHelper.showToast(getString(R.string.go_to_setting_grant_location_permission));
    }

    /**
     * The bitmap has the view's current width and height. The background, or plain white when
     * there is none, is drawn first, so transparent areas come out opaque. view.draw then paints
     * the image and every overlay on top. Bitmap.createBitmap throws for a zero width or height,
     * so this needs a laid-out view.
     */
    public static Bitmap captureView(View view) {
        Bitmap returnedBitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(returnedBitmap);
        Drawable bgDrawable = view.getBackground();
        if (bgDrawable != null)
            bgDrawable.draw(canvas);
        else
            canvas.drawColor(Color.WHITE);
        view.draw(canvas);
        return returnedBitmap;
    }

    /**
     * Creates and loads a new rewarded instance only when there is none or the current one fails
     * its isLoaded() check. A usable one is kept.
     */
    private void loadRewardedAd() {
        if (rewardedAd == null || !rewardedAd.isLoaded()) {
            rewardedAd = new com.google.android.gms.ads.rewarded.RewardedAd(this, getString(R.string.rewarded_id));
            // Both load callbacks only call super. Readiness is checked later through isLoaded()
            // when the user asks for a video.
            rewardedAd.loadAd(
                    AppUtils.buildAdRequest(),
                    new com.google.android.gms.ads.rewarded.RewardedAdLoadCallback() {
                        @Override
                        public void onRewardedAdFailedToLoad(int adError) {
                            super.onRewardedAdFailedToLoad(adError);
                        }

                        @Override
                        public void onRewardedAdLoaded() {
                            super.onRewardedAdLoaded();

                        }
                    });
        }
    }

    private void continueToMosaic() {
        // Only the "Yes" bake (onHueConfirm) sets tempBitmap for this trip. An older one would be
        // written back over edited.png if mosaic is left without applying.
        tempBitmap = null;
        // Any overlay or applied filter triggers the bake prompt; otherwise mosaic opens on the
        // working file directly.
        if (editorManager.views.size() > 0 || toonApplied || oilApplied) {
            androidx.appcompat.app.AlertDialog.Builder alert = new androidx.appcompat.app.AlertDialog.Builder(this);
            alert.setMessage(getString(R.string.sticker_added_on_image));
            alert.setPositiveButton(getString(R.string.yes), (dialog, which) -> onHueConfirm(dialog, which));
            alert.setNegativeButton(getString(R.string.no), (dialogInterface, which) -> onSkipMosaic(dialogInterface, which));
            alert.create().show();
        } else
            openMosaicActivity();
    }

    private void loadInterstitialAd() {
        // Depends on the ad unit id that onCreate sets before its first call. The listener that
        // reloads after close calls this again.
        interstitialAd.loadAd(AppUtils.buildAdRequest());
    }

    private void saveAndProceed(String perform) {
        // Recorded before any permission check, so a grant that arrives later through either
        // callback can replay the same action.
        pendingAction = perform;
        if (!uiHelper.hasStoragePermission()) {
            // Reads storagePermissions[0] and [1], so the array needs at least two entries. When
            // a rationale is due for both, the first pass asks the system directly. Once the
            // appPrefs flag is set, the dialog leads to the app settings screen instead.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Constants.storagePermissions[0])
                    && ActivityCompat.shouldShowRequestPermissionRationale(this, Constants.storagePermissions[1])) {
                // Trace: the first time, there is usually no rationale yet, so the else dialog
                // leads to a system request and the flag is set below. After a denial, both
                // rationales are due and the flag is true, so the next call offers the settings
                // screen instead.
                if (!appPrefs.getBoolean(Constants.storagePermissions[0], false))
                    ActivityCompat.requestPermissions(this, Constants.storagePermissions, Constants.storageRequestCode);
                else {
                    androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
                    builder.setTitle(getString(R.string.need_storage_permission));
                    builder.setMessage(getString(R.string.app_need_storage_permission));
                    builder.setPositiveButton(getString(R.string.grant), (dialog, which) -> onSettingsDialogOpen(dialog, which));
                    builder.setNegativeButton(getString(R.string.cancel), (dialog, which) -> dialog.cancel());
                    builder.show();
                }
            } else {
                androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
                builder.setTitle(getString(R.string.need_storage_permission));
                builder.setMessage(getString(R.string.app_need_storage_permission));
                builder.setPositiveButton(getString(R.string.grant), (dialog, which) -> onPermissionDialogGrant(dialog, which));
                builder.setNegativeButton(getString(R.string.cancel), (dialog, which) -> dialog.cancel());
                builder.show();
            }
            // Written on every pass without permission, after the dialog or request has been
            // started.
            SharedPreferences.Editor editor = appPrefs.edit();
            editor.putBoolean(Constants.storagePermissions[0], true);
            editor.apply();
        } else {
            // The progress dialog is dismissed by saveBitmapToFile on success or by the error
            // paths here and there.
            uiHelper.showProgress(getString(R.string.please_wait));
            File file;
            String folderPath = uiHelper.getImageDirectory();
            // Every named edit action writes to the same fixed working file, editedName + ".png"
            // in getImageDirectory(). Only the plain save, or any unknown tag, gets a new file.
            if (pendingAction.equalsIgnoreCase("filter"))
                file = new File(folderPath + Constants.editedName + ".png");
            else if (pendingAction.equalsIgnoreCase("focus"))
                file = new File(folderPath + Constants.editedName + ".png");
            else if (pendingAction.equalsIgnoreCase("hue"))
                file = new File(folderPath + Constants.editedName + ".png");
            else if (pendingAction.equalsIgnoreCase("oil"))
                file = new File(folderPath + Constants.editedName + ".png");
            else if (pendingAction.equalsIgnoreCase("toon"))
                file = new File(folderPath + Constants.editedName + ".png");
            else if (pendingAction.equalsIgnoreCase("reset"))
                file = new File(folderPath + Constants.editedName + ".png");
            else if (pendingAction.equalsIgnoreCase("filterApplied"))
                file = new File(folderPath + Constants.editedName + ".png");
            else {
                // The gallery folder is created if it is missing. The name uses whole seconds:
                // 1234567 ms becomes 1234 and gives "CP_1234.png", so two saves within the same
                // second share one name.
                folderPath = uiHelper.getAppImageDirectory();
                if (!new File(folderPath).exists()) {
                    new File(folderPath).mkdirs();
                }
                file = new File(folderPath + "CP_" + System.currentTimeMillis() / 1000 + ".png");
            }
            try {
                // createNewFile returns false rather than failing when the file already exists.
                // The fixed working file is then overwritten by the stream in saveBitmapToFile.
                file.createNewFile();
                if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
                    uiHelper.dismissDialog();
                    uiHelper.showSnackbar(rootView, getString(R.string.unable_to_get_permission));
                    return;
                }
                // Captures exactly what is on screen, overlays included, since their controls were
                // hidden in onMenuItemSelected.
                Bitmap bitmap = captureView(editorView);
                saveBitmapToFile(bitmap, file.getAbsolutePath());
            } catch (IOException e) {
                e.printStackTrace();
                uiHelper.dismissDialog();
                uiHelper.showSnackbar(rootView, getString(R.string.something_went_wrong));
            }
        }
    }

    private void onTextArtClick(View v) {
        // Only reads the tapped overlay's id; tapping does nothing else here.
        int id = v.getId();
    }

    private void showStickerSheet() {
        // A new sheet instance is built on every tap and shown through the support fragment
        // manager.
        StickerEmojiBottomSheet bottomDialogFragment = new StickerEmojiBottomSheet();
        bottomDialogFragment.show(getSupportFragmentManager(), bottomDialogFragment.getTag());
    }

    private void openMosaicActivity() {
        String directory = uiHelper.getImageDirectory();
        // Records the working file's path in the shared static list before starting mosaic.
        File file = new File(directory, Constants.editedName + ".png");
        savedFilePaths.add(file.getAbsolutePath());

        startActivity(new Intent(altyFinalActivity.this, MosaicActivity.class));
    }

    /**
     * The overlay item callbacks from editorManager need no action on this screen.
     */
    @Override
    public void onItemSelected(OverlayType type) {
    }

    @Override
    public void onItemRemoved(int count) {
    }

    @Override
    public void onItemAdded(OverlayType type, int count) {
    }

    /**
     * Replaces the screen with the returned bitmap and drops all overlays, then saves to the
     * working file under "filterApplied". After the write, that tag only dismisses the progress
     * dialog and refreshes the menus. The oil and cartoon flags are left as they were.
     */
    @Override
    public void onBitmapResult(Bitmap modifiedBitmap) {
        if (editorManager != null) {
            editorManager.clearViews();
            editorView.getSource().setImageBitmap(modifiedBitmap);
            saveAndProceed("filterApplied");
        }
    }

    @Override
    public void onBitmapPicked(Bitmap bitmap) {
        // Clears any menu highlight, then places the picked bitmap as a new sticker overlay using
        // the default clip art entity.
        refreshMenus();
        addClipArt(JSONResponse.getDefaultClipArt(""), bitmap);
    }

    @Override
    public void onBitmapLoaded(Bitmap bitmap) {
        // Same flow as onBitmapResult: the returned bitmap replaces the screen and is saved to the
        // working file.
        if (editorManager != null) {
            editorManager.clearViews();
            editorView.getSource().setImageBitmap(bitmap);
            saveAndProceed("filterApplied");
        }
    }

    @Override
    public void onBitmapReady(Bitmap bitmap) {
        // Same flow again for the third bitmap callback.
        if (editorManager != null) {
            editorManager.clearViews();
            editorView.getSource().setImageBitmap(bitmap);
            saveAndProceed("filterApplied");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Allows every thread-policy action, so decoding files and writing PNGs on the main
        // thread, as onCreate and saveAndProceed do, is not flagged by StrictMode.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        setContentView(R.layout.activity_alty_final);
        uiHelper = new AppUtils(this);
        AppUtils.logModuleOpened("Final Activity");
        interstitialAd = new InterstitialAd(this);
        // The interstitial_id string is passed to setAdUnitId() before the first load request.
        interstitialAd.setAdUnitId(getString(R.string.interstital_id));
        loadInterstitialAd();
        // Each preferences file is opened once here. The oil and cartoon files are reopened on
        // every tap to read their latest unlock value.
        appPrefs = getSharedPreferences(Constants.storagePermission, 0);
        oilPrefs = getSharedPreferences(Constants.oilType, 0);
        toonPrefs = getSharedPreferences(Constants.toonType, 0);
        huePrefs = getSharedPreferences(Constants.hueType, 0);
        rootView = findViewById(android.R.id.content);
        headerList = findViewById(R.id.rv_header);
        bottomList = findViewById(R.id.rv_bottom);
        editorView = findViewById(R.id.photoEditorView);

        // These instances are created here only so this activity can be passed to their setters;
        // they are never started.
        NeonBrushActivity neonBrushActivity = new NeonBrushActivity();
        neonBrushActivity.setEditorCallback(this);

        StickerEmojiBottomSheet stickerDialog = new StickerEmojiBottomSheet();
        stickerDialog.setEmojiListener(this);
        stickerDialog.setStickerListener(this);
        stickerDialog.setDismissListener(this);

        // mosaic/blur callbacks
        altyBlurActivity altyBlurActivity = new altyBlurActivity();
        MosaicActivity mosaicActivity = new MosaicActivity();
        mosaicActivity.setEditorCallback(this);
        altyBlurActivity.setEditorCallback(this);

        // Builds the overlay manager over the editor view with gestures locked.
        EditorManager.Builder builder = new EditorManager.Builder(this, editorView);
        builder.setLockGesture(true);
        editorManager = builder.build();
        // Width and height are 0 until layout, so the screen ratio is built in a posted task that runs
        // afterwards. Clip art and text overlays need it.
        editorView.post(() -> initScreenRatio());
        // Built before the image loads, so the grids exist even if the screen then closes because
        // the image is invalid.
        refreshMenus();
        String key_url = Constants.editedImagePath;
        String filePath = new File(key_url).getPath();
        if (!filePath.isEmpty()) {
            Bitmap bitmap = BitmapFactory.decodeFile(filePath);
            if (bitmap != null) {
                originalBitmap = bitmap;
                editorView.getSource().setImageBitmap(bitmap);
                // The item listener is registered only once a valid image is on screen.
                editorManager.setItemListener(this);
            } else {
                if (rootView == null)
                    uiHelper.showToast(getString(R.string.image_invalid));
                else
                    uiHelper.showSnackbar(rootView, getString(R.string.image_invalid));
                // The screen closes when editedImagePath is empty or does not decode, after telling the
                // user.
                finish();
            }
        } else {
            if (rootView == null)
                uiHelper.showToast(getString(R.string.image_invalid));
            else
                uiHelper.showSnackbar(rootView, getString(R.string.image_invalid));
            finish();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Storage counts as granted only if every result is granted. Trace: [GRANTED, DENIED] sets
        // true and then false and stops; an empty array, as after a cancelled request, leaves
        // false.
        if (requestCode == Constants.storageRequestCode) {
            boolean result = false;
            for (int grantResult : grantResults) {
                if (grantResult == PackageManager.PERMISSION_GRANTED) {
                    result = true;
                } else {
                    result = false;
                    break;
                }
            }
            if (result) {
                saveAndProceed(pendingAction);
                return;
            }
            // If a rationale is due for either permission, the explanation dialog asks again.
            // Otherwise the system will not ask any more, so only a message is shown.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Constants.storagePermissions[0])
                    || ActivityCompat.shouldShowRequestPermissionRationale(this, Constants.storagePermissions[1])) {
                androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
                builder.setTitle(getString(R.string.need_storage_permission));
                builder.setMessage(getString(R.string.app_need_storage_permission));
                builder.setPositiveButton(getString(R.string.grant), (dialog, which) -> onPermissionDialogAllow(dialog, which));
                builder.setNegativeButton(getString(R.string.cancel), (dialog, which) -> dialog.cancel());
                builder.show();
            } else {
                if (rootView != null)
                    uiHelper.showSnackbar(rootView, getString(R.string.unable_to_get_permission));
                else
                    uiHelper.showToast(getString(R.string.unable_to_get_permission));
            }
        }
    }

    @Override
    protected void onResume() {
        try {
            // Reloads the rewarded ad on each return to the screen and clears menu highlights.
            // Exceptions and OutOfMemoryError from either call are caught, so super.onResume
            // always runs.
            loadRewardedAd();
            refreshMenus();
        } catch (Exception e) {
        } catch (OutOfMemoryError e) {
        }
        super.onResume();
    }

    @Override
    public void onItemPressed(OverlayType type) {
    }

    @Override
    public void onAction() {
        // Refreshing the menus clears the highlight left by the tap that opened the sticker sheet.
        refreshMenus();
    }

    @Override
    public void onStringReady(String text) {
        // The emoji string from the sticker sheet is added to the editor as an emoji overlay.
        editorManager.addEmoji(text);
    }

    /**
     * Writes the bitmap as PNG, dismisses progress, refreshes the menus and then runs the
     * follow-up for pendingAction: open doodle, blur or mosaic; run the oil or cartoon pass;
     * report a reset; do nothing more; or, for a plain save, scan the file and report success. Any
     * exception shows a generic error.
     */
    public void saveBitmapToFile(Bitmap bitmap, String filePath) {
        File file = new File(filePath);
        FileOutputStream outStream;
        try {
            outStream = new FileOutputStream(file);
            // PNG is lossless, so Bitmap.compress ignores the quality value of 90. It reports a
            // failed write, such as a full disk, only by returning false.
            if (!bitmap.compress(Bitmap.CompressFormat.PNG, 90, outStream)) {
                // The stream is closed before throwing, so the catch below shows the generic error
                // and nothing that depends on the file runs.
                outStream.close();
                throw new IOException("image not written");
            }
            uiHelper.dismissDialog();
            refreshMenus();
            if (pendingAction.equalsIgnoreCase("filter")) {
                Intent intent = new Intent(altyFinalActivity.this, NeonBrushActivity.class);
                startActivity(intent);
            } else if (pendingAction.equalsIgnoreCase("focus")) {
                Intent intent = new Intent(altyFinalActivity.this, altyBlurActivity.class);
                startActivity(intent);
            } else if (pendingAction.equalsIgnoreCase("hue")) {
                openMosaicActivity();
            } else if (pendingAction.equalsIgnoreCase("oil")) {
                // Runs on the file just written, which now holds the overlays. applyResult then
                // clears the overlays, since keeping them would draw them twice.
                uiHelper.showProgress(getString(R.string.please_wait));
                Thread th = new Thread() {
                    public void run() {
                        try {
                            Thread.sleep(500L);
                        } catch (InterruptedException e) {
                        } finally {
                            String key_url = Constants.editedImagePath;
                            String filePath = new File(key_url).getPath();
                            Bitmap bitmap = BitmapFactory.decodeFile(filePath);
                            jp.co.cyberagent.android.gpuimage.GPUImage gpuImage = new jp.co.cyberagent.android.gpuimage.GPUImage(altyFinalActivity.this);
                            gpuImage.setFilter(new jp.co.cyberagent.android.gpuimage.filter.GPUImageKuwaharaFilter(5));
                            gpuImage.setImage(bitmap);
                            Bitmap outputBitmap = gpuImage.getBitmapWithFilterApplied();
                            if (editorView != null && outputBitmap != null) {
                                runOnUiThread(() -> applyResult(outputBitmap));
                            }
                        }
                    }

                    private void applyResult(Bitmap result) {
                        oilApplied = true;
                        editorView.getSource().setImageBitmap(result);
                        uiHelper.dismissDialog();
                        refreshMenus();
                        if (editorManager != null) {
                            editorManager.clearViews();
                        }
                    }
                };
                th.start();
            } else if (pendingAction.equalsIgnoreCase("toon")) {
                // Cartoon counterpart of the oil branch: it filters the saved file and then drops
                // the overlays that were baked into it.
                uiHelper.showProgress(getString(R.string.please_wait));
                Thread th = new Thread() {
                    public void run() {
                        try {
                            Thread.sleep(500L);
                        } catch (InterruptedException e) {
                        } finally {
                            String key_url = Constants.editedImagePath;
                            String filePath = new File(key_url).getPath();
                            Bitmap bitmap = BitmapFactory.decodeFile(filePath);
                            jp.co.cyberagent.android.gpuimage.GPUImage gpuImage = new jp.co.cyberagent.android.gpuimage.GPUImage(altyFinalActivity.this);
                            gpuImage.setFilter(new jp.co.cyberagent.android.gpuimage.filter.GPUImageToonFilter(0.5f, 10.0f));
                            gpuImage.setImage(bitmap);
                            Bitmap outputBitmap = gpuImage.getBitmapWithFilterApplied();
                            if (editorView != null && outputBitmap != null) {
                                runOnUiThread(() -> applyResult(outputBitmap));
                            }
                        }
                    }

                    private void applyResult(Bitmap result) {
                        toonApplied = true;
                        editorView.getSource().setImageBitmap(result);
                        uiHelper.dismissDialog();
                        refreshMenus();
                        if (editorManager != null) {
                            editorManager.clearViews();
                        }
                    }
                };
                th.start();
            } else if (pendingAction.equalsIgnoreCase("reset")) {
                // The working file now holds originalBitmap again; only a message is shown.
                uiHelper.showSnackbar(rootView, getString(R.string.image_reset_successfully));
            } else if (pendingAction.equalsIgnoreCase("filterApplied")) {
            } else {
                // Only a plain save reaches here. The new timestamped file is passed to
                // MediaScanQueue and the user is told it was saved.
                new MediaScanQueue(altyFinalActivity.this).scanForSocialMedia(filePath);
                uiHelper.showSnackbar(rootView, getString(R.string.image_saved_successfully));
            }
            // Flush and close run after the follow-up has been started; the background passes wait
            // 500 ms before reading the file.
            outStream.flush();
            outStream.close();
        } catch (Exception e) {
            e.printStackTrace();
            uiHelper.dismissDialog();
            uiHelper.showSnackbar(rootView, getString(R.string.something_went_wrong));
        }
    }


}
