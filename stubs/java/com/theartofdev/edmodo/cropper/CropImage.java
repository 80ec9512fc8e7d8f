/*
 * Stand-in for CropImage of Android-Image-Cropper (ArthurHub, com.theartofdev.edmodo.cropper),
 * which is not served. It keeps the members the app calls: activity(), activity(Uri),
 * ActivityBuilder.start(Activity) with request code 203, and getActivityResult(Intent). The
 * activity it starts (CropImageActivity, declared in the app's manifest) offers no crop frame.
 */
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public final class CropImage {

    /** The request code the app tests for in onActivityResult. */
    public static final int CROP_IMAGE_ACTIVITY_REQUEST_CODE = 203;

    /** Extra of the start intent: the image to use; absent when the user is to pick one. */
    public static final String CROP_IMAGE_EXTRA_SOURCE = "CROP_IMAGE_EXTRA_SOURCE";

    /** Extra of the result intent: the Uri of the image written to the app's cache. */
    public static final String CROP_IMAGE_EXTRA_RESULT = "CROP_IMAGE_EXTRA_RESULT";

    private CropImage() {
    }

    /** Without a source, the activity first lets the user pick an image. */
    public static ActivityBuilder activity() {
        return new ActivityBuilder(null);
    }

    public static ActivityBuilder activity(Uri uri) {
        return new ActivityBuilder(uri);
    }

    /** The result of CropImageActivity, or null when there is none (e.g. it was cancelled). */
    public static CropImageView.CropResult getActivityResult(Intent data) {
        if (data == null) {
            return null;
        }
        Uri uri = data.getParcelableExtra(CROP_IMAGE_EXTRA_RESULT);
        return uri == null ? null : new CropImageView.CropResult(uri);
    }

    public static final class ActivityBuilder {
        private final Uri source;

        private ActivityBuilder(Uri source) {
            this.source = source;
        }

        /** Starts CropImageActivity for a result with CROP_IMAGE_ACTIVITY_REQUEST_CODE. */
        public void start(Activity activity) {
            Intent intent = new Intent(activity, CropImageActivity.class);
            if (source != null) {
                intent.putExtra(CROP_IMAGE_EXTRA_SOURCE, source);
            }
            activity.startActivityForResult(intent, CROP_IMAGE_ACTIVITY_REQUEST_CODE);
        }
    }
}
