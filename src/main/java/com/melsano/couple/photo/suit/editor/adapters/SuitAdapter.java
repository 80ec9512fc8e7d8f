/*
 * Lists images given as path strings. The mode picks both the row layout (altyitem_suit for 1,
 * altyitem_background otherwise) and the binding, and in mode 2 position 0 is a fixed drawable on
 * black. A path containing "storage" is decoded as a file with BitmapFactory on the calling
 * thread. Any other path is appended to the static Constants.currentPath and loaded through Glide
 * with full disk caching.
 */
package com.melsano.couple.photo.suit.editor.adapters;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.request.RequestOptions;
import com.melsano.couple.photo.suit.editor.R;
import com.melsano.couple.photo.suit.editor.helper.Constants;

import java.io.File;
import java.util.List;

public class SuitAdapter extends RecyclerView.Adapter<SuitAdapter.SuitHolder> {
    private Activity activity;
    private List<String> paths;
    /**
     * Only the values 1 and 2 are tested; any other value binds like 1 but uses the mode-2 layout.
     */
    private int mode;

    public SuitAdapter(Activity activity, List<String> paths, int mode) {
        this.activity = activity;
        this.paths = paths;
        this.mode = mode;
    }

    @Override
    public int getItemCount() {
        return paths.size();
    }

    @Override
    public void onBindViewHolder(SuitHolder holder, int position) {
        // mode 2: the first item is a fixed drawable on a black background
        if (mode == 2) {
            // Position 0 still counts in getItemCount, so in this mode paths.get(0) is never read
            // and its string can be anything.
            if (position == 0) {
                holder.background.setBackgroundColor(Color.BLACK);
                com.bumptech.glide.Glide.with(activity)
                        .load(R.drawable.back_back)
                        .apply(new RequestOptions().diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.ALL))
                        .into(holder.image);

            } else {
                // White is set again because a recycled holder may come from position 0 with its
                // black background.
                holder.background.setBackgroundColor(ContextCompat.getColor(activity,R.color.white));
                // This is a substring match anywhere in the path. For example, "suits/s1.png" goes
                // to Glide as Constants.currentPath + "suits/s1.png", while
                // "/storage/emulated/0/a.png" is decoded as a file.
                if (!paths.get(position).contains("storage")) {
                    com.bumptech.glide.Glide.with(activity)
                            .load(Constants.currentPath + paths.get(position))
                            .apply(new RequestOptions().diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.ALL))
                            .into(holder.image);

                } else {
                    File imgFile = new File(paths.get(position));
                    // Decodes the whole image at full size; decodeFile returns null when the file
                    // cannot be decoded, and setImageBitmap(null) then leaves the view empty.
                    Bitmap bitmap = BitmapFactory.decodeFile(imgFile.getPath());
                    holder.image.setImageBitmap(bitmap);
                }
            }
        } else {
            // Outside mode 2, the same path rule applies to every position, including 0.
            if (!paths.get(position).contains("storage")) {
                com.bumptech.glide.Glide.with(activity)
                        .load(Constants.currentPath + paths.get(position))
                        .apply(new RequestOptions().diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.ALL))
                        .into(holder.image);

            } else {
                File imgFile = new File(paths.get(position));
                Bitmap bitmap = BitmapFactory.decodeFile(imgFile.getPath());
                holder.image.setImageBitmap(bitmap);
            }
        }
    }

    @Override
    public SuitHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v;
        // SuitHolder looks up both iv_suit_small and ll_back in either layout, and background is
        // only used in mode 2.
        if (mode == 1) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.altyitem_suit, parent, false);
        } else {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.altyitem_background, parent, false);
        }
        return new SuitHolder(v);
    }

    class SuitHolder extends RecyclerView.ViewHolder {

        ImageView image;
        LinearLayout background;

        SuitHolder(View v) {
            super(v);

            image = v.findViewById(R.id.iv_suit_small);
            background = v.findViewById(R.id.ll_back);
        }
    }
}
