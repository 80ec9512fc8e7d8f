package com.sangcomz.fishbun.l.b;

import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewpager.widget.ViewPager;

import com.sangcomz.fishbun.d_2;
import com.sangcomz.fishbun.i_2;

import i.y.c.h_2;

import java.util.List;

/**
 * Creates one page per Uri in images.
 */
public final class b extends androidx.viewpager.widget.a {
    private final LayoutInflater c;
    private final List<Uri> d;
    private final d_2 b;

    @Override
    public int d() {
        return this.d.size();
    }

    public b(LayoutInflater inflater, List<? extends Uri> images) {
        h_2.e(inflater, "inflater");
        h_2.e(images, "images");
        this.c = inflater;
        // Holds the caller's list itself, not a copy.
        this.d = (List<Uri>) images;
        this.b = d_2.H.a();
    }

    @Override
    public Object h(ViewGroup container, int position) {
        h_2.e(container, "container");
        // Each page view is added to the container here, and a removes it again.
        View itemView = this.c.inflate(i_2.e, container, false);
        container.addView(itemView);
        com.sangcomz.fishbun.l.a.a imageLoader = this.b.m();
        // With no loader configured, the page stays without an image.
        if (imageLoader != null) {
            View imageView = itemView.findViewById(com.sangcomz.fishbun.h_2.h);
            h_2.d(imageView, "itemView.findViewById(R.id.img_detail_image)");
            imageLoader.a((ImageView) imageView, this.d.get(position));
        }
        h_2.d(itemView, "itemView");
        return itemView;
    }

    @Override
    public boolean i(View view, Object targetObject) {
        h_2.e(view, "view");
        h_2.e(targetObject, "targetObject");
        // h returns the inflated view as the page key, so the view and the key are compared
        // directly.
        return h_2.a(view, targetObject);
    }

    @Override
    public void a(ViewGroup container, int position, Object targetObject) {
        h_2.e(container, "container");
        h_2.e(targetObject, "targetObject");
        // Removal happens only inside a ViewPager. The cast assumes every page root is a
        // ConstraintLayout.
        if (container instanceof ViewPager) {
            container.removeView((ConstraintLayout) targetObject);
        }
    }
}
