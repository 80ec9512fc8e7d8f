/*
 * Shows ButtonModel entries as icon-and-label rows in the same way as ButtonAdapter, but without
 * catching errors while binding. The icon is loaded by Glide, and the icon and text turn
 * textLightIndigo when the row's position equals the shared static selected position, white
 * otherwise. Constructing an adapter clears the selection, and setSelectedPosition sets it
 * afterwards.
 */
package com.melsano.couple.photo.suit.editor.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.melsano.couple.photo.suit.editor.R;
import com.melsano.couple.photo.suit.editor.altymodels.ButtonModel;

import java.util.List;

public class FirstHeaderAdapter extends RecyclerView.Adapter<FirstHeaderAdapter.FirstHeaderHolder> {

    private Activity activity;
    private List<ButtonModel> models;
    /**
     * Static, so it is shared by every FirstHeaderAdapter, and the latest constructor or setter
     * call decides it for all of them.
     */
    private static int selectedPosition = -1;

    public FirstHeaderAdapter(Activity activity, List<ButtonModel> models) {
        this.activity = activity;
        this.models = models;

        // A new adapter starts with no row highlighted, and this also clears a selection set for
        // any other instance.
        selectedPosition = -1;
    }

    /**
     * Stores the position only; the highlight moves when rows are bound again.
     */
    public static void setSelectedPosition(int selectedPosition) {
        FirstHeaderAdapter.selectedPosition = selectedPosition;
    }

    @Override
    public int getItemCount() {
        return models.size();
    }

    @Override
    public void onBindViewHolder(FirstHeaderHolder holder, int position) {
        ButtonModel buttonModel = models.get(position);
        holder.title.setText(buttonModel.getName());
        // getIconRes() is handed straight to Glide as the icon source.
        com.bumptech.glide.Glide.with(activity)
                .load(buttonModel.getIconRes())
                .into(holder.icon);

        // The else branch resets both colors because holders are recycled between positions.
        if (selectedPosition == position) {
            holder.icon.setColorFilter(ContextCompat.getColor(activity, R.color.textLightIndigo));
            holder.title.setTextColor(ContextCompat.getColor(activity, R.color.textLightIndigo));
        } else {
            holder.icon.setColorFilter(ContextCompat.getColor(activity, R.color.white));
            holder.title.setTextColor(ContextCompat.getColor(activity, R.color.white));
        }
    }

    @Override
    public FirstHeaderHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.altyitem_first_header, parent, false);
        return new FirstHeaderHolder(v);
    }

    class FirstHeaderHolder extends RecyclerView.ViewHolder {

        TextView title;
        ImageView icon;

        FirstHeaderHolder(View v) {
            super(v);

            title = v.findViewById(R.id.tv_item);
            icon = v.findViewById(R.id.iv_item);
            LinearLayout ll_item = v.findViewById(R.id.ll_item);
        }
    }
}
