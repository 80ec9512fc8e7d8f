package com.sangcomz.fishbun.l.b;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.sangcomz.fishbun.d_2;
import com.sangcomz.fishbun.i_2;
import com.sangcomz.fishbun.ui.detail.DetailActivity;
import com.sangcomz.fishbun.ui.picker.PickerActivity;
import com.sangcomz.fishbun.util.RadioWithTextButton;

import e.h.m.t;
import e.h.m.x;

import java.util.ArrayList;

/**
 * Image grid adapter. When c_3.D() is true, position 0 is an extra leading tile (g_2) and image
 * positions shift by one.
 */
public class c extends RecyclerView.g_2<RecyclerView.d0> {
    private String f;
    private f_2 e_4;
    private d_2 c_3;
    private com.sangcomz.fishbun.ui.picker.b d;

    public class g_2 extends RecyclerView.d0 {
        RelativeLayout t = ((RelativeLayout) this.a.findViewById(com.sangcomz.fishbun.h_2.n));

        public g_2(View itemView) {
            super(itemView);
        }
    }

    public class h_2 extends RecyclerView.d0 {
        RadioWithTextButton v;
        View t;
        ImageView u;

        public h_2(View itemView) {
            super(itemView);
            this.t = itemView;
            this.u = (ImageView) itemView.findViewById(com.sangcomz.fishbun.h_2.i);
            this.v = (RadioWithTextButton) itemView.findViewById(com.sangcomz.fishbun.h_2.f);
        }
    }

    public interface f_2 {
        void a();
    }

    public c(com.sangcomz.fishbun.ui.picker.b presenter, String bucketTitle) {
        this.d = presenter;
        this.f = bucketTitle;
        this.c_3 = d_2.n();
    }

    /**
     * Moves the view towards 0.8 when selected and 1.0 otherwise. With animate false the duration
     * is zero.
     */
    private void D(final View view, final boolean selection, final boolean animate) {
        float endValue = 1.0f;
        int duration = !animate ? 0 : 200;
        if (selection) {
            endValue = 0.8f;
        }
        x animator = t.c(view);
        animator.f((long) duration);
        animator.o(new Runnable() {
            public void run() {
            }
        });
        animator.d(endValue);
        animator.e(endValue);
        animator.n(new Runnable() {
            public void run() {
                // Only an animated deselect calls e_4, so G must have set it beforehand.
                if (animate && !selection) {
                    c.this.e_4.a();
                }
            }
        });
        animator.l();
    }

    /**
     * index is the position in the selection list, or -1 when the image is unselected. The label
     * shows index + 1, so the first pick reads 1.
     */
    private void E(int index, h_2 holder) {
        if (index != -1) {
            D(holder.u, true, false);
            I(holder.v, String.valueOf(index + 1));
            return;
        }
        D(holder.u, false, false);
    }

    /**
     * Toggles uri in the selection list. Removing is always allowed.
     */
    private void F(View root, Uri uri) {
        ArrayList<Uri> selectedUris = this.c_3.u();
        boolean exist = selectedUris.contains(uri);
        // Once the selection reaches the limit o(), a new uri is refused with a short toast (0 is
        // LENGTH_SHORT).
        if (this.c_3.o() == selectedUris.size() && !exist) {
            Toast.makeText(root.getContext(), this.c_3.p(), 0).show();
            return;
        }
        ImageView imageView = (ImageView) root.findViewById(com.sangcomz.fishbun.h_2.i);
        RadioWithTextButton selectedView = (RadioWithTextButton) root.findViewById(com.sangcomz.fishbun.h_2.f);
        if (exist) {
            selectedUris.remove(uri);
            selectedView.d();
            D(imageView, false, true);
        } else {
            D(imageView, true, true);
            selectedUris.add(uri);
            // Hitting the limit notifies the presenter only when B() is set.
            if (this.c_3.B() && this.c_3.o() == selectedUris.size()) {
                this.d.f();
            }
            I(selectedView, String.valueOf(selectedUris.size()));
        }
        // The presenter receives the new count after every accepted toggle.
        this.d.t(selectedUris.size());
    }

    /**
     * Builds a new list with imageUri at index 0 so the new image comes first. A null t() yields a
     * one-item list.
     */
    public void C(Uri imageUri) {
        ArrayList allUris = new ArrayList<>();
        if (this.c_3.t() != null) {
            allUris.addAll(this.c_3.t());
        }
        allUris.add(0, imageUri);
        this.c_3.Y(allUris);
        h();
        this.d.p(imageUri);
    }

