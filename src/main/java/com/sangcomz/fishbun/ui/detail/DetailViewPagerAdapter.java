/*
 * Feeds the detail pager. For each position, instantiateItem inflates a detail_item view, attaches
 * it to the container and fills it through the Fishton image loader with the Uri at that position.
 * The page view doubles as the page key, so isViewFromObject just compares the two and destroyItem
 * removes that view again. The Uri list belongs to the caller, and getCount follows its current
 * size.
 */
package com.sangcomz.fishbun.ui.detail;

import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.sangcomz.fishbun.Fishton;
import com.sangcomz.fishbun.R;
import com.sangcomz.fishbun.adapter.image.ImageAdapter;

import kotlin.jvm.internal.Intrinsics;

import java.util.List;

/**
 * Creates one page per Uri in images.
 */
public final class DetailViewPagerAdapter extends PagerAdapter {
    /**
     * c is the inflater for detail_item, used once per page.
     */
    private final LayoutInflater c;
    private final List<Uri> d;
    /**
     * Read once at construction; its image loader is fetched again for every page, so the current
     * one is used.
     */
    private final Fishton fishton;

    @Override
    public int getCount() {
        // A list changed afterwards shows only once the pager is told through
        // notifyDataSetChanged, which nothing here calls.
        return this.d.size();
    }

    public DetailViewPagerAdapter(LayoutInflater inflater, List<? extends Uri> images) {
        Intrinsics.checkNotNullParameter(inflater, "inflater");
        Intrinsics.checkNotNullParameter(images, "images");
        this.c = inflater;
        // Holds the caller's list itself, not a copy.
        this.d = (List<Uri>) images;
        this.fishton = Fishton.Companion.getInstance();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Intrinsics.checkNotNullParameter(container, "container");
        // Each page view is added to the container here, and destroyItem removes it again.
        View itemView = this.c.inflate(R.layout.detail_item, container, false);
        container.addView(itemView);
        ImageAdapter imageLoader = this.fishton.getImageAdapter();
        // With no loader configured, the page stays without an image.
        if (imageLoader != null) {
            ImageView imageView = itemView.findViewById(R.id.img_detail_image);
            Intrinsics.checkNotNullExpressionValue(imageView, "itemView.findViewById(R.id.img_detail_image)");
            // position must lie inside the list, or get throws IndexOutOfBoundsException.
            imageLoader.loadDetailImage(imageView, this.d.get(position));
        }
        Intrinsics.checkNotNullExpressionValue(itemView, "itemView");
        return itemView;
    }

    @Override
    public boolean isViewFromObject(View view, Object targetObject) {
        Intrinsics.checkNotNullParameter(view, "view");
        Intrinsics.checkNotNullParameter(targetObject, "targetObject");
        // instantiateItem returns the inflated view as the page key, so the view and the key are compared
        // directly.
        return Intrinsics.areEqual(view, targetObject);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object targetObject) {
        Intrinsics.checkNotNullParameter(container, "container");
        Intrinsics.checkNotNullParameter(targetObject, "targetObject");
        // Removal happens only inside a ViewPager. The cast assumes every page root is a
        // ConstraintLayout.
        if (container instanceof ViewPager) {
            container.removeView((ConstraintLayout) targetObject);
        }
    }
}
