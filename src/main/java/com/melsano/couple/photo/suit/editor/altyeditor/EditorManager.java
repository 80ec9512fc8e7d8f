/*
 * Creates and tracks overlay views inside the editor's RelativeLayout. Emoji overlays are inflated
 * from a layout, given a DragTouchListener and a close button, centred in the container and
 * recorded in views and emojiViews. Closing one takes it out of both lists and the container and
 * keeps it in removedViews. An ItemListener, when set, hears each add and removal with the current
 * count. Instances come from the Builder, which takes the container and source image from an
 * EditorView.
 */
package com.melsano.couple.photo.suit.editor.altyeditor;

import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melsano.couple.photo.suit.editor.R;
import com.melsano.couple.photo.suit.editor.listener.ItemListener;

import java.util.ArrayList;
import java.util.List;

public class EditorManager {

    private final LayoutInflater inflater;
    private Context context;
    private View handleView;
    private ArrayList<View> emojiViews = new ArrayList<>();
    private ItemListener itemListener;
    private RelativeLayout container;
    /**
     * Every overlay added through attachView, in insertion order; its size is the count reported
     * to the ItemListener.
     */
    public List<View> views;
    private Typeface textTypeface, emojiTypeface;
    private boolean lockGesture;
    /**
     * Views closed through their close button; emptied by clearViews.
     */
    private List<View> removedViews;
    private ImageView sourceImage;

    private EditorManager(EditorManager.Builder builder) {
        this.context = builder.context;
        this.container = builder.container;
        this.sourceImage = builder.sourceImage;
        this.handleView = builder.handleView;
        this.lockGesture = builder.lockGesture;
        this.textTypeface = builder.textTypeface;
        this.emojiTypeface = builder.emojiTypeface;

        inflater = (LayoutInflater) builder.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        views = new ArrayList<>();
        removedViews = new ArrayList<>();



    }

    private void createEmojiView(Typeface typeface, String emojiName){
        OverlayType type = OverlayType.EMOJI;

        final View emojiRootView = inflateView(type);

        final TextView txtEmoji = (TextView) emojiRootView.findViewById(R.id.tv_emoji);
        final FrameLayout frmBorder = (FrameLayout) emojiRootView.findViewById(R.id.fl_border);
        final ImageView imgClose = (ImageView) emojiRootView.findViewById(R.id.iv_close);
        if(typeface != null) txtEmoji.setTypeface(typeface);
        // Size in sp, the TextView default unit.
        txtEmoji.setTextSize(56);
        txtEmoji.setText(emojiName);

        final DragTouchListener touchListener = createTouchListener();
        touchListener.setCallback(new DragTouchListener.Callback() {
            @Override
            public void onLongPress() {

            }

            @Override
            public void onClick() {
              // The border FrameLayout's tag holds whether the border is shown, and a null tag
              // counts as hidden. The first tap therefore shows the gray border and close button,
              // and the next tap hides them.
              boolean isBackgroundVisible = frmBorder.getTag() != null && (boolean) frmBorder.getTag();
              frmBorder.setBackgroundResource(isBackgroundVisible ? 0 : R.drawable.altyrounded_border_gray);
              imgClose.setVisibility(isBackgroundVisible ? View.GONE : View.VISIBLE);
              frmBorder.setTag(!isBackgroundVisible);
            }
        });

        // emojiViews keeps the emoji on screen; removal and clearViews take them out of it.
        emojiViews.add(emojiRootView);
        emojiRootView.setOnTouchListener(touchListener);

        attachView(emojiRootView, type);
    }

    private void attachView(View rootView, OverlayType overlayType){
        RelativeLayout.LayoutParams params = new  RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // -1 is RelativeLayout.TRUE, which turns centring on.
        params.addRule(RelativeLayout.CENTER_IN_PARENT, -1);

        container.addView(rootView, params);
        views.add(rootView);
        if(itemListener != null){
            // The count is taken after adding, e.g. 1 for the first overlay.
            itemListener.onItemAdded(overlayType, views.size());
        }

    }

