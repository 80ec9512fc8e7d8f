/*
 * Stand-in for CropImageActivity of Android-Image-Cropper (ArthurHub,
 * com.theartofdev.edmodo.cropper), which is not served. It offers no crop frame: it takes the
 * source image (or, when started without one, lets the user pick an image with ACTION_GET_CONTENT),
 * copies it into the app's cache and returns that copy's file:// Uri as the result
 * (CropImage.CROP_IMAGE_EXTRA_RESULT, RESULT_OK). A cancelled pick, or an image that cannot be
 * read, ends with RESULT_CANCELED and no data.
 */
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CropImageActivity extends Activity {

    /** Request code of the image pick started when no source was given. */
    static final int PICK_IMAGE_REQUEST_CODE = 200;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // Recreated while the pick was open: its result still comes to onActivityResult.
            return;
        }
        Uri source = getIntent().getParcelableExtra(CropImage.CROP_IMAGE_EXTRA_SOURCE);
        if (source != null) {
            deliver(source);
            return;
        }
        Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
        pick.setType("image/*");
        pick.addCategory(Intent.CATEGORY_OPENABLE);
        try {
            startActivityForResult(pick, PICK_IMAGE_REQUEST_CODE);
        } catch (ActivityNotFoundException e) {
            cancel();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != PICK_IMAGE_REQUEST_CODE) {
            return;
        }
        if (resultCode == RESULT_OK && data != null && data.getData() != null) {
            deliver(data.getData());
        } else {
            cancel();
        }
    }

    /** Copies the image into the cache and finishes with its Uri. */
    private void deliver(Uri source) {
        try {
            File out = File.createTempFile("cropped", "." + extensionOf(source), getCacheDir());
            try (InputStream in = getContentResolver().openInputStream(source);
                 OutputStream os = new FileOutputStream(out)) {
                if (in == null) {
                    throw new IOException("Cannot open " + source);
                }
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    os.write(buffer, 0, read);
                }
            } catch (IOException e) {
                out.delete();
                throw e;
            }
            Intent result = new Intent();
            result.putExtra(CropImage.CROP_IMAGE_EXTRA_RESULT, Uri.fromFile(out));
            setResult(RESULT_OK, result);
            finish();
        } catch (IOException | SecurityException e) {
            cancel();
        }
    }

    private void cancel() {
        setResult(RESULT_CANCELED);
        finish();
    }

    /** The extension for the source's MIME type or name, "jpg" when neither tells. */
    private String extensionOf(Uri source) {
        String type = getContentResolver().getType(source);
        String extension = type == null ? null : MimeTypeMap.getSingleton().getExtensionFromMimeType(type);
        if (extension == null || extension.isEmpty()) {
            extension = MimeTypeMap.getFileExtensionFromUrl(source.toString());
        }
        return extension == null || extension.isEmpty() ? "jpg" : extension;
    }
}
