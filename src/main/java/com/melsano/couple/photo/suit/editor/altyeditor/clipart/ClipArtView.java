/*
 * A sticker or emoji overlay that the user can drag, resize, rotate, flip and recolour inside a
 * RelativeLayout parent. bind attaches a ClipArtEntity and lays the view out, either from the
 * entity's saved layout params or from percentage position and size, and then loads a bitmap or an
 * emoji. Every later geometry or colour change is written back to that entity, so bind must run
 * before touches or setters reach clipArt. Position is held in the left and top margins. The image
 * drags, the zoom and rotate buttons resize and turn the view about its centre, and single taps
 * toggle the control buttons and notify the ClipArtListener.
 */
package com.melsano.couple.photo.suit.editor.altyeditor.clipart;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.melsano.couple.photo.suit.editor.R;
import com.melsano.couple.photo.suit.editor.altymodels.JSONResponse;
import com.melsano.couple.photo.suit.editor.helper.Constants;
import com.melsano.couple.photo.suit.editor.helper.ScreenRatio;

import java.io.Serializable;

public class ClipArtView extends RelativeLayout implements Serializable {
    public LayoutInflater inflater;
    public JSONResponse.ClipArtEntity clipArt;

    private ClipArtListener clipArtListener;
    RelativeLayout container;
    ImageView image;
    TextView emojiText;
    Button closeButton;
    Button rotateButton;
    Button zoomButton;
    Button outRingButton;
    Button flipButton;
    /**
     * When true, dragging, zooming, rotating and closing are ignored; flipping and the setters
     * still run.
     */
    boolean frozen = false;

    Context context;
    ScreenRatio editor;

    public boolean selected = false;
    /**
     * Shared by all three gestures. During a drag it holds the finger's offset from the left and
     * top margins; during a zoom it holds the raw down point; during a rotation it holds the
     * vector from the centre to the down point, with y pointing up.
     */
    int dragOffsetX;
    int dragOffsetY;
    /**
     * The centre in parent coordinates, captured when a rotation begins.
     */
    int centerX;
    int centerY;
    /**
     * Rotation at the start of a rotate gesture; each computed angle is added to it.
     */
    float startRotation;
    /**
     * Size and margins captured on zoom down, so each move is measured from the same starting
     * frame.
     */
    int startWidth;
    int startHeight;
    int startLeft;
    int startTop;
    RelativeLayout parentLayout;


