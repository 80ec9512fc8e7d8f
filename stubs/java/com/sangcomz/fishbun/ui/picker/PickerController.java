package com.sangcomz.fishbun.ui.picker;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.sangcomz.fishbun.Fishton;
import com.sangcomz.fishbun.define.Define;

import java.util.ArrayList;

/**
 * Stand-in for FishBun's picker presenter {@code com.sangcomz.fishbun.ui.picker.PickerController}
 * (FishBun is not served), with the members the grid adapter PickerGridAdapter calls. It
 * acts on the activity that shows the grid: asks for the camera permission, starts the camera into
 * a new MediaStore image, shows the count in the title and finishes with the picked images.
 */
public class PickerController {
    private static final int PERMISSION_REQUEST_CODE = 29;

    private final Activity activity;
    private final CharSequence title;
    private final ArrayList<Uri> addImagePaths = new ArrayList<>();
    private Uri savePath;

    public PickerController(Activity activity) {
        this.activity = activity;
        this.title = activity.getTitle();
    }

    /** True when the camera may be used; otherwise asks for the permission and returns false. */
    public boolean checkCameraPermission() {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA}, PERMISSION_REQUEST_CODE);
        return false;
    }

    /**
     * Starts the camera for result (Define.TAKE_A_PICK_REQUEST_CODE), writing into a new image in
     * Pictures/saveDir; getSavePath() then gives its Uri for the grid adapter's addImage(Uri).
     */
    public void takePicture(Activity activity, String saveDir) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, "JPEG_" + System.currentTimeMillis() + ".jpg");
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/" + saveDir);
        }
        savePath = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, savePath);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        activity.startActivityForResult(intent, Define.TAKE_A_PICK_REQUEST_CODE);
    }

    public Uri getSavePath() {
        return savePath;
    }

    /** Finishes the activity with RESULT_OK and the picked images under Define.INTENT_PATH. */
    public void finishActivity() {
        Intent result = new Intent();
        result.putParcelableArrayListExtra(Define.INTENT_PATH, new ArrayList<>(Fishton.getInstance().getSelectedImages()));
        activity.setResult(Activity.RESULT_OK, result);
        activity.finish();
    }

    /** Shows "title (count/max)", or the bare title when only one image may be picked. */
    public void setToolbarTitle(int total) {
        int maxCount = Fishton.getInstance().getMaxCount();
        activity.setTitle(maxCount == 1 ? String.valueOf(title) : title + " (" + total + "/" + maxCount + ")");
    }

    /** Remembers an image added to the grid (a new camera picture). */
    public void setAddImagePath(Uri path) {
        addImagePaths.add(path);
    }

    public ArrayList<Uri> getAddImagePaths() {
        return addImagePaths;
    }
}
