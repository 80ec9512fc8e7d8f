/*
 * A grab-bag of helpers for an Android photo editor: image decoding and resizing, saving files,
 * native and banner ads, dialogs and toasts, network and permission checks, and listing numbered
 * files. Constructing it with a Context does the setup. It computes the signing hash, reads the
 * base URL from remote config (falling back to Constants.websiteUrl), builds the Retrofit WebAPI,
 * and fills the shared Constants paths. compressImage reads the bounds, picks a target size and
 * sample size, draws the image scaled into a new bitmap, applies the EXIF rotation, then writes a
 * JPEG to a path from buildImageFilePath. The progress dialog lives in the dialog field, shared by
 * showProgress and dismissDialog.
 */
package com.melsano.couple.photo.suit.editor.helper;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Base64;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.VideoOptions;
import com.google.android.gms.ads.formats.MediaView;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.melsano.couple.photo.suit.editor.R;
import com.melsano.couple.photo.suit.editor.altyApplication;
import com.melsano.couple.photo.suit.editor.altymarketing.WebAPI;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import okhttp3.OkHttpClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.concurrent.TimeUnit;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Instance helpers read context, which only the one-argument constructor sets, so an instance from
 * the no-argument constructor only suits the static methods.
 */
public class AppUtils {

    public Context context;
    /**
     * Holds the most recent progress dialog; each showProgressDialog call replaces it, and
     * dismissDialog closes whatever it holds.
     */
    public AlertDialog dialog;
    /**
     * Built once by initRetrofit during construction against the resolved base URL.
     */
    public WebAPI webApi;
    /**
     * Static, so each constructed instance overwrites it; it stays empty until the first
     * construction and can become null when computeSignatureHash finds nothing.
     */
    public static String signatureHash = "";

    public AppUtils() {
    }

    /**
     * Order matters: context must be set before computeSignatureHash and getImageDirectory use it,
     * and the base URL must be resolved before currentPath and initRetrofit use it. Example: an
     * empty "site_url" makes both use Constants.websiteUrl.
     */
    public AppUtils(Context context) {
        this.context = context;
        signatureHash = computeSignatureHash();
        String baseURL = getConfigValue("site_url");
        if (isEmpty(baseURL)) {
            baseURL = Constants.websiteUrl;
        }
        Constants.currentPath = baseURL + "/Suit_App/CouplePhotoSuitEditor";
        initRetrofit(baseURL);
        // The shared paths follow the pictures folder that getImageDirectory() writes to.
        Constants.editedFolderPath = getImageDirectory();
        // getImageDirectory already ends in "/", so plain concatenation gives "<dir>/<name>.png".
        Constants.editedImagePath = Constants.editedFolderPath + Constants.editedName + ".png";
        Constants.autoErasePath = Constants.editedFolderPath + Constants.autoEraseName + ".png";
    }


    /**
     * This and the other authority checks pick the branch in getPathFromUri.
     */
    private static boolean isDownloadsDocument(Uri uri) {
        return "com.android.providers.downloads.documents".equals(uri.getAuthority());
    }

    /**
     * True for both null and a zero-length string.
     */
    public static boolean isEmpty(String str) {
        return TextUtils.isEmpty(str);
    }

    private static boolean isExternalStorageDocument(Uri uri) {
        return "com.android.externalstorage.documents".equals(uri.getAuthority());
    }

    private static boolean isGooglePhotosUri(Uri uri) {
        return "com.google.android.apps.photos.content".equals(uri.getAuthority());
    }