    private void resetState(){

    }

    /**
     * EMOJI and TEXT share one layout and differ in how typeface and gravity are set; IMAGE uses
     * its own layout. Every root with an iv_close child gets a close handler bound to that root.
     */
    private View inflateView(OverlayType overlayType){
        View rootView = null;
        switch (overlayType){
            case EMOJI:
                rootView = inflater.inflate(R.layout.altyemoji_text_layout, null);
                final TextView txtEmoji = (TextView) rootView.findViewById(R.id.tv_emoji);
                if (txtEmoji != null) {
                    if (emojiTypeface != null) {
                        txtEmoji.setTypeface(emojiTypeface);
                    }
                    txtEmoji.setGravity(Gravity.CENTER);
                    txtEmoji.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                }
                break;

            case TEXT:
                rootView = inflater.inflate(R.layout.altyemoji_text_layout, null);
                final TextView txtContent = (TextView) rootView.findViewById(R.id.tv_emoji);
                if (txtContent != null && textTypeface != null) {
                    txtContent.setGravity(Gravity.CENTER);
                    if (emojiTypeface != null) {
                        txtContent.setTypeface(textTypeface);
                    }
                }
                break;

            case IMAGE:
                rootView = inflater.inflate(R.layout.altyview_photo_editor_image, null);

                break;
        }

        if(rootView != null){
            // Final copy so the anonymous click listener can capture the root.
            final View finalRootView = rootView;

            final ImageView imgClose = (ImageView) rootView.findViewById(R.id.iv_close);
            if(imgClose != null){
                imgClose.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onCloseClicked(finalRootView, view);

                    }
                });
            }
        }

        return rootView;
    }

    /**
     * Each overlay gets its own listener sharing this manager's handle view, source image and lock
     * flag. The ItemListener is captured now, so one set later reaches only overlays created
     * afterwards.
     */
    private DragTouchListener createTouchListener() {
        return new DragTouchListener(context, handleView,container,
                sourceImage, lockGesture, itemListener);
    }

    private void onCloseClicked(View rootView, View view) {
       removeEditorView(rootView);

    }

    private void removeEditorView(View view) {
        // Views not tracked in views are ignored, so a second close on the same root does nothing.
        if(views.size() > 0 && views.contains(view)) {
            container.removeView(view);
            views.remove(view);
            emojiViews.remove(view);
            removedViews.add(view);
            if(itemListener != null){
                // Reports the count left after removal.
                itemListener.onItemRemoved(views.size());
            }
        }


    }


    public void addEmoji(String emojiName) {
        createEmojiView(null, emojiName);
    }

    /**
     * The view goes into the container only, not into views, so the reported count excludes it and
     * removeEditorView ignores it.
     */
    public void addExistingView(View view, OverlayType overlayType){
        container.addView(view);
        if(itemListener != null){
            itemListener.onItemAdded(overlayType, views.size());
        }

    }

    /**
     * Removes only tracked views from the container; views added through addExistingView stay. No
     * ItemListener call is made.
     */
    public void clearViews() {
        for(int i = 0; i < views.size(); i++){
            container.removeView(views.get(i));
        }
        views.clear();
        emojiViews.clear();
        removedViews.clear();
        resetState();
    }

    public ArrayList<View> getEmojiViews() {
        return emojiViews;
    }

    public void setItemListener(ItemListener listener){
        this.itemListener = listener;
    }

    public static class Builder {
        private Context context;
        private RelativeLayout container;
        private ImageView sourceImage;
        private View handleView;
        private boolean lockGesture;
        private Typeface textTypeface, emojiTypeface;

        /**
         * lockGesture defaults to true; the container is the EditorView itself and the source
         * image comes from it.
         */
        public Builder(Context context, EditorView editorView) {
            this.context = context;
            lockGesture = true;

            this.container = editorView;
            sourceImage = editorView.getSource();
        }


        public Builder setLockGesture(boolean lockGesture){
            this.lockGesture = lockGesture;
            return this;
        }

        public EditorManager build() {
            return new EditorManager(this);
        }
    }
}