    public void G(f_2 listener) {
        this.e_4 = listener;
    }

    public void H(ImageView thumbnail, RadioWithTextButton checkButton, String customName, boolean stateChecked) {
        if (stateChecked) {
            D(thumbnail, stateChecked, false);
            // With a limit of one, a checked button shows a drawable instead of a text label.
            if (this.c_3.o() == 1) {
                checkButton.setDrawable(androidx.core.content.a.f(checkButton.getContext(), com.sangcomz.fishbun.g_2.a));
            } else {
                checkButton.setText(customName);
            }
        } else {
            checkButton.d();
        }
    }

    public void I(RadioWithTextButton checkButton, String count) {
        // Same rule as H: a limit of one shows the drawable rather than the count.
        if (this.c_3.o() == 1) {
            checkButton.setDrawable(androidx.core.content.a.f(checkButton.getContext(), com.sangcomz.fishbun.g_2.a));
            return;
        }
        checkButton.setText(count);
    }

    @Override
    public RecyclerView.d0 o(ViewGroup parent, int viewType) {
        // Integer.MIN_VALUE marks the leading tile, and e returns it only for position 0 when D()
        // is set.
        if (viewType == Integer.MIN_VALUE) {
            return new g_2(LayoutInflater.from(parent.getContext()).inflate(i_2.f, parent, false));
        }
        return new h_2(LayoutInflater.from(parent.getContext()).inflate(i_2.g, parent, false));
    }

    @Override
    public int e(int position) {
        if (position == 0 && this.c_3.D()) {
            return Integer.MIN_VALUE;
        }
        return super.e(position);
    }

    @Override
    public int c() {
        int size = 0;
        // A null image list counts as zero. For example, 12 images with D() set gives 13.
        int adjustedSize = this.c_3.t() == null ? 0 : this.c_3.t().size();
        if (this.c_3.D()) {
            return adjustedSize + 1;
        }
        if (this.c_3.t() != null) {
            size = adjustedSize;
        }
        return size;
    }

    @Override
    public void m(RecyclerView.d0 holder, final int adapterPosition) {
        if (holder instanceof g_2) {
            final g_2 cameraHolder = (g_2) holder;
            cameraHolder.t.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // The tile acts only when d.b() is true, and it needs an Activity context for
                    // the cast.
                    if (c.this.d.b()) {
                        c.this.d.u((Activity) cameraHolder.t.getContext(), c.this.f);
                    }
                }
            });
        }
        if (holder instanceof h_2) {
            int uriPosition;
            if (this.c_3.D()) {
                // Skips the leading tile, so adapter position 3 maps to image 2.
                uriPosition = adapterPosition - 1;
            } else {
                uriPosition = adapterPosition;
            }
            final h_2 imageHolder = (h_2) holder;
            final Uri uri = (Uri) this.c_3.t().get(uriPosition);
            final Context context = imageHolder.t.getContext();
            imageHolder.t.setTag(uri);
            // Holders are reused, so the button is cleared before E applies the current selection.
            imageHolder.v.d();
            imageHolder.v.setCircleColor(this.c_3.d());
            imageHolder.v.setTextColor(this.c_3.e());
            imageHolder.v.setStrokeColor(this.c_3.f());
            // indexOf returns -1 for unselected uris, which E treats as unselected.
            E(this.c_3.u().indexOf(uri), imageHolder);
            if (!(uri == null || imageHolder.u == null)) {
                d_2.n();
                if (d_2.n().m() != null) {
                    d_2.n().m().b(imageHolder.u, uri);
                }
            }
            final int detailPosition = uriPosition;
            imageHolder.v.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    c.this.F(imageHolder.t, uri);
                }
            });
            imageHolder.u.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // With H() set, tapping the image opens DetailActivity at this image's
                    // position using request code 130. Otherwise the tap toggles selection like
                    // the button.
                    if (c.this.c_3.H()) {
                        Object obj = context;
                        // Only a PickerActivity context starts the detail screen. Any other
                        // context ignores the tap.
                        if (obj instanceof PickerActivity) {
                            PickerActivity activity = (PickerActivity) obj;
                            Intent detailIntent = new Intent(activity, DetailActivity.class);
                            detailIntent.putExtra(com.sangcomz.fishbun.m.a.a_2.POSITION.name(), detailPosition);
                            activity.startActivityForResult(detailIntent, 130);
                            return;
                        }
                        return;
                    }
                    c.this.F(imageHolder.t, uri);
                }
            });
        }
    }
}