    /**
     * Null counts as empty, so callers need no separate null check.
     */
    public static boolean isCollectionEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }


    private static boolean isMediaDocument(Uri uri) {
        return "com.android.providers.media.documents".equals(uri.getAuthority());
    }

    /**
     * The choice of layout is case-insensitive: "start" uses the start-screen layout, while
     * "folder" and every other value use the default one. A null showIn throws here. Clearing
     * frameAd first keeps repeated loads from stacking ads.
     */
    private void inflateAdView(View view, String showIn, Activity activity, UnifiedNativeAd nativeAd) {
        FrameLayout frameLayout = (FrameLayout) view.findViewById(R.id.frameAd);
        View adLayout;
        if (showIn.equalsIgnoreCase("start")) {
            adLayout = activity.getLayoutInflater().inflate(R.layout.altyad_unified_start_screen, null);
        } else if (showIn.equalsIgnoreCase("folder")) {
            adLayout = activity.getLayoutInflater().inflate(R.layout.altyad_unified, null);
        } else {
            adLayout = activity.getLayoutInflater().inflate(R.layout.altyad_unified, null);
        }
        UnifiedNativeAdView adView = (UnifiedNativeAdView) adLayout;
        populateAdView(nativeAd, adView);
        frameLayout.removeAllViews();
        frameLayout.addView(adView);
    }

    /**
     * Depends on altyApplication.firebaseAnalytics being initialised before any call.
     */
    public static void logModuleOpened(String moduleName) {
        Bundle bundle = new Bundle();
        bundle.putString("ModuleName", moduleName);
        altyApplication.firebaseAnalytics.logEvent("Module", bundle);
    }


    /**
     * Each asset view is registered by id before it is read back through the getters, and
     * setNativeAd comes last so the ad binds to the filled views. The call-to-action is hidden
     * when the ad has none, and the icon is hidden or shown to match the ad. Any exception, such
     * as a missing view id, is swallowed and leaves the ad partly filled.
     */
    private void populateAdView(UnifiedNativeAd nativeAd, UnifiedNativeAdView unifiedNativeAdView) {
        try {
            unifiedNativeAdView.setMediaView((MediaView) unifiedNativeAdView.findViewById(R.id.ad_media));
            unifiedNativeAdView.setHeadlineView(unifiedNativeAdView.findViewById(R.id.ad_headline));
            unifiedNativeAdView.setCallToActionView(unifiedNativeAdView.findViewById(R.id.ad_call_to_action));
            unifiedNativeAdView.setIconView(unifiedNativeAdView.findViewById(R.id.ad_app_icon));
            ((TextView) unifiedNativeAdView.getHeadlineView()).setText(nativeAd.getHeadline());
            if (nativeAd.getCallToAction() == null) {
                unifiedNativeAdView.getCallToActionView().setVisibility(4);
            } else {
                unifiedNativeAdView.getCallToActionView().setVisibility(0);
                ((Button) unifiedNativeAdView.getCallToActionView()).setText(nativeAd.getCallToAction());
            }
            if (nativeAd.getIcon() == null) {
                unifiedNativeAdView.getIconView().setVisibility(8);
            } else {
                ((ImageView) unifiedNativeAdView.getIconView()).setImageDrawable(nativeAd.getIcon().getDrawable());
                unifiedNativeAdView.getIconView().setVisibility(View.VISIBLE);
            }

            unifiedNativeAdView.setNativeAd(nativeAd);
        } catch (Exception e) {
        }
    }

    /**
     * Builds the content in code as a horizontal row of a spinner and the message. There are 30 px
     * of vertical padding, and 30 px of right padding on the spinner set it apart from the text.
     */
    private void showProgressDialog(String str, Context context) {
        LinearLayout linearLayout = new LinearLayout(context);
        int padding = 30;
        linearLayout.setPadding(0, padding, 0, padding);
        linearLayout.setGravity(17);
        linearLayout.setOrientation(0);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-2, -2);
        layoutParams.gravity = 17;
        linearLayout.setLayoutParams(layoutParams);
        ProgressBar progressBar = new ProgressBar(context);
        progressBar.setIndeterminate(true);
        progressBar.setPadding(0, 0, padding, 0);
        progressBar.setLayoutParams(layoutParams);
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(-2, -2);
        textParams.gravity = 17;
        TextView textView = new TextView(context);
        textView.setText(str);
        textView.setTextColor(Color.parseColor("#000000"));
        textView.setTextSize(16.0f);
        textView.setLayoutParams(textParams);
        linearLayout.addView(progressBar);
        linearLayout.addView(textView);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // Back still cancels the dialog, while the next call stops touches outside from dismissing
        // it.
        builder.setCancelable(true);
        builder.setView(linearLayout);
        this.dialog = builder.create();
        try {
            this.dialog.setCanceledOnTouchOutside(false);
            this.dialog.show();
        } catch (Exception e) {
            this.dialog.dismiss();
            e.printStackTrace();
        }
        if (this.dialog.getWindow() != null) {
            WindowManager.LayoutParams windowParams = new WindowManager.LayoutParams();
            windowParams.copyFrom(this.dialog.getWindow().getAttributes());
            // The window width is two-thirds of the screen; a 1080 px wide display gives 720 px.
            // The height wraps its content. The attributes are applied after show().
            windowParams.width = (int) (context.getResources().getDisplayMetrics().widthPixels / 1.5d);
            windowParams.height = -2;
            this.dialog.getWindow().setAttributes(windowParams);
        }
    }

    /**
     * Returns null if the conversion throws, rather than propagating the exception.
     */
    private String[] toStringArray(ArrayList<String> arrayList) {
        try {
            return arrayList.toArray(new String[arrayList.size()]);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Path is <external Pictures>/<app_name>; mkdir creates only that last level.
     * getAppImageDirectory calls this before returning the same path.
     */
    private void createAppDirectory() {
        File file = new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES) + "/" + context.getString(R.string.app_name));
        if (!file.exists()) {
            file.mkdir();
        }
    }

    // Smallest sample size whose decoded pixel count stays within twice the requested area
    private int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int inSampleSize;
        int height = options.outHeight;
        int width = options.outWidth;
        // An image that already fits starts from 1. Otherwise it starts from the smaller of the
        // two rounded ratios, so neither side drops below its target.
        if (height <= reqHeight && width <= reqWidth) {
            inSampleSize = 1;
        } else {
            int heightRatio = Math.round((float) height / reqHeight);
            int widthRatio = Math.round((float) width / reqWidth);
            inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
        }
        float totalPixels = width * height;
        float totalReqPixelsCap = (reqWidth * reqHeight) * 2;
        // Keeps raising the sample until the decoded pixel count fits. Example: 1000x1000 with
        // request 500x100 gives ratios 10 and 2, so it starts at 2. The cap is 100,000, and
        // 1,000,000/4 and /9 both exceed it, so it stops at 4 with 62,500.
        while (totalPixels / (inSampleSize * inSampleSize) > totalReqPixelsCap) {
            inSampleSize++;
        }
        return inSampleSize;
    }

    public static boolean isBitmapValid(Bitmap bitmap) {
        return bitmap != null && !bitmap.isRecycled();
    }

    public static boolean isNotEmptyString(String str) {
        return str != null && !str.equalsIgnoreCase("");
    }

    /**
     * Scales by the system display metrics rather than the app context's, and rounds to the
     * nearest whole pixel.
     */
    private int dpToPx(float dp) {
        return Math.round(TypedValue.applyDimension(1, dp, Resources.getSystem().getDisplayMetrics()));
    }

    /**
     * Connect and read each time out after one minute, and the lenient Gson accepts loosely formed
     * JSON. The resulting WebAPI proxy is stored for every later request.
     */
    private void initRetrofit(String baseUrl) {
        OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
        clientBuilder.connectTimeout(1L, TimeUnit.MINUTES);
        clientBuilder.readTimeout(1L, TimeUnit.MINUTES);
        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.setLenient();
        Gson gson = gsonBuilder.create();
        Retrofit.Builder retrofitBuilder = new Retrofit.Builder();
        retrofitBuilder.baseUrl(baseUrl);
        retrofitBuilder.client(clientBuilder.build());
        retrofitBuilder.addConverterFactory(GsonConverterFactory.create(gson));
        this.webApi = retrofitBuilder.build().create(WebAPI.class);
    }

    /**
     * Ensures the app-specific external Pictures directory exists before getImageDirectory hands
     * out paths in it.
     */
    private void createPicturesDirectory() {
        File file = new File(String.valueOf(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES)));
        if (!file.exists()) {
            file.mkdir();
        }
    }

    /**
     * A plain request with no targeting, shared by the native and banner loaders.
     */
    public static AdRequest buildAdRequest() {
        return new AdRequest.Builder().build();
    }


    /**
     * The adaptive banner wants the width in dp, which is pixels divided by density; 1080 px at
     * density 3.0 gives 360. If reading the metrics throws, 350 is used.
     */
    public static AdSize getAdSize(Context context) {
        int width = 350;
        try {
            width = (int) (context.getResources().getDisplayMetrics().widthPixels / context.getResources().getDisplayMetrics().density);
        } catch (Exception e) {
        }
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(context, width);
    }

    /**
     * Free space on the data partition is block size times available blocks. Failure returns 0,
     * which callers cannot tell apart from a full disk.
     */
    public static long getAvailableStorageBytes() {
        try {
            StatFs statFs = new StatFs(Environment.getDataDirectory().getPath());
            return statFs.getBlockSizeLong() * statFs.getAvailableBlocksLong();
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * The connection is wrapped by Firebase Performance so the request is measured. Any
     * IOException returns null, as does data that BitmapFactory cannot decode. The stream is
     * closed by try-with-resources.
     */
    public static Bitmap downloadBitmap(String str) {
        try {
            HttpURLConnection httpURLConnection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(new URL(str).openConnection());
            httpURLConnection.setDoInput(true);
            httpURLConnection.connect();
            try (InputStream in = httpURLConnection.getInputStream()) {
                return BitmapFactory.decodeStream(in);
            }
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * The bitmap uses the view's current size, so a view not yet laid out (width or height 0)
     * makes createBitmap throw, and that returns null. Out-of-memory also returns null. The view
     * is laid out again at its own bounds before drawing.
     */
    public static Bitmap captureView(View view) {
        try {
            Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            view.layout(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
            view.draw(canvas);
            return bitmap;
        } catch (Exception | OutOfMemoryError e) {
            return null;
        }
    }

    /**
     * Reads from altyApplication.remoteConfig; the constructor treats an empty result as unset.
     */
    public static String getConfigValue(String key) {
        return altyApplication.remoteConfig.getString(key);
    }

    /**
     * Queries only the "_data" column and returns the first row's value. It returns null when the
     * cursor is null, has no rows, or when any exception escapes the query. The cursor is closed
     * on every path.
     */
    private static String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
        String[] projection = {"_data"};
        try {
            Cursor cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        String string = cursor.getString(cursor.getColumnIndexOrThrow("_data"));
                        if (cursor != null) {
                            cursor.close();
                        }
                        return string;
                    }
                } catch (Throwable error) {
                    try {
                        throw error;
                    } catch (Throwable rethrown) {
                        if (cursor != null) {
                            try {
                                cursor.close();
                            } catch (Throwable closeError) {
                                try {
                                    error.addSuppressed(closeError);
                                } catch (Exception e) {
                                    return null;
                                }
                            }
                        }
                        throw rethrown;
                    }
                }
            }
            if (cursor != null) {
                cursor.close();
            }
            return null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Creates the full directory chain if needed. A null fileName falls back to the current time
     * in milliseconds, and the suffix is always ".jpg", even though compressImage is the writer.
     */
    private String buildImageFilePath(String fileName) {
        File file = new File(getImageDirectory());
        if (!file.exists()) {
            file.mkdirs();
        }
        if (fileName != null) {
            return file.getAbsolutePath() + "/" + fileName + ".jpg";
        }
        return file.getAbsolutePath() + "/" + System.currentTimeMillis() + ".jpg";
    }

    /**
     * Non-document URIs go by scheme. Google Photos content URIs return their last path segment,
     * other content URIs go through the "_data" lookup, and file URIs return their path. Any other
     * scheme gives null.
     */
    public static String getPathFromUri(Context context, Uri uri) {
        Uri contentUri = null;
        if (!DocumentsContract.isDocumentUri(context, uri)) {
            if ("content".equalsIgnoreCase(uri.getScheme())) {
                if (isGooglePhotosUri(uri)) {
                    return uri.getLastPathSegment();
                }
                return getDataColumn(context, uri, null, null);
            } else if ("file".equalsIgnoreCase(uri.getScheme())) {
                return uri.getPath();
            }
        } else if (isExternalStorageDocument(uri)) {
            // Document ids look like "primary:relative/path". Only the primary volume is handled,
            // resolved against the root of shared storage; other volumes give null.
            String[] split = DocumentsContract.getDocumentId(uri).split(":");
            if ("primary".equalsIgnoreCase(split[0])) {
                return Environment.getExternalStorageDirectory() + "/" + split[1];
            }
            return null;
        } else if (isDownloadsDocument(uri)) {
            // Expects a numeric document id, which is appended to the public downloads URI before
            // the "_data" lookup.
            return getDataColumn(context, ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.parseLong(DocumentsContract.getDocumentId(uri))), null, null);
        } else {
            if (isMediaDocument(uri)) {
                // Media ids look like "type:id". The type picks the MediaStore collection and the
                // id fills the "_id=?" selection. A type other than image, video or audio leaves
                // contentUri null, and getDataColumn then ends in its catch and returns null.
                String[] mediaSplit = DocumentsContract.getDocumentId(uri).split(":");
                String type = mediaSplit[0];
                if ("image".equals(type)) {
                    contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                } else if ("video".equals(type)) {
                    contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                } else if ("audio".equals(type)) {
                    contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                }
                return getDataColumn(context, contentUri, "_id=?", new String[]{mediaSplit[1]});
            }
        }
        return null;
    }

    private String parseUriPath(String str) {
        return Uri.parse(str).getPath();
    }

    /**
     * Does nothing when no dialog was ever shown or it is already closed, so it can be called
     * unconditionally.
     */
    public void dismissDialog() {
        AlertDialog currentDialog = this.dialog;
        if (currentDialog != null && currentDialog.isShowing()) {
            this.dialog.dismiss();
        }
    }


    /**
     * On API 29 and up, it checks the active network's capabilities against three transport types;
     * older versions use the legacy NetworkInfo.isConnected. No manager, no active network, or an
     * exception on the legacy path gives false. This reports a connection, not working internet.
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            if (Build.VERSION.SDK_INT >= 29) {
                NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(connectivityManager.getActiveNetwork());
                if (networkCapabilities != null) {
                    if (networkCapabilities.hasTransport(0)) {
                        return true;
                    }
                    if (networkCapabilities.hasTransport(1)) {
                        return true;
                    }
                    return networkCapabilities.hasTransport(3);
                }
            } else {
                try {
                    NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
                    if (activeNetworkInfo != null && activeNetworkInfo.isConnected()) {
                        return true;
                    }
                } catch (Exception e) {
                }
            }
        }
        return false;
    }

    // Base64 SHA digest of the app's signing certificate (last one wins)
    public String computeSignatureHash() {
        // Starts as null, so no signatures or an exception returns null, and the constructor
        // stores that in signatureHash. From API 28 it hashes the current signers when there are
        // several, otherwise the signing certificate history.
        String hash = null;
        if (Build.VERSION.SDK_INT >= 28) {
            try {
                SigningInfo signingInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 134217728).signingInfo;
                if (signingInfo.hasMultipleSigners()) {
                    for (Signature signature : signingInfo.getApkContentsSigners()) {
                        MessageDigest digest = MessageDigest.getInstance("SHA");
                        digest.update(signature.toByteArray());
                        hash = Base64.encodeToString(digest.digest(), 2);
                    }
                } else {
                    for (Signature signature : signingInfo.getSigningCertificateHistory()) {
                        MessageDigest digest = MessageDigest.getInstance("SHA");
                        digest.update(signature.toByteArray());
                        hash = Base64.encodeToString(digest.digest(), 2);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            try {
                for (Signature signature : context.getPackageManager().getPackageInfo(context.getPackageName(), 64).signatures) {
                    MessageDigest digest = MessageDigest.getInstance("SHA");
                    digest.update(signature.toByteArray());
                    hash = Base64.encodeToString(digest.digest(), 2);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return hash;
    }



    /**
     * The ad unit id comes from a string resource. When an ad arrives, the callback inflates it
     * into adFrameLayout's frameAd. No failure listener is set, so a failed load leaves the frame
     * as it was, and setup exceptions are swallowed.
     */
    @SuppressLint("InflateParams")
    public void loadNativeAd(final Activity activity, final View adFrameLayout, final String show_in) {
        try {
            AdLoader.Builder loaderBuilder = new AdLoader.Builder(activity, activity.getString(R.string.ad_unit_id));
            loaderBuilder.forUnifiedNativeAd(nativeAd -> inflateAdView(adFrameLayout, show_in, activity, nativeAd));
            VideoOptions.Builder videoOptionsBuilder = new VideoOptions.Builder();
            // Video ads start with sound on.
            videoOptionsBuilder.setStartMuted(false);
            VideoOptions videoOptions = videoOptionsBuilder.build();
            NativeAdOptions.Builder adOptionsBuilder = new NativeAdOptions.Builder();
            adOptionsBuilder.setVideoOptions(videoOptions);
            loaderBuilder.withNativeAdOptions(adOptionsBuilder.build());
            loaderBuilder.build().loadAd(buildAdRequest());
        } catch (Exception e) {
        }
    }

    /**
     * A null context returns without a dialog; a non-Activity context is still passed on to
     * showProgressDialog.
     */
    public void showProgress(String message) {
        try {
            Context context = this.context;
            if (context instanceof Activity) {
                context = (Activity) context;
            } else if (context == null) {
                return;
            }
            showProgressDialog(message, context);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Recolours the Snackbar's background to colorPrimary and its message text before showing it.
     */
    public void showSnackbar(View view, String message) {
        Snackbar snackbar = Snackbar.make(view, message, 0);
        View snackbarView = snackbar.getView();
        snackbarView.setBackgroundColor(ContextCompat.getColor(this.context, R.color.colorPrimary));
        ((TextView) snackbarView.findViewById(R.id.snackbar_text)).setTextColor(-1);
        snackbar.show();
    }

    public void showToast(String message) {
        // The "" prefix turns a null message into the text "null" rather than failing.
        Toast.makeText(this.context, "" + message, 1).show();
    }

    /**
     * True when either storage permission equals PERMISSION_GRANTED (0), so read-only access also
     * passes.
     */
    public boolean hasStoragePermission() {
        return ContextCompat.checkSelfPermission(this.context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == 0 || ContextCompat.checkSelfPermission(this.context, Manifest.permission.READ_EXTERNAL_STORAGE) == 0;
    }




    /**
     * Orders names by the integer between the first '_' and the last '.', so "frame_2.png" comes
     * before "frame_12.png", unlike plain string order. The sort is stable, so equal keys keep
     * their input order.
     */
    public ArrayList<String> sortFileNames(ArrayList<String> arrayList) {
        String[] stringArray = toStringArray(arrayList);
        Arrays.sort(stringArray, new Comparator<String>() {
            // Names without that pattern, or with a non-integer there, get key 0 and sort with any
            // real index 0.
            private int fileIndex(String str) {
                try {
                    return Integer.parseInt(str.substring(str.indexOf('_') + 1, str.lastIndexOf('.')));
                } catch (Exception e) {
                    return 0;
                }
            }

            @Override
            public int compare(String first, String second) {
                return fileIndex(first) - fileIndex(second);
            }
        });
        return new ArrayList<>(Arrays.asList(stringArray));
    }

    /**
     * Returns the path of the saved JPEG, or null when the source cannot be read, decoded or given
     * an output bitmap. The source is resized to fit 720x1280, turned by its EXIF orientation, and
     * saved at quality 90.
     */
    public String compressImage(String imageUri, String fileName) {
        Bitmap bitmap;
        String filePath = parseUriPath(imageUri);
        BitmapFactory.Options options = new BitmapFactory.Options();
        boolean needsResize = true;
        options.inJustDecodeBounds = true;
        Bitmap scaledBitmap = null;
        try {
            // With inJustDecodeBounds set, this fills only outWidth and outHeight and returns no
            // pixels.
            bitmap = BitmapFactory.decodeFile(filePath, options);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            bitmap = null;
        }
        int actualHeight = options.outHeight;
        int actualWidth = options.outWidth;
        // An unreadable or non-image file leaves the bounds at 0 or below, which ends the method
        // early.
        if (actualHeight <= 0 || actualWidth <= 0) {
            return null;
        }
        float imgRatio = (float) actualWidth / actualHeight;
        float heightFloat = (float) actualHeight;
        // Images within 720 wide and 1280 tall keep their own size.
        if (heightFloat <= 1280.0f && ((float) actualWidth) <= 720.0f) {
            needsResize = false;
        }
        // Fit the target size into 720x1280
        if (needsResize) {
            // 0.5625 is 720/1280. An imgRatio below it pins the height to 1280 and scales the
            // width; above it pins the width to 720. Example: 600x2000 gives imgRatio 0.3 and
            // becomes 384x1280.
            if (((double) imgRatio) < 0.5625d) {
                actualWidth = (int) ((1280.0f / heightFloat) * ((float) actualWidth));
                actualHeight = (int) 1280.0f;
            } else if (((double) imgRatio) > 0.5625d) {
                actualHeight = (int) ((720.0f / ((float) actualWidth)) * heightFloat);
                actualWidth = (int) 720.0f;
            } else {
                actualHeight = (int) 1280.0f;
                actualWidth = (int) 720.0f;
            }
        }
        // Continuing the 600x2000 example: the target 384x1280 gives both ratios round(1.5625) =
        // 2. 1,200,000/4 = 300,000 is within the 983,040 cap, so it decodes at 300x1000.
        options.inSampleSize = calculateInSampleSize(options, actualWidth, actualHeight);
        options.inJustDecodeBounds = false;
        options.inTempStorage = new byte[16384];
        try {
            bitmap = BitmapFactory.decodeFile(filePath, options);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }
        if (bitmap != null) {
            try {
                scaledBitmap = Bitmap.createBitmap(actualWidth, actualHeight, Bitmap.Config.ARGB_8888);
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            }
        }
        // options.outWidth and outHeight now describe the sampled decode. These ratios stretch it
        // to exactly the target, 384/300 = 1.28 on both axes in the example.
        float ratioX = ((float) actualWidth) / ((float) options.outWidth);
        float ratioY = ((float) actualHeight) / ((float) options.outHeight);
        float middleX = ((float) actualWidth) / 2.0f;
        float middleY = ((float) actualHeight) / 2.0f;
        Matrix scaleMatrix = new Matrix();
        // Scaling about the target centre, with the bitmap drawn centred on that point, makes the
        // decoded image cover the target canvas edge to edge.
        scaleMatrix.setScale(ratioX, ratioY, middleX, middleY);
        if (scaledBitmap == null) {
            return null;
        }
        Canvas canvas = new Canvas(scaledBitmap);
        canvas.setMatrix(scaleMatrix);
        canvas.drawBitmap(bitmap, middleX - ((float) (bitmap.getWidth() / 2)), middleY - ((float) (bitmap.getHeight() / 2)), new Paint(2));
        // Rotate according to the EXIF orientation tag
        try {
            // Orientation 6, 3 and 8 map to 90, 180 and 270 degrees. Any other value keeps an
            // identity matrix, and an unreadable EXIF block skips rotation entirely.
            int orientation = new androidx.exifinterface.media.ExifInterface(filePath).getAttributeInt("Orientation", 0);
            Matrix rotationMatrix = new Matrix();
            if (orientation == 6) {
                rotationMatrix.postRotate(90.0f);
            } else if (orientation == 3) {
                rotationMatrix.postRotate(180.0f);
            } else if (orientation == 8) {
                rotationMatrix.postRotate(270.0f);
            }
            scaledBitmap = Bitmap.createBitmap(scaledBitmap, 0, 0, scaledBitmap.getWidth(), scaledBitmap.getHeight(), rotationMatrix, true);
        } catch (IOException e) {
        }
        String outputPath = buildImageFilePath(fileName);
        // A failed write is ignored, so the returned path can name a missing or partial file.
        try (FileOutputStream out = new FileOutputStream(outputPath)) {
            scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
        }
        return outputPath;
    }

    public Bitmap viewToBitmap(View view, int widthDp, int heightDp) {
        // Both sizes must be positive to force an exact measure of their pixel equivalents;
        // otherwise the view's existing measured size is used. Example: 100 dp at density 2.75
        // becomes 275 px.
        if (!(widthDp <= 0 || heightDp <= 0)) {
            view.measure(View.MeasureSpec.makeMeasureSpec(dpToPx((float) widthDp), 1073741824), View.MeasureSpec.makeMeasureSpec(dpToPx((float) heightDp), 1073741824));
        }
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        Bitmap bitmap = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The background is drawn onto the canvas first, before the view's own content.
        Drawable background = view.getBackground();
        if (background != null) {
            background.draw(canvas);
        }
        view.draw(canvas);
        return bitmap;
    }


    /**
     * Ensures the directory exists and returns it with a trailing "/", ready for name
     * concatenation.
     */
    public String getImageDirectory() {
        createPicturesDirectory();
        return this.context.getExternalFilesDir(Environment.DIRECTORY_PICTURES) + "/";
    }

    /**
     * Same as getImageDirectory but one level down, in the folder named after app_name.
     */
    public String getAppImageDirectory() {
        createAppDirectory();
        return this.context.getExternalFilesDir(Environment.DIRECTORY_PICTURES) + "/" + this.context.getString(R.string.app_name) + "/";
    }

    /**
     * Returns the full paths of the PNG files, ordered by their numeric suffix as in
     * sortFileNames. An existing directory with no PNGs gives an empty list. A path that is not a
     * listable directory makes listFiles return null, and the caught exception makes the method
     * return null.
     */
    public ArrayList<String> listImagePaths(String str) {
        ArrayList<String> arrayList = new ArrayList<>();
        File file = new File(str);
        try {
            if (file.listFiles(new PngFileFilter()).length > 0) {
                File[] listFiles = file.listFiles(new PngFileFilter());
                if (listFiles != null) {
                    Arrays.sort(listFiles, new Comparator<File>() {
                        private int fileIndex(String name) {
                            try {
                                return Integer.parseInt(name.substring(name.indexOf('_') + 1, name.lastIndexOf('.')));
                            } catch (Exception e) {
                                return 0;
                            }
                        }

                        @Override
                        public int compare(File first, File second) {
                            return fileIndex(first.getName()) - fileIndex(second.getName());
                        }
                    });
                }
                if (listFiles != null) {
                    for (File path : listFiles) {
                        arrayList.add(path.getPath());
                    }
                }
            }
            return arrayList;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Loads each .ttf/.otf in numeric-suffix order. The directory rules match listImagePaths, and
     * a font file that Typeface cannot load also ends in the catch, so the whole result becomes
     * null.
     */
    public ArrayList<Typeface> loadTypefaces(String str) {
        ArrayList<Typeface> arrayList = new ArrayList<>();
        File file = new File(str);
        try {
            if (file.listFiles(new FontFileFilter()).length > 0) {
                File[] listFiles = file.listFiles(new FontFileFilter());
                if (listFiles != null) {
                    Arrays.sort(listFiles, new Comparator<File>() {
                        private int fileIndex(String name) {
                            try {
                                return Integer.parseInt(name.substring(name.indexOf('_') + 1, name.lastIndexOf('.')));
                            } catch (Exception e) {
                                return 0;
                            }
                        }

                        @Override
                        public int compare(File first, File second) {
                            return fileIndex(first.getName()) - fileIndex(second.getName());
                        }
                    });
                }
                if (listFiles != null) {
                    for (File path : listFiles) {
                        arrayList.add(Typeface.createFromFile(path.getPath()));
                    }
                }
            }
            return arrayList;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Matching is case-sensitive: only lowercase ".ttf" and ".otf" endings pass.
     */
    static class FontFileFilter implements FilenameFilter {
        FontFileFilter() {
        }

        @Override
        public boolean accept(File file, String str) {
            return str.endsWith(".ttf") || str.endsWith(".ttf") || str.endsWith(".otf") || str.endsWith(".otf");
        }
    }

    /**
     * Accepts ".png" and ".PNG" but not mixed-case endings such as ".Png".
     */
    static class PngFileFilter implements FilenameFilter {
        PngFileFilter() {
        }

        @Override
        public boolean accept(File file, String str) {
            return str.endsWith(".png") || str.endsWith(".PNG");
        }
    }
}