    @SuppressLint("ClickableViewAccessibility")
    public ClipArtView(Context context, final ScreenRatio editor) {
        super(context);
        this.context = context;
        this.editor = editor;
        // The inner listeners refer to container rather than this.
        this.container = this;
        this.dragOffsetX = 0;
        this.dragOffsetY = 0;
        this.centerX = 0;
        this.centerY = 0;

        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.inflater.inflate(R.layout.altyclipart, this, true);

        this.image = findViewById(R.id.stikerimage);
        this.emojiText = findViewById(R.id.tv_emoji);
        // The tag holds the last colour applied by setColor, and is 0 until then.
        this.image.setTag(0);
        this.closeButton = findViewById(R.id.close);
        this.rotateButton = findViewById(R.id.rotate);
        this.zoomButton = findViewById(R.id.zoom);
        this.flipButton = findViewById(R.id.flip);
        this.outRingButton = findViewById(R.id.outring);
        this.image.setOnTouchListener(new OnTouchListener() {
            final GestureDetector gestureDetector = new GestureDetector(
                    context, new GestureDetector.SimpleOnGestureListener() {

                public boolean onDoubleTap(MotionEvent e) {
                    return false;
                }

                // The listener is notified on every tap, and then control visibility flips along
                // with selected.
                public boolean onSingleTapUp(MotionEvent e) {
                    if (clipArtListener != null) {
                        clipArtListener.onSelect(container);
                    }
                    if (selected) {
                        hideControls();
                        selected = false;
                    } else {
                        showControls();
                        selected = true;
                    }
                    return false;
                }
            });

            @SuppressLint({"ClickableViewAccessibility", "NewApi"})
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (!frozen) {
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) container.getLayoutParams();
                    // Masking with 255 strips the pointer index bits; code 0 is down and 2 is
                    // move.
                    int action = event.getAction() & 255;
                    if (action != 0) {
                        if (action == 2) {
                            int rawX = (int) event.getRawX();
                            int rawY = (int) event.getRawY();
                            parentLayout = (RelativeLayout) getParent();

                            // A new left margin is accepted only while at least half the view
                            // stays inside the parent horizontally. With a parent 1000 wide and a
                            // view 200 wide, the left margin must lie in (-100, 900). The vertical
                            // check is the same.
                            if (rawX - dragOffsetX > -(container.getWidth() / 2) && rawX - dragOffsetX < (parentLayout.getWidth() - container.getWidth() / 2)) {
                                layoutParams.leftMargin = rawX - dragOffsetX;
                            }
                            if (rawY - dragOffsetY > -(container.getHeight() / 2) && rawY - dragOffsetY < (parentLayout.getHeight() - container.getHeight() / 2)) {
                                layoutParams.topMargin = rawY - dragOffsetY;
                            }
                            // Large negative right and bottom margins keep those margins from
                            // taking space away from the view when it nears the parent's right or
                            // bottom edge.
                            layoutParams.rightMargin = -1000;
                            layoutParams.bottomMargin = -1000;
                            container.setLayoutParams(layoutParams);
                            clipArt.setParams(layoutParams);
                        }
                    } else {
                        container.performClick();
                        container.bringToFront();
                        ClipArtView.this.showControls();
                        // Storing the finger's offset from the margins keeps the grabbed point
                        // under the finger during later moves.
                        dragOffsetX = (int) (event.getRawX() - ((float) layoutParams.leftMargin));
                        dragOffsetY = (int) (event.getRawY() - ((float) layoutParams.topMargin));
                    }
                    container.invalidate();
                    // Every event also goes to the gesture detector, so taps are recognised
                    // alongside dragging.
                    gestureDetector.onTouchEvent(event);
                    return true;
                }
                // Reached only when frozen, so this returns true and the touch is consumed without
                // any movement.
                return frozen;
            }
        });



        this.zoomButton.setOnTouchListener((v, event) -> onZoomTouch(v, event));
        this.rotateButton.setOnTouchListener((v, event) -> onRotateTouch(v, event));
        this.closeButton.setOnClickListener(v -> onCloseClick(v));
        this.flipButton.setOnClickListener(v -> onFlipClick(v));

        // The controls start hidden until the view is touched or tapped.
        hideControls();

    }

    /**
     * Builds fresh params with an explicit size and margins. The right and bottom margins are set
     * to minus the inset, and the result is saved to the entity.
     */
    private void applyLayout(int width, int height, int left, int top, float screenReduction_px) {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        params.width = width;
        params.height = height;
        params.leftMargin = left;
        params.topMargin = top;

        params.bottomMargin = params.rightMargin = (int) -screenReduction_px;
        container.setLayoutParams(params);
        container.invalidate();
        clipArt.setParams(params);
    }

    private void applyBitmapDelayed(Bitmap frame) {
        // The post is delayed because fitBitmapToFrame reads the container's measured width and
        // height, which are only set after layout.
        new Handler(Looper.getMainLooper()).postDelayed(() -> fitBitmapToFrame(frame), 500L);

    }

    /**
     * Shrinks the frame along one axis to match the bitmap's aspect ratio, keeps the other axis,
     * and recentres by moving both opposite margins by half the difference. For a 400x200
     * container and a 100x100 bitmap, frameRatio 2 exceeds 1, so the height stays 200, the width
     * becomes 200, xDiff is 200, and the left and right margins each grow by 100.
     */
    private void fitBitmapToFrame(Bitmap frame) {

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) container.getLayoutParams();
        int width;
        int height;
        int yDiff = 0;
        int xDiff = 0;

        float frameRatio = container.getWidth() * 1.0f / container.getHeight();
        float imageRatio = frame.getWidth() * 1.0f / frame.getHeight();
        if (frameRatio > imageRatio) {
            height = container.getHeight();
            width = frame.getWidth() * height / frame.getHeight();
            // If the fitted side comes out under 20% of the container's side,
            // ScreenRatio.scaleToDensity(context, 50) is used in its place.
            if (width < container.getWidth() * 0.2f) {
                container.getWidth();
                width = ScreenRatio.scaleToDensity(context, (int) 50);
            }
            xDiff = container.getWidth() - width;

        } else {
            width = container.getWidth();
            height = frame.getHeight() * width / frame.getWidth();
            if (height < container.getHeight() * 0.2f) {
                container.getHeight();
                height = ScreenRatio.scaleToDensity(context, (int) 50);
            }

            yDiff = container.getHeight() - height;
        }

        if (width != container.getWidth()) {
            params.width = width;
        }

        if (height != container.getHeight()) {
            params.height = height;
        }

        if (yDiff != 0) {
            params.topMargin = params.topMargin + (yDiff / 2);
            params.bottomMargin = params.bottomMargin + (yDiff / 2);
        }

        if (xDiff != 0) {
            params.leftMargin = params.leftMargin + (xDiff / 2);
            params.rightMargin = params.rightMargin + (xDiff / 2);
        }
        container.setLayoutParams(params);
        clipArt.setParams(params);
        container.invalidate();
        // The bitmap is set only after the frame has been resized.
        image.setImageBitmap(frame);
    }

    private boolean onZoomTouch(View v, MotionEvent event) {
        if (!this.frozen) {
            final int X = (int) event.getRawX();
            final int Y = (int) event.getRawY();
            final RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) this.container.getLayoutParams();
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    this.dragOffsetX = X;
                    this.dragOffsetY = Y;
                    this.startWidth = this.container.getWidth();
                    this.startHeight = this.container.getHeight();
                    int[] location = new int[2];
                    this.container.getLocationOnScreen(location);
                    this.startLeft = params.leftMargin;
                    this.startTop = params.topMargin;
                    break;
                case MotionEvent.ACTION_MOVE:
                    // atan2 on screen coordinates, where y points down, measures angles clockwise.
                    // This matches the direction of View rotation, and negative results are moved
                    // into 0 to 360.
                    float angle = (float) Math.toDegrees(Math.atan2((double) (Y - this.dragOffsetY), (double) (X - this.dragOffsetX)));
                    if (angle < 0.0f) {
                        angle += 360.0f;
                    }
                    int dx = X - this.dragOffsetX;
                    int dy = Y - this.dragOffsetY;
                    // The finger's displacement is projected onto the view's rotated axes. Each
                    // side grows by twice its projection and the margins shift back by one
                    // projection, so the centre stays fixed. With rotation 0 and a drag of 30
                    // right and 10 down, the projections are 30 and 10, a 200-wide frame becomes
                    // 260, and leftMargin becomes startLeft - 30.
                    int width = (int) (Math.sqrt((double) (dx * dx + dy * dy)) * Math.cos(Math.toRadians((double) (angle - this.container.getRotation()))));
                    int height = (int) (Math.sqrt((double) (dx * dx + dy * dy)) * Math.sin(Math.toRadians((double) (angle - this.container.getRotation()))));
                    int newWidth = (width * 2) + this.startWidth;
                    int newHeight = (height * 2) + this.startHeight;

                    // Width must stay between outputWidth/7 and 1.25 × outputWidth; with
                    // outputWidth 700 that is the range (100, 875). Height uses the same
                    // outputWidth/7 lower limit and 1.25 × outputHeight as its upper limit. An
                    // out-of-range axis keeps its previous size.
                    if (newWidth > editor.getOutputWidth() / 7 && newWidth < (editor.getOutputWidth() + (editor.getOutputWidth() / 4))) {
                        params.width = newWidth;
                        params.leftMargin = this.startLeft - width;
                    }
                    if (newHeight > editor.getOutputWidth() / 7 && newHeight < ((editor.getOutputHeight() + (editor.getOutputHeight() / 4)))) {
                        params.height = newHeight;
                        params.topMargin = this.startTop - height;
                    }
                    this.container.setLayoutParams(params);
                    this.clipArt.setParams(params);
                    break;
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_POINTER_UP:
                    this.container.performLongClick();
                    break;
                case MotionEvent.ACTION_UP:
                    this.container.performLongClick();
                    break;
            }
            this.container.invalidate();
        }
        // The zoom button consumes every touch, even when frozen.
        return true;
    }

    private boolean onRotateTouch(View v, MotionEvent event) {
        if (this.frozen) {
            return frozen;
        }
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) this.container.getLayoutParams();
        this.parentLayout = (RelativeLayout) this.getParent();
        int[] parentLocation = new int[2];
        this.parentLayout.getLocationOnScreen(parentLocation);
        // Raw coordinates are made relative to the parent's on-screen position, so they can be
        // compared with the margins.
        int X = ((int) event.getRawX()) - parentLocation[0];
        int Y = ((int) event.getRawY()) - parentLocation[1];
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                this.startRotation = this.container.getRotation();
                this.centerX = layoutParams.leftMargin + (this.getWidth() / 2);
                this.centerY = layoutParams.topMargin + (this.getHeight() / 2);
                this.dragOffsetX = X - this.centerX;
                // The y axis is flipped so that atan2 measures counterclockwise angles.
                this.dragOffsetY = this.centerY - Y;
                break;
            case MotionEvent.ACTION_MOVE:
                int dx = X - this.centerX;
                int dy = this.centerY - Y;
                // The start angle minus the current angle gives the clockwise turn. Starting at
                // vector (100, 0) and moving straight below the centre gives 0 - (-90) = 90, a 90°
                // clockwise turn.
                int angle = (int) (Math.toDegrees(Math.atan2((double) this.dragOffsetY, (double) this.dragOffsetX)) - Math.toDegrees(Math.atan2((double) dy, (double) dx)));
                if (angle < 0) {
                    angle += 360;
                }
                this.container.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                // The turn is added to the starting rotation and wrapped into [0, 360). The angle
                // is truncated to whole degrees.
                rotateTo((float) ((((float) angle) + this.startRotation) % 360f));
                break;
        }
        this.container.invalidate();
        return true;

    }

    private void setEmoji(String emoji) {
        // A null or empty emoji shows the loading drawable and marks the entity editable; the
        // emoji text is left unchanged.
        if (emoji == null || emoji.equalsIgnoreCase("")) {
            this.clipArt.setEditable(true);
            this.image.setImageResource(R.drawable.ic_loading);
            this.image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            return;
        }
        this.emojiText.setText(emoji);
        this.clipArt.setEffectId(-1);
    }

    private void setImageNew(final Bitmap bitmap) {
        // A bitmap already stored on the entity takes precedence over the one passed in.
        final Bitmap savedBitmap = this.clipArt.getBitmap(context);
        if (savedBitmap != null) {
            this.image.setScaleType(ImageView.ScaleType.FIT_XY);
            applyBitmapDelayed(savedBitmap);
        } else if (!((Activity) context).isFinishing() && !((Activity) context).isDestroyed()) {
            Glide.with(context)
                    .asBitmap()
                    .load(bitmap)
                    .into(new CustomTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(final Bitmap resource, Transition<? super Bitmap> transition) {
                            applyBitmapDelayed(resource);
                            image.setScaleType(ImageView.ScaleType.FIT_XY);
                            // Storing the loaded bitmap on the entity lets a later bind reuse it
                            // instead of loading again.
                            clipArt.setBitmap(context, resource);
                            clipArt.setEffectId(-1);
                        }

                        @Override
                        public void onLoadCleared(Drawable placeholder) {
                        }
                    });
        }
    }

    private void setParams(RelativeLayout.LayoutParams params) {
        this.container.setLayoutParams(params);
        this.container.invalidate();
        this.clipArt.setParams(params);
    }

    private void onCloseClick(View v) {
        if (!this.frozen && this.clipArtListener != null) {
            this.clipArtListener.onClose(this.container);

        }
    }

    private void onFlipClick(View v) {
        flipImage();
    }

    public interface ClipArtListener {

        void onSelect(View view);

        void onClose(View view);
    }

    /**
     * The rotation is also saved on the entity, so a rebind restores it.
     */
    public void rotateTo(float rotation) {
        this.container.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        this.container.setRotation(rotation);
        this.container.invalidate();
        this.clipArt.setRotation(rotation);
    }


    public void bind(JSONResponse.ClipArtEntity clipArt, final Bitmap image, String type, String emoji) {
        this.clipArt = clipArt;
        // Saved params are applied as they are; otherwise position and size come from the entity's
        // percentages.
        if (this.clipArt.getParams() != null) {
            setParams(this.clipArt.getParams());
        } else {
            // 12dp inset added around the clip art on each side
            float screenReduction_px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics());
            float x = this.clipArt.getX_position();
            float y = this.clipArt.getY_position();
            float width = this.clipArt.getWidth();
            float height = this.clipArt.getHeight();

            float left = editor.percentOfWidth(x);
            float top = editor.percentOfHeight(y);
            // The 12dp inset is added to each side, and the frame moves up and left by one inset
            // so the clip art stays in place. At density 2 the inset is 24px, so a 300px width
            // becomes 348.
            width = editor.percentOfWidth(width) + (screenReduction_px * 2);
            height = editor.percentOfHeight(height) + (screenReduction_px * 2);

            applyLayout((int) width, (int) height, (int) (left - screenReduction_px), (int) (top - screenReduction_px), screenReduction_px);
        }
        // Sticker types show the image and emoji types show the text. Any other type leaves both
        // views as they were inflated.
        if (type.equalsIgnoreCase(Constants.stickerType)) {
            this.image.setVisibility(View.VISIBLE);
            this.emojiText.setVisibility(View.GONE);
            setImageNew(image);
        } else {
            if (type.equalsIgnoreCase(Constants.emojiTag)) {
                this.image.setVisibility(View.GONE);
                this.emojiText.setVisibility(View.VISIBLE);
                setEmoji(emoji);
            }
        }
        rotateTo((float) this.clipArt.getRotation());
        // For a flipped entity, flip is called on it here and again inside flipImage. The stored
        // flag therefore gets two flip calls, while the image is mirrored once.
        if (this.clipArt.getFlip()) {
            this.clipArt.flip();
            flipImage();
        }
    }

    public void hideControls() {
        this.closeButton.setVisibility(View.INVISIBLE);
        this.rotateButton.setVisibility(View.INVISIBLE);
        this.zoomButton.setVisibility(View.INVISIBLE);
        this.flipButton.setVisibility(View.INVISIBLE);
        this.outRingButton.setVisibility(View.INVISIBLE);
    }

    public void showControls() {
        this.closeButton.setVisibility(View.VISIBLE);
        this.rotateButton.setVisibility(View.VISIBLE);
        this.zoomButton.setVisibility(View.VISIBLE);
        this.flipButton.setVisibility(View.VISIBLE);
        this.outRingButton.setVisibility(View.VISIBLE);
    }

    public JSONResponse.ClipArtEntity getClipArtEntity() {
        return this.clipArt;
    }

    public int getImageOpacity() {
        // Converts alpha from 0–1 to 0–255, rounding; 0.5 becomes 128.
        return Math.round(this.image.getAlpha() * 255.0f);
    }

    public float getOpacity() {
        return this.image.getAlpha();
    }


    public void flipImage() {
        // Mirrors the image by toggling its Y rotation between 0 and 180 degrees.
        if (this.image.getRotationY() == 180.0f) {
            this.image.setRotationY(0.0f);
        } else {
            this.image.setRotationY(180.0f);
        }
        this.clipArt.flip();
    }

    public void setColor(int color) {
        this.image.getDrawable().setColorFilter((ColorFilter) null);

        // Each output channel is the average of the pixel's RGB plus the chosen colour's channel,
        // and alpha is unchanged. A mid-grey pixel (128) tinted pure red gives R about 382,
        // clamped to 255, and G and B about 127.
        ColorMatrix cm = new ColorMatrix(new float[]{
                0.33f, 0.33f, 0.33f, 0, Color.red(color),
                0.33f, 0.33f, 0.33f, 0, Color.green(color),
                0.33f, 0.33f, 0.33f, 0, Color.blue(color),
                0, 0, 0, 1, 0f});
        final ColorMatrixColorFilter filter = new ColorMatrixColorFilter(cm);
        this.image.getDrawable().setColorFilter(filter);
        this.image.setTag(color);
        this.container.performLongClick();
        this.clipArt.setColor(this.editor.toHexColor(color));
    }

    public void setColor(String hexColor) {
        // Color.parseColor throws IllegalArgumentException on strings it cannot parse.
        this.setColor(Color.parseColor(hexColor));
    }

    public void setFreeze(boolean frozen) {
        this.frozen = frozen;
    }

    public void setImage(Bitmap bitmap) {

        this.clipArt.setBitmap(context, bitmap);
        // The entity is updated at once; the image is fitted and shown after the delayed post.
        applyBitmapDelayed(bitmap);
        this.container.performLongClick();
    }

    public void setOnClipArtListener(ClipArtListener listener) {
        this.clipArtListener = listener;
    }

    public void setScaleType(ImageView.ScaleType scaleType) {
        this.image.setScaleType(scaleType);
    }
}
