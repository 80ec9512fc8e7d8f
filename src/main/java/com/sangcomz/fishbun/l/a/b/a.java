package com.sangcomz.fishbun.l.a.b;

import android.net.Uri;
import android.widget.ImageView;

import com.bumptech.glide.b;
import com.bumptech.glide.j_2;
import com.bumptech.glide.r.f_2;

import i.y.c.h_2;

public final class a implements com.sangcomz.fishbun.l.a.a {
    @Override
    public void a(ImageView target, Uri loadUrl) {
        // Both arguments must be non-null.
        h_2.e(target, "target");
        h_2.e(loadUrl, "loadUrl");
        com.bumptech.glide.r.a options = new f_2().g();
        h_2.d(options, "RequestOptions().centerInside()");
        b.u(target.getContext()).h(loadUrl).b((f_2) options).D0(target);
    }

    @Override
    public void b(ImageView target, Uri loadUrl) {
        h_2.e(target, "target");
        h_2.e(loadUrl, "loadUrl");
        // The RGB_565 preference uses 2 bytes per pixel instead of 4, which cuts memory for
        // thumbnails.
        f_2 options = new f_2().e();
        options.l(com.bumptech.glide.load.b.PREFER_RGB_565);
        ((j_2) b.u(target.getContext()).h(loadUrl).b((com.bumptech.glide.r.a<?>) options).a0(target.getWidth(), target.getHeight())).N0(0.25f).D0(target);
    }
}
