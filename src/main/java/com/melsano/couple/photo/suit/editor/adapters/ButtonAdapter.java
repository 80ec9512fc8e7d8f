/*
 * Shows a list of ButtonModel entries as icon-and-label rows in a RecyclerView, loading each icon
 * through Glide and tinting the selected row textLightIndigo and every other row white. The
 * selected position lives in a static field, so all ButtonAdapter instances share it.
 * setSelectedPosition only stores the value, and row colors follow it on the next bind of each
 * row. Failures while binding are caught and shown as a toast rather than thrown.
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
import com.melsano.couple.photo.suit.editor.helper.AppUtils;

import java.util.List;

public class ButtonAdapter extends RecyclerView.Adapter<ButtonAdapter.ButtonHolder> {

    private Activity activity;
    private List<ButtonModel> models;
    /**
     * Static, so one value is shared by every ButtonAdapter; -1 matches no adapter position, so no
     * row is highlighted until a position is set.
     */
    private static int selectedPosition = -1;
    private AppUtils notifier;
    /**
     * Compared case-insensitively with "first" when rows are created.
     */
    private String layoutType;

    public ButtonAdapter(Activity activity, List<ButtonModel> models,String layoutType) {
        this.activity = activity;
        this.models = models;
        this.layoutType=layoutType;
        notifier = new AppUtils(activity);
    }

    /**
     * Rows already on screen keep their colors until they are bound again.
     */
    public static void setSelectedPosition(int selectedPosition) {
        ButtonAdapter.selectedPosition = selectedPosition;
    }

    @Override
    public int getItemCount() {
        return models.size();
    }

    @Override
    public void onBindViewHolder(ButtonHolder holder, int position) {
        try {
            ButtonModel buttonModel = models.get(position);
            holder.title.setText(buttonModel.getName());
            com.bumptech.glide.Glide.with(activity)
                    .load(buttonModel.getIconRes())
                    .into(holder.icon);

            // Both branches set icon and text color, because a recycled holder still carries the
            // tint of the row it showed before.
            if (selectedPosition == position) {
                holder.icon.setColorFilter(ContextCompat.getColor(activity, R.color.textLightIndigo));
                holder.title.setTextColor(ContextCompat.getColor(activity, R.color.textLightIndigo));
            } else {
                holder.icon.setColorFilter(ContextCompat.getColor(activity, R.color.white));
                holder.title.setTextColor(ContextCompat.getColor(activity, R.color.white));
            }
        } catch (Exception ex) {
            // A failure at any step of binding ends here; the holder keeps whatever the earlier
            // steps had already set.
            notifier.showToast(activity.getString(R.string.something_went_wrong));
        }
    }

    @Override
    public ButtonHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = null;
        try {
            if (layoutType.equalsIgnoreCase("first")) {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.altyitem_first_header, parent, false);
            } else {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.altyitem_first_header, parent, false);
            }
        } catch (Exception ex) {
        }
        return new ButtonHolder(view);
    }

    /**
     * Holds the title and icon views of one row, so binding does not search the view tree each
     * time.
     */
    class ButtonHolder extends RecyclerView.ViewHolder {

        TextView title;
        ImageView icon;

        ButtonHolder(View v) {
            super(v);

            title = v.findViewById(R.id.tv_item);
            icon = v.findViewById(R.id.iv_item);
            LinearLayout ll_item = v.findViewById(R.id.ll_item);
        }
    }
}
