/*
 * Shows each Typeface as a preview of the same string resource drawn in that font. A tapped row's
 * Typeface is reported to one optional listener. The listener can be set or replaced at any time,
 * and taps made while none is set are ignored.
 */
package com.melsano.couple.photo.suit.editor.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.melsano.couple.photo.suit.editor.R;

import java.util.List;

public class TypefaceAdapter extends RecyclerView.Adapter<TypefaceAdapter.TypefaceHolder> {

    private Context context;
    private List<Typeface> typefaces;
    private TypefaceSelectedListener listener;

    public TypefaceAdapter(Context context, List<Typeface> typefaces) {
        this.context = context;
        this.typefaces = typefaces;
    }

    class TypefaceHolder extends RecyclerView.ViewHolder {
        TextView previewText;

        public TypefaceHolder(View itemView) {
            super(itemView);
            previewText = itemView.findViewById(R.id.tv_font);
            // The click handler is registered once when the holder is created. It reads the
            // position at click time, so a recycled holder reports the row it currently shows.
            itemView.setOnClickListener(this::onItemClicked);
        }

        private void onItemClicked(View view) {
            if (listener != null) {
                listener.onTypefaceSelected(typefaces.get(getAdapterPosition()));
            }
        }
    }

    @Override
    public TypefaceHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.altyitem_typeface_font, parent, false);
        return new TypefaceHolder(v);
    }

    public void setOnTypefaceSelectedListener(TypefaceSelectedListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return typefaces.size();
    }

    @Override
    public void onBindViewHolder(TypefaceHolder holder, int position) {
        Typeface tf = typefaces.get(position);
        // The text is the same for every row, so the previews differ only in typeface.
        holder.previewText.setText(context.getResources().getString(R.string.abc));
        holder.previewText.setTypeface(tf);
    }

    public interface TypefaceSelectedListener {
        public void onTypefaceSelected(Typeface tf);
    }
}
