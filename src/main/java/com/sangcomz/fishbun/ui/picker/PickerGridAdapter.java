/*
 * Drives the picker's thumbnail grid from the Fishton singleton: getPickerImages supplies the
 * Uris, getSelectedImages holds the picks in selection order, and the limit, colours and options
 * come from there too. onBindViewHolder maps each adapter position to an image index and restores
 * the tile's selection label and scale. It also routes taps either to toggleSelection or to
 * DetailActivity. toggleSelection changes the shared selection list in place and reports to
 * PickerController, which also handles the camera tile and images added through addImage. Animated
 * deselects end by calling OnPhotoActionListener.
 */
package com.sangcomz.fishbun.ui.picker;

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
import com.sangcomz.fishbun.util.RadioWithTextButton;

import java.util.ArrayList;

/**
 * Image grid adapter. When fishton.isCamera() is true, position 0 is an extra leading tile (CameraViewHolder) and image
 * positions shift by one.
 */
public class PickerGridAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Passed on to takePicture when the camera tile is tapped.
     */
    private String bucketTitle;
    /**
     * Null until setOnPhotoActionListener is called; read when an animated deselect ends.
     */
    private OnPhotoActionListener actionListener;
    /**
     * Singleton captured at construction; binding also calls Fishton.getInstance() for the image
     * loader.
     */
    private Fishton fishton;
    /**
     * Receives toolbar counts, the automatic finish, camera requests and added image paths.
     */
    private PickerController pickerController;

    /**
     * headerArea's initialiser runs after super has stored itemView, so the lookup sees the
     * inflated header_item.
     */
    public class CameraViewHolder extends RecyclerView.ViewHolder {
        RelativeLayout headerArea = this.itemView.findViewById(R.id.rel_header_area);

        public CameraViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Caches the three views of thumb_item so binding does not search for them each time.
     */
    public class ImageViewHolder extends RecyclerView.ViewHolder {
        RadioWithTextButton countButton;
        View root;
        ImageView thumbnail;

        public ImageViewHolder(View itemView) {
            super(itemView);
            this.root = itemView;
            this.thumbnail = itemView.findViewById(R.id.img_thumb_image);
            this.countButton = itemView.findViewById(R.id.btn_thumb_count);
        }
    }

    /**
     * Called after an animated deselect has finished scaling the thumbnail back to 1.0.
     */
    public interface OnPhotoActionListener {
        void onDeselect();
    }

    public PickerGridAdapter(PickerController presenter, String bucketTitle) {
        this.pickerController = presenter;
        this.bucketTitle = bucketTitle;
        this.fishton = Fishton.getInstance();
    }

    /**
     * Moves the view towards 0.8 when selected and 1.0 otherwise. With animate false the duration
     * is zero.
     */
    private void animateScale(final View view, final boolean selection, final boolean animate) {
        // Example: selecting a tile in toggleSelection calls this with selection and animate both
        // true, giving a 200 ms scale to 0.8. Rebinding uses animate false, so the tile jumps
        // straight to its state.
        float endValue = 1.0f;
        int duration = !animate ? 0 : 200;
        if (selection) {
            endValue = 0.8f;
        }
        ViewPropertyAnimatorCompat animator = ViewCompat.animate(view);
        animator.setDuration(duration);
        animator.withStartAction(new Runnable() {
            public void run() {
            }
        });
        animator.scaleX(endValue);
        animator.scaleY(endValue);
        animator.withEndAction(new Runnable() {
            public void run() {
                // Only an animated deselect calls actionListener, so setOnPhotoActionListener must have
                // set it beforehand.
                if (animate && !selection) {
                    PickerGridAdapter.this.actionListener.onDeselect();
                }
            }
        });
        animator.start();
    }

    /**
     * index is the position in the selection list, or -1 when the image is unselected. The label
     * shows index + 1, so the first pick reads 1.
     */
    private void applySelection(int index, ImageViewHolder holder) {
        // Example: index 2 scales the thumbnail to 0.8 at once and labels it 3. For -1 only the
        // scale is reset, and the label is left to the caller.
        if (index != -1) {
            animateScale(holder.thumbnail, true, false);
            setCheckLabel(holder.countButton, String.valueOf(index + 1));
            return;
        }
        animateScale(holder.thumbnail, false, false);
    }

    /**
     * Toggles uri in the selection list. Removing is always allowed.
     */
    private void toggleSelection(View root, Uri uri) {
        // The same list object Fishton holds is changed in place, so every reader of
        // getSelectedImages sees each toggle.
        ArrayList<Uri> selectedUris = this.fishton.getSelectedImages();
        boolean exist = selectedUris.contains(uri);
        // Once the selection reaches the limit getMaxCount(), a new uri is refused with a short toast.
        if (this.fishton.getMaxCount() == selectedUris.size() && !exist) {
            Toast.makeText(root.getContext(), this.fishton.getMessageLimitReached(), Toast.LENGTH_SHORT).show();
            return;
        }
        // Views are found from root rather than through a holder, so this works with whatever tile
        // root the listeners pass.
        ImageView imageView = root.findViewById(R.id.img_thumb_image);
        RadioWithTextButton selectedView = root.findViewById(R.id.btn_thumb_count);
        if (exist) {
            // Removal goes by Uri equality. The button clears and the thumbnail scales back with
            // animation, which ends by calling onDeselect.
            selectedUris.remove(uri);
            selectedView.unselect();
            animateScale(imageView, false, true);
        } else {
            // Example: with two picks already, this one becomes the third and its label reads 3,
            // matching index + 1 in applySelection.
            animateScale(imageView, true, true);
            selectedUris.add(uri);
            // Hitting the limit notifies the presenter only when isAutomaticClose() is set.
            if (this.fishton.isAutomaticClose() && this.fishton.getMaxCount() == selectedUris.size()) {
                // finishActivity runs before the label and the toolbar are updated, so those calls
                // still happen after it.
                this.pickerController.finishActivity();
            }
            setCheckLabel(selectedView, String.valueOf(selectedUris.size()));
        }
        // The presenter receives the new count after every accepted toggle.
        this.pickerController.setToolbarTitle(selectedUris.size());
    }

    /**
     * Builds a new list with imageUri at index 0 so the new image comes first. A null getPickerImages() yields a
     * one-item list.
     */
    public void addImage(Uri imageUri) {
        // A fresh list is built rather than inserting in place, so setPickerImages receives a new
        // list object.
        ArrayList allUris = new ArrayList<>();
        if (this.fishton.getPickerImages() != null) {
            allUris.addAll(this.fishton.getPickerImages());
        }
        // Prepending shifts every image one place, which is why the whole data set is refreshed
        // rather than one item.
        allUris.add(0, imageUri);
        this.fishton.setPickerImages(allUris);
        notifyDataSetChanged();
        this.pickerController.setAddImagePath(imageUri);
    }

    public void setOnPhotoActionListener(OnPhotoActionListener listener) {
        this.actionListener = listener;
    }

    /**
     * Checked: the thumbnail snaps to 0.8, and the button shows customName, or the done drawable
     * when the limit is one. Unchecked: only the button is cleared, and the thumbnail keeps its
     * current scale.
     */
    public void H(ImageView thumbnail, RadioWithTextButton checkButton, String customName, boolean stateChecked) {
        if (stateChecked) {
            animateScale(thumbnail, stateChecked, false);
            // With a limit of one, a checked button shows a drawable instead of a text label.
            if (this.fishton.getMaxCount() == 1) {
                checkButton.setDrawable(ContextCompat.getDrawable(checkButton.getContext(), R.drawable.ic_done_white_24dp));
            } else {
                checkButton.setText(customName);
            }
        } else {
            checkButton.unselect();
        }
    }

    /**
     * Example: with getMaxCount() 5, count "3" is shown as text; with 1, the done drawable appears
     * and count is ignored.
     */
    public void setCheckLabel(RadioWithTextButton checkButton, String count) {
        // Same rule as H: a limit of one shows the drawable rather than the count.
        if (this.fishton.getMaxCount() == 1) {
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
            // header_item is used for the camera tile, and thumb_item for every other position.
            return new CameraViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.header_item, parent, false));
        }
        return new ImageViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.thumb_item, parent, false));
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0 && this.fishton.isCamera()) {
            return Integer.MIN_VALUE;
        }
        // The base Adapter returns 0 here, so all image tiles share one view type.
        return super.getItemViewType(position);
    }

    @Override
    public int getItemCount() {
        int size = 0;
        // A null image list counts as zero. For example, 12 images with isCamera() set gives 13.
        int adjustedSize = this.fishton.getPickerImages() == null ? 0 : this.fishton.getPickerImages().size();
        if (this.fishton.isCamera()) {
            return adjustedSize + 1;
        }
        if (this.fishton.getPickerImages() != null) {
            size = adjustedSize;
        }
        return size;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int adapterPosition) {
        // The click listener is set on every bind, replacing the one from the holder's previous
        // use.
        if (holder instanceof CameraViewHolder) {
            final CameraViewHolder cameraHolder = (CameraViewHolder) holder;
            cameraHolder.headerArea.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // The tile acts only when pickerController.checkCameraPermission() is true, and it needs an Activity context for
                    // the cast.
                    if (PickerGridAdapter.this.pickerController.checkCameraPermission()) {
                        PickerGridAdapter.this.pickerController.takePicture((Activity) cameraHolder.headerArea.getContext(), PickerGridAdapter.this.bucketTitle);
                    }
                }
            });
        }
        if (holder instanceof ImageViewHolder) {
            int uriPosition;
            if (this.fishton.isCamera()) {
                // Skips the leading tile, so adapter position 3 maps to image 2.
                uriPosition = adapterPosition - 1;
            } else {
                uriPosition = adapterPosition;
            }
            final ImageViewHolder imageHolder = (ImageViewHolder) holder;
            // A null image list gives a count of 0, or 1 for the camera tile alone, so this get
            // never runs on a null list.
            final Uri uri = this.fishton.getPickerImages().get(uriPosition);
            final Context context = imageHolder.root.getContext();
            imageHolder.root.setTag(uri);
            // Holders are reused, so the button is cleared before applySelection applies the current selection.
            imageHolder.countButton.unselect();
            // Colours are reapplied on every bind from Fishton's current settings.
            imageHolder.countButton.setCircleColor(this.fishton.getColorActionBar());
            imageHolder.countButton.setTextColor(this.fishton.getColorActionBarTitle());
            imageHolder.countButton.setStrokeColor(this.fishton.getColorSelectCircleStroke());
            // indexOf returns -1 for unselected uris, which applySelection treats as unselected.
            applySelection(this.fishton.getSelectedImages().indexOf(uri), imageHolder);
            // No image is requested for a null uri, a missing thumbnail view or an unset image
            // adapter.
            if (!(uri == null || imageHolder.thumbnail == null)) {
                if (Fishton.getInstance().getImageAdapter() != null) {
                    Fishton.getInstance().getImageAdapter().loadImage(imageHolder.thumbnail, uri);
                }
            }
            // This is the image index, not the adapter position, so DetailActivity gets an index
            // into getPickerImages. Example: with the camera tile, adapter position 5 sends 4.
            final int detailPosition = uriPosition;
            // The listeners capture this bind's uri and index; a rebind replaces them, so a reused
            // holder never acts on its old image.
            imageHolder.countButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    PickerGridAdapter.this.toggleSelection(imageHolder.root, uri);
                }
            });
            imageHolder.thumbnail.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // With isUseDetailView() set, tapping the image opens DetailActivity at this image's
                    // position using request code 130. Otherwise the tap toggles selection like
                    // the button.
                    if (PickerGridAdapter.this.fishton.isUseDetailView()) {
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
                    PickerGridAdapter.this.toggleSelection(imageHolder.root, uri);
                }
            });
        }
    }
}
