/*
 * Shows one thumbnail per path string. Glide loads each path as a file into the row's ImageView,
 * and a placeholder drawable is shown when the path is null or empty.
 */
package com.melsano.couple.photo.suit.editor.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.ObjectKey;
import com.melsano.couple.photo.suit.editor.R;

import java.io.File;
import java.util.ArrayList;

public class FolderAdapter extends RecyclerView.Adapter<FolderAdapter.FolderHolder> {

    private Activity activity;
    private ArrayList<String> folderPaths;

    public FolderAdapter(Activity activity, ArrayList<String> folderPaths) {
        this.activity = activity;
        this.folderPaths = folderPaths;
    }

    @Override
    public int getItemCount() {
        return folderPaths.size();
    }

    @Override
    public void onBindViewHolder(FolderHolder holder, int position) {
        String path = folderPaths.get(position);
        // Null and empty paths both take the placeholder branch.
        if (path != null && !path.isEmpty()) {
            // The signature is the current time in milliseconds, so each bind gets a new cache
            // key. Glide then reads the file again instead of reusing a cached image, which shows
            // changes made to a file at the same path.
            com.bumptech.glide.Glide.with(activity)
                    .load(new File(path))
                    .apply(new RequestOptions()
                            .signature(new ObjectKey(String.valueOf(System.currentTimeMillis()))))
                    .into(holder.thumbnail);
        } else {
            // fallback image resource
            com.bumptech.glide.Glide.with(activity)
                    .load(R.drawable.placeholder_image)
                    .into(holder.thumbnail);
        }
    }

    @Override
    public FolderHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Every row uses the same layout; viewType is not read.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.altyitem_folder, parent, false);
        return new FolderHolder(v);
    }

    class FolderHolder extends RecyclerView.ViewHolder {

        ImageView thumbnail;

        FolderHolder(View v) {
            super(v);

            thumbnail = v.findViewById(R.id.iv_image);
        }
    }
}
