/*
 * Stand-in for CropImageView of Android-Image-Cropper (ArthurHub, com.theartofdev.edmodo.cropper),
 * which is not served. The app uses only its nested CropResult, for the Uri of the result image;
 * the crop view itself is not part of this stand-in.
 */
package com.theartofdev.edmodo.cropper;

import android.net.Uri;

public final class CropImageView {

    private CropImageView() {
    }

    public static class CropResult {
        private final Uri uri;

        CropResult(Uri uri) {
            this.uri = uri;
        }

        /** The result image: a file:// Uri of a copy in the app's cache. */
        public Uri getUri() {
            return uri;
        }
    }
}
