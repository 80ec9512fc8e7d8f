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

import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.ViewPropertyAnimatorCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.sangcomz.fishbun.Fishton;
import com.sangcomz.fishbun.R;
import com.sangcomz.fishbun.define.Define;
import com.sangcomz.fishbun.ui.detail.DetailActivity;
import com.sangcomz.fishbun.ui.picker.PickerActivity;
import com.sangcomz.fishbun.ui.picker.PickerController;
import com.sangcomz.fishbun.util.RadioWithTextButton;

import java.util.ArrayList;

/**
 * Image grid adapter. When c_3.isCamera() is true, position 0 is an extra leading tile (g_2) and image
 * positions shift by one.
 */
public class c extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private String f;
    private f_2 e_4;
    private Fishton c_3;
    private PickerController d;

    public class g_2 extends RecyclerView.ViewHolder {
        RelativeLayout t = ((RelativeLayout) this.itemView.findViewById(R.id.rel_header_area));

        public g_2(View itemView) {
            super(itemView);
        }
    }

    public class h_2 extends RecyclerView.ViewHolder {
        RadioWithTextButton v;
        View t;
        ImageView u;

        public h_2(View itemView) {
            super(itemView);
            this.t = itemView;
            this.u = (ImageView) itemView.findViewById(R.id.img_thumb_image);
            this.v = (RadioWithTextButton) itemView.findViewById(R.id.btn_thumb_count);
        }
    }

    public interface f_2 {
        void a();
    }

    public c(PickerController presenter, String bucketTitle) {
        this.d = presenter;
        this.f = bucketTitle;
        this.c_3 = Fishton.getInstance();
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
        ViewPropertyAnimatorCompat animator = ViewCompat.animate(view);
        animator.setDuration((long) duration);
        animator.withStartAction(new Runnable() {
            public void run() {
            }
        });
        animator.scaleX(endValue);
        animator.scaleY(endValue);
        animator.withEndAction(new Runnable() {
            public void run() {
                // Only an animated deselect calls e_4, so G must have set it beforehand.
                if (animate && !selection) {
                    c.this.e_4.a();
                }
            }
        });
        animator.start();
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
        ArrayList<Uri> selectedUris = this.c_3.getSelectedImages();
        boolean exist = selectedUris.contains(uri);
        // Once the selection reaches the limit getMaxCount(), a new uri is refused with a short toast (0 is
        // LENGTH_SHORT).
        if (this.c_3.getMaxCount() == selectedUris.size() && !exist) {
            Toast.makeText(root.getContext(), this.c_3.getMessageLimitReached(), 0).show();
            return;
        }
        ImageView imageView = (ImageView) root.findViewById(R.id.img_thumb_image);
        RadioWithTextButton selectedView = (RadioWithTextButton) root.findViewById(R.id.btn_thumb_count);
        if (exist) {
            selectedUris.remove(uri);
            selectedView.unselect();
            D(imageView, false, true);
        } else {
            D(imageView, true, true);
            selectedUris.add(uri);
            // Hitting the limit notifies the presenter only when isAutomaticClose() is set.
            if (this.c_3.isAutomaticClose() && this.c_3.getMaxCount() == selectedUris.size()) {
                this.d.finishActivity();
            }
            I(selectedView, String.valueOf(selectedUris.size()));
        }
        // The presenter receives the new count after every accepted toggle.
        this.d.setToolbarTitle(selectedUris.size());
    }

    /**
     * Builds a new list with imageUri at index 0 so the new image comes first. A null getPickerImages() yields a
     * one-item list.
     */
    public void C(Uri imageUri) {
        ArrayList allUris = new ArrayList<>();
        if (this.c_3.getPickerImages() != null) {
            allUris.addAll(this.c_3.getPickerImages());
        }
        allUris.add(0, imageUri);
        this.c_3.setPickerImages(allUris);
        notifyDataSetChanged();
        this.d.setAddImagePath(imageUri);
    }

    public void G(f_2 listener) {
        this.e_4 = listener;
    }

    public void H(ImageView thumbnail, RadioWithTextButton checkButton, String customName, boolean stateChecked) {
        if (stateChecked) {
            D(thumbnail, stateChecked, false);
            // With a limit of one, a checked button shows a drawable instead of a text label.
            if (this.c_3.getMaxCount() == 1) {
                checkButton.setDrawable(ContextCompat.getDrawable(checkButton.getContext(), R.drawable.ic_done_white_24dp));
            } else {
                checkButton.setText(customName);
            }
        } else {
            checkButton.unselect();
        }
    }

    public void I(RadioWithTextButton checkButton, String count) {
        // Same rule as H: a limit of one shows the drawable rather than the count.
        if (this.c_3.getMaxCount() == 1) {
            checkButton.setDrawable(ContextCompat.getDrawable(checkButton.getContext(), R.drawable.ic_done_white_24dp));
            return;
        }
        checkButton.setText(count);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Integer.MIN_VALUE marks the leading tile, and getItemViewType returns it only for position 0 when isCamera()
        // is set.
        if (viewType == Integer.MIN_VALUE) {
            return new g_2(LayoutInflater.from(parent.getContext()).inflate(R.layout.header_item, parent, false));
        }
        return new h_2(LayoutInflater.from(parent.getContext()).inflate(R.layout.thumb_item, parent, false));
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0 && this.c_3.isCamera()) {
            return Integer.MIN_VALUE;
        }
        return super.getItemViewType(position);
    }

    @Override
    public int getItemCount() {
        int size = 0;
        // A null image list counts as zero. For example, 12 images with isCamera() set gives 13.
        int adjustedSize = this.c_3.getPickerImages() == null ? 0 : this.c_3.getPickerImages().size();
        if (this.c_3.isCamera()) {
            return adjustedSize + 1;
        }
        if (this.c_3.getPickerImages() != null) {
            size = adjustedSize;
        }
        return size;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int adapterPosition) {
        if (holder instanceof g_2) {
            final g_2 cameraHolder = (g_2) holder;
            cameraHolder.t.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // The tile acts only when d.checkCameraPermission() is true, and it needs an Activity context for
                    // the cast.
                    if (c.this.d.checkCameraPermission()) {
                        c.this.d.takePicture((Activity) cameraHolder.t.getContext(), c.this.f);
                    }
                }
            });
        }
        if (holder instanceof h_2) {
            int uriPosition;
            if (this.c_3.isCamera()) {
                // Skips the leading tile, so adapter position 3 maps to image 2.
                uriPosition = adapterPosition - 1;
            } else {
                uriPosition = adapterPosition;
            }
            final h_2 imageHolder = (h_2) holder;
            final Uri uri = (Uri) this.c_3.getPickerImages().get(uriPosition);
            final Context context = imageHolder.t.getContext();
            imageHolder.t.setTag(uri);
            // Holders are reused, so the button is cleared before E applies the current selection.
            imageHolder.v.unselect();
            imageHolder.v.setCircleColor(this.c_3.getColorActionBar());
            imageHolder.v.setTextColor(this.c_3.getColorActionBarTitle());
            imageHolder.v.setStrokeColor(this.c_3.getColorSelectCircleStroke());
            // indexOf returns -1 for unselected uris, which E treats as unselected.
            E(this.c_3.getSelectedImages().indexOf(uri), imageHolder);
            if (!(uri == null || imageHolder.u == null)) {
                Fishton.getInstance();
                if (Fishton.getInstance().getImageAdapter() != null) {
                    Fishton.getInstance().getImageAdapter().loadImage(imageHolder.u, uri);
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
                    // With isUseDetailView() set, tapping the image opens DetailActivity at this image's
                    // position using request code 130. Otherwise the tap toggles selection like
                    // the button.
                    if (c.this.c_3.isUseDetailView()) {
                        Object obj = context;
                        // Only a PickerActivity context starts the detail screen. Any other
                        // context ignores the tap.
                        if (obj instanceof PickerActivity) {
                            PickerActivity activity = (PickerActivity) obj;
                            Intent detailIntent = new Intent(activity, DetailActivity.class);
                            detailIntent.putExtra(Define.BUNDLE_NAME.POSITION.name(), detailPosition);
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
