package com.sangcomz.fishbun.adapter.image;

import android.net.Uri;
import android.widget.ImageView;

/**
 * Stand-in for FishBun's image engine interface {@code com.sangcomz.fishbun.adapter.image.ImageAdapter}
 * (FishBun is not served). The Glide engine adapter.image.impl.GlideAdapter implements it; the grid
 * adapter calls loadImage for thumbnails and the detail pager calls loadDetailImage.
 */
public interface ImageAdapter {
    void loadImage(ImageView target, Uri loadUrl);

    void loadDetailImage(ImageView target, Uri loadUrl);
}
