/*
 * Builds a movable text sticker. The constructor inflates a layout holding an auto-resizing text
 * view, a background image and five control buttons. It then wires touch handlers that drag the
 * frame, resize it from the zoom button and rotate it from the rotate button, by rewriting the
 * frame's RelativeLayout parameters and rotation. Each geometric change, and most style changes,
 * is mirrored into the bound JSONResponse.TextArtEntity, so bindEntity must attach an entity
 * before the user drags, resizes or rotates. The three touch handlers share the offset, centre and
 * start fields, each setting them on its own ACTION_DOWN. A TextArtListener, if set, hears
 * double-tap edit requests and removal through the close button.
 */
package com.melsano.couple.photo.suit.editor.altyeditor;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.melsano.couple.photo.suit.editor.R;
import com.melsano.couple.photo.suit.editor.altymodels.JSONResponse;
import com.melsano.couple.photo.suit.editor.helper.ScreenRatio;

import screen.util.ScreenSize;

import java.io.Serializable;

/**
 * The view is its own frame: frameView is this, and its margins in the parent's
 * RelativeLayout.LayoutParams hold its position.
 */
public class TextArtView extends RelativeLayout implements Serializable
{
    public AutoResizeTextView textView;
    public LayoutInflater inflater;
    /**
     * Tracks the controls' shown state only for the single-tap toggle; showControls and
     * hideControls do not update it, so calling them directly leaves it unchanged.
     */
    public boolean controlsVisible = false;
    Button closeButton;
    Button rotateButton;
    Button zoomButton;
    Button flipButton;
    Button outlineButton;
    ImageView backgroundImage;
    /**
     * Shared by all three touch handlers with different meanings: for dragging it is the finger's
     * raw position minus the frame's margin, in the zoom handler the raw point where the press
     * began, and in the rotate handler the press position relative to the rotation centre with Y
     * pointing up.
     */
    int touchOffsetX;
    int touchOffsetY;
    /**
     * Screen coordinates of the frame's centre, computed on each rotate-button press as the
     * parent's screen location plus the margin plus half the frame size.
     */
    int centerX;
    int centerY;
    /**
     * Rotation, margins and size captured when a rotate or zoom press begins; the move handlers
     * compute from these, not from the already updated values.
     */
    float startRotation;
    float startLeftMargin;
    float startTopMargin;
    int startWidth;
    int startHeight;
    /**
     * Screen size from ScreenSize; only index 0 is read, as the bound for resized width and
     * height.
     */
    int[] screenSize;
    /**
     * Used by bindEntity to map the entity's stored position and size onto the canvas;
     * setTextColor does nothing while it is null.
     */
    ScreenRatio canvasScale;
    Activity activity;
    RelativeLayout frameView;
    /**
     * Container the frame sits in; re-read from getParent on each text press, rotate press and
     * close, since a newly constructed view has no parent yet.
     */
    RelativeLayout parentView;
    private TextArtListener textArtListener;
    /**
     * Model that mirrors this view's text, layout, rotation, flip, font, alpha and gravity; null
     * until bindEntity.
     */
    public JSONResponse.TextArtEntity artEntity;

    /**
     * Needs an Activity for inflation, asset fonts and the gesture detector; the view starts with
     * its controls hidden and placeholder text.
     */
    public TextArtView(Activity mActivity, ScreenRatio scale) {
        super(mActivity);
        activity = mActivity;
        canvasScale = scale;
        screenSize = new ScreenSize(activity).getSize();
        frameView = this;

        touchOffsetX = 0;
        touchOffsetY = 0;
        centerX = 0;
        centerY = 0;

        inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflates with attachToRoot true, so the layout's children become children of this view
        // and the findViewById calls below find them.
        inflater.inflate(R.layout.altytextart, this, true);

        parentView = (RelativeLayout) getParent();

        textView = (AutoResizeTextView) findViewById(R.id.textviewart);
        textView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Copies each edit into the entity; the guard skips the initial setText below,
                // which runs before any entity is bound.
                if (artEntity != null) {
                    artEntity.setText(editable.toString());
                }
            }
        });
        textView.setText("ADD");
        textView.setGravity(Gravity.CENTER);

        textView.setEnableSizeCache(true);
        textView.setTextSize(1000);
        textView.setMinTextSize(8);

        closeButton = (Button) findViewById(R.id.close);
        rotateButton = (Button) findViewById(R.id.rotate);
        zoomButton = (Button) findViewById(R.id.zoom);
        flipButton = (Button) findViewById(R.id.flip);
        outlineButton = (Button) findViewById(R.id.outring);
        backgroundImage = (ImageView) findViewById(R.id.ivimage);

        textView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo contextMenuInfo) {

            }
        });

        // Text touches drive dragging and, through the GestureDetector, taps and double taps; they
        // are handled only while the text view is not selected, and hideControls clears selection.
        textView.setOnTouchListener(new OnTouchListener()
        {
            final GestureDetector gestureDetector;
            {
                this.gestureDetector = new GestureDetector(activity, new GestureDetector.SimpleOnGestureListener()
                {
                    // A double tap asks the listener to open an editor with the current text,
                    // colour and typeface; without a listener nothing happens.
                    public boolean onDoubleTap(MotionEvent event){
                        if (TextArtView.this.textArtListener != null) {

                            TextArtView.TextArtListener listener = TextArtView.this.textArtListener;
                            TextArtView artView = TextArtView.this;
                            listener.onEditRequested(artView.frameView, artView.textView.getText().toString(),
                                    artView.textView.getCurrentTextColor(), artView.textView.getTypeface());
                        }
                        return false;
                    }

                    // Toggles the controls. Because ACTION_DOWN already made them visible, a tap
                    // on a sticker marked hidden leaves them shown and marks them visible, while a
                    // tap on a shown sticker hides them.
                    public boolean onSingleTapUp(MotionEvent event) {
                        TextArtView artView = TextArtView.this;
                        if (artView.controlsVisible) {
                            artView.hideControls();
                            artView.controlsVisible = false;
                        } else {
                            artView.showControls();
                            artView.controlsVisible = true;
                        }
                        return false;
                    }
                });
            }

            @Override
            public boolean onTouch(View view, MotionEvent event) {

                // The frame's position is its left and top margin in a RelativeLayout parent, so
                // the parameters are edited in place and set back.
                RelativeLayout.LayoutParams relLayoutParams = ((RelativeLayout.LayoutParams) frameView.getLayoutParams());
                frameView.setLayerType(View.LAYER_TYPE_HARDWARE, null);

                if (!textView.isSelected())
                {
                    switch (event.getAction() & MotionEvent.ACTION_MASK) {
                        case MotionEvent.ACTION_DOWN:

                            // bringToFront moves the touched sticker to the end of its parent's
                            // children, so it draws over the other overlays.
                            frameView.performClick();
                            frameView.bringToFront();

                            parentView = (RelativeLayout) getParent();

                            closeButton.setVisibility(View.VISIBLE);
                            rotateButton.setVisibility(View.VISIBLE);
                            zoomButton.setVisibility(View.VISIBLE);
                            flipButton.setVisibility(View.VISIBLE);
                            outlineButton.setVisibility(View.VISIBLE);

                            // Stores the grab point relative to the frame's corner so the same
                            // spot stays under the finger: pressing at raw x 300 on a frame with
                            // leftMargin 250 gives offset 50, and a move to 400 sets leftMargin
                            // 350.
                            touchOffsetX = (int) (event.getRawX() - relLayoutParams.leftMargin);
                            touchOffsetY = (int) (event.getRawY() - relLayoutParams.topMargin);

                            break;
                        case MotionEvent.ACTION_POINTER_DOWN:
                            break;
                        case MotionEvent.ACTION_POINTER_UP:
                            break;


                        case MotionEvent.ACTION_MOVE:
                            int rawX = (int) event.getRawX();
                            int rawY = (int) event.getRawY();


                            // A new margin is applied only while at least half the frame stays
                            // inside the parent: for a 200 px wide frame in a 1000 px parent,
                            // leftMargin must lie strictly between -100 and 900, otherwise that
                            // axis keeps its old value.
                            if (rawX - touchOffsetX > -(frameView.getWidth() * 1 / 2)) {
                                if (rawX - touchOffsetX < parentView.getWidth() - frameView.getWidth() / 2) {
                                    relLayoutParams.leftMargin = (rawX - touchOffsetX);
                                }
                            }
                            if (rawY - touchOffsetY > -(frameView.getHeight() * 1 / 2)) {
                                if (rawY - touchOffsetY < parentView.getHeight() - frameView.getHeight() / 2) {
                                    relLayoutParams.topMargin = (rawY - touchOffsetY);
                                }
                            }
                            // Large negative right and bottom margins let the frame extend past
                            // the parent's right and bottom edges instead of being squeezed.
                            relLayoutParams.bottomMargin = -1000;
                            relLayoutParams.rightMargin = -1000;
                            frameView.setLayoutParams(relLayoutParams);

                            // Saves the new position into the entity; this needs an entity bound.
                            artEntity.setParams(relLayoutParams);

                            break;
                    }

                    frameView.invalidate();

                    // The gesture detector sees every event, moves included, so taps and double
                    // taps are recognized alongside dragging.
                    return gestureDetector.onTouchEvent(event);
                }

                // While the text is selected the touch is not consumed here.
                return false;
            }
        });

        // Dragging the zoom button resizes the frame symmetrically about its centre, measuring the
        // finger's travel along the frame's rotated axes.
        zoomButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int rawX = (int) event.getRawX();
                int rawY = (int) event.getRawY();

                RelativeLayout.LayoutParams relLayoutParams = (RelativeLayout.LayoutParams) frameView.getLayoutParams();

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Remembers the press point and the size and margins at that moment; every
                        // move is computed from these starting values.
                        touchOffsetX = rawX;
                        touchOffsetY = rawY;

                        startWidth = frameView.getWidth();
                        startHeight = frameView.getHeight();

                        int[] location = new int[2];
                        frameView.getLocationOnScreen(location);

                        startLeftMargin = relLayoutParams.leftMargin;
                        startTopMargin = relLayoutParams.topMargin;
                        break;
                    case MotionEvent.ACTION_POINTER_DOWN:
                        break;
                    case MotionEvent.ACTION_POINTER_UP:
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // Gives the text a 12 dp inset from the frame edges on every resize, the
                        // same inset bindEntity leaves around the stored text bounds.
                        int minPrintingSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics());

                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) textView.getLayoutParams();
                        params.setMargins(minPrintingSize, minPrintingSize, minPrintingSize, minPrintingSize);
                        textView.setLayoutParams(params);

                        // Direction of the finger's travel in degrees, shifted into the range 0 to
                        // 360.
                        float angle = (float) Math.toDegrees(Math.atan2(rawY - touchOffsetY, rawX - touchOffsetX));

                        if (angle < 0) {
                            angle += 360;
                        }

                        int deltaX = rawX - touchOffsetX;
                        int deltaY = rawY - touchOffsetY;
                        int deltaYSquared = deltaY * deltaY;

                        // Projects the travel onto the frame's own axes by subtracting its
                        // rotation: with rotation 0, a move of 30 px right and 0 down gives
                        // distanceX 30 and distanceY 0; with rotation 90 the same move gives
                        // distanceX 0 and distanceY -30.
                        int distanceX = (int) (Math.sqrt(deltaX * deltaX + deltaYSquared) * Math.cos(Math.toRadians(angle - frameView.getRotation())));
                        int distanceY = (int) (Math.sqrt(deltaX * deltaX + deltaYSquared) * Math.sin(Math.toRadians(angle - frameView.getRotation())));

                        // Each side moves by the distance, so the size changes by twice it: a
                        // start width of 200 and distanceX 30 give 260, and the left margin shifts
                        // 30 left so the centre stays put.
                        int newWidth = (distanceX * 2) + startWidth;
                        int newHeight = (distanceY * 2) + startHeight;


                        // Shrinking is skipped once the text size has dropped below 8 px; growing
                        // is still allowed.
                        if (relLayoutParams.width > newWidth && textView.getTextSize() < 8) {

                        } else {
                            // The new width is accepted only strictly between one fifth of
                            // screenSize[0] and screenSize[0]: on a 1080 px screen, between 216
                            // and 1080.
                            if (newWidth > screenSize[0] / 5 && newWidth < screenSize[0]) {
                                relLayoutParams.width = newWidth;
                                relLayoutParams.leftMargin = (int) (startLeftMargin - distanceX);
                            }
                        }

                        if (relLayoutParams.height > newHeight && textView.getTextSize() < 8) {

                        } else {
                            // Height uses the same bounds, both taken from screenSize[0].
                            if (newHeight > screenSize[0] / 5 && newHeight < screenSize[0]) {
                                relLayoutParams.height = newHeight;
                                relLayoutParams.topMargin = (int) (startTopMargin - distanceY);
                            }
                        }

                        frameView.setLayoutParams(relLayoutParams);

                        artEntity.setParams(relLayoutParams);
                        break;
                }

                frameView.invalidate();
                // Returning true keeps the button receiving the rest of the gesture.
                return true;
            }
        });

        // Dragging the rotate button spins the frame about its centre by the angle the finger
        // sweeps around that centre.
        rotateButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) frameView.getLayoutParams();

                int rawX = (int) event.getRawX();
                int rawY = (int) event.getRawY();

                int action = event.getAction();

                switch (action) {

                    case MotionEvent.ACTION_DOWN:
                        parentView = (RelativeLayout) getParent();

                        int[] location = new int[2];
                        parentView.getLocationOnScreen(location);

                        startRotation = frameView.getRotation();
                        // Centre in screen coordinates, comparable with getRawX and getRawY;
                        // getWidth and getHeight are this frame's size.
                        centerX = layoutParams.leftMargin + getWidth() / 2 + location[0];
                        centerY = layoutParams.topMargin + getHeight() / 2 + location[1];

                        // Y is flipped so angles follow the usual counter-clockwise convention.
                        touchOffsetX = rawX - centerX;
                        touchOffsetY = centerY - rawY;
                        break;
                    case MotionEvent.ACTION_POINTER_DOWN:
                        break;
                    case MotionEvent.ACTION_POINTER_UP:
                        break;


                    case MotionEvent.ACTION_MOVE:
                        int actionRawX = rawX - centerX;
                        int actionRawY = centerY - rawY;

                        // Start angle minus current angle, so a clockwise sweep on screen gives a
                        // positive difference, matching View.setRotation: pressing straight above
                        // the centre (90 degrees) and moving to its right (0 degrees) gives 90.
                        int angleDiff = (int) (Math.toDegrees(Math.atan2(touchOffsetY, touchOffsetX)) - Math.toDegrees(Math.atan2(actionRawY, actionRawX)));
                        if (angleDiff < 0) {
                            angleDiff += 360;
                        }
                        frameView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                        // Adds the sweep to the rotation at press time and wraps: a start of 350
                        // plus a sweep of 20 gives 10.
                        rotateTo((startRotation + angleDiff) % 360);
                        break;
                }

                frameView.invalidate();
                return true;
            }
        });

        closeButton.setOnClickListener(view -> onCloseClick(view));
        flipButton.setOnClickListener(view -> onFlipClick(view));

        hideControls();
    }

    /**
     * Notifies the listener before detaching the frame from its current parent.
     */
    private void onCloseClick(View view) {
        if (textArtListener != null) {
            textArtListener.onRemoved(frameView);
        }
        parentView = (RelativeLayout) getParent();
        parentView.removeView(frameView);
    }

    private void onFlipClick(View view) {
        flip();
    }

    /**
     * Replaces the frame's layout with an explicit size and top-left margin, setting the right and
     * bottom margins to minus the padding, and stores the same parameters in the entity.
     */
    private void setLayoutBounds(int width, int height, int x, int y, float padding) {
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

        layoutParams.width = width;
        layoutParams.height = height;

        layoutParams.bottomMargin = layoutParams.rightMargin = (int) -padding;
        layoutParams.leftMargin = x;
        layoutParams.topMargin = y;

        frameView.setLayoutParams(layoutParams);
        frameView.invalidate();

        artEntity.setParams(layoutParams);
    }

    /**
     * Changes the typeface, then calls refitText so the text is fitted to the frame again.
     */
    private void setFont(Typeface typeface) {
        textView.setTypeface(typeface);
        textView.refitText();
    }


    /**
     * Applies stored parameters unchanged, as when restoring a saved position.
     */
    private void setParams(RelativeLayout.LayoutParams layoutParams) {
        frameView.setLayoutParams(layoutParams);
        frameView.invalidate();

        artEntity.setParams(layoutParams);
    }

    /**
     * Applies a Typeface style such as bold or italic on top of the current typeface.
     */
    private void setStyle(int style) {
        Typeface typeface = textView.getTypeface();
        textView.setTypeface(typeface, style);
        textView.refitText();
        textView.invalidate();
    }

    /**
     * Besides hiding the buttons, makes the text non-focusable, non-clickable and unselected,
     * which re-enables the drag handler, since it only acts on an unselected text view.
     */
    public void hideControls() {
        closeButton.setVisibility(View.INVISIBLE);
        rotateButton.setVisibility(View.INVISIBLE);
        zoomButton.setVisibility(View.INVISIBLE);
        outlineButton.setVisibility(View.INVISIBLE);
        flipButton.setVisibility(View.INVISIBLE);

        textView.setCursorVisible(false);
        textView.setSelected(false);
        textView.setFocusable(false);
        textView.setFocusableInTouchMode(false);
        textView.setClickable(false);
        textView.refitText();
        textView.invalidate();
    }

    /**
     * Shows the buttons only; the text's focus and selection are left as they are.
     */
    public void showControls() {
        closeButton.setVisibility(View.VISIBLE);
        rotateButton.setVisibility(View.VISIBLE);
        zoomButton.setVisibility(View.VISIBLE);
        flipButton.setVisibility(View.VISIBLE);
        outlineButton.setVisibility(View.VISIBLE);
    }

    /**
     * Reports the text's alpha rather than the frame's, matching setTextAlpha.
     */
    @Override
    public float getAlpha() {
        return textView.getAlpha();
    }

    public TextPaint getPaint() {
        return textView.getPaint();
    }

    public JSONResponse.TextArtEntity getTextArtEntity() {
        return artEntity;
    }

    public int getTextGravity() {
        return textView.getGravity();
    }

    /**
     * Sets the frame's rotation in degrees, clockwise positive, and records it in the entity;
     * needs an entity bound.
     */
    public void rotateTo(float rotation) {
        frameView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        frameView.setRotation(rotation);
        frameView.invalidate();

        artEntity.setRotation(rotation);
    }

    /**
     * Mirrors the text horizontally by toggling its Y rotation between 0 and 180; any value other
     * than 180 becomes 180. The entity is told of every toggle.
     */
    public void flip() {
        textView.setRotationY(textView.getRotationY() == 180f ? 0f : 180f);
        artEntity.flip();
    }

    /**
     * Takes a percentage: 40 sets the background alpha to 0.4.
     */
    public void setBackAlpha(int alpha) {
        backgroundImage.setAlpha((float) alpha / 100f);
    }

    public void setBackColor(int color) {
        backgroundImage.setBackgroundColor(color);
    }

    /**
     * Loads the font from the assets folder Font and stores only the file name in the entity; a
     * missing asset makes Typeface.createFromAsset throw before the entity is touched.
     */
    public void setFontFromAssets(String fontName) {
        Typeface typeface = Typeface.createFromAsset(activity.getAssets(), "Font/" + fontName);
        setFont(typeface);

        artEntity.setFont(fontName);
    }

    public void setOnTextArtListener(TextArtListener textArtListener) {
        this.textArtListener = textArtListener;
    }

    /**
     * Takes alpha from 0 to 1 and stores it in the entity on the 0 to 255 scale: 0.5 becomes
     * Math.round(127.5) = 128.
     */
    public void setTextAlpha(float alpha) {
        textView.setAlpha(alpha);
        artEntity.setAlpha(Math.round(alpha * 255));
    }

    /**
     * Percentage form: 50 becomes 0.5.
     */
    public void setTextAlpha(int alpha) {
        setTextAlpha((float) alpha / 100f);
    }

    /**
     * Does nothing when the view has no canvas scale; unlike the other setters it does not update
     * the entity.
     */
    public void setTextColor(int color) {
        if (canvasScale == null) {
            return;
        }

        try {
            textView.setTextColor(color);
            textView.refitText();
            textView.invalidate();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Accepts colour strings in the formats Color.parseColor understands; null is ignored, while
     * an unparseable string makes parseColor throw IllegalArgumentException.
     */
    public void setTextColor(String color) {
        if (color == null) {
            return;
        }
        setTextColor(Color.parseColor(color));
    }

    public void setTextGravity(int gravity) {
        textView.setGravity(gravity);
        artEntity.setGravity(gravity);
    }

    /**
     * When linearGradientDirection is 2, the colour and typeface are left as they are and only the
     * text changes; the text also goes to the entity directly, besides the watcher's copy.
     */
    public void applyTextStyle(String text, int color, Typeface typeface, int linearGradientDirection) {
        if (linearGradientDirection != 2) {
            textView.setTextColor(color);
            textView.setTypeface(typeface);
        }

        textView.setText(text);

        artEntity.setText(text);
    }

    /**
     * Attaches the model and restores the view from it: layout, rotation, text style, font and
     * flip. It must run before any touch handler or setter that writes to the entity.
     */
    public void bindEntity(JSONResponse.TextArtEntity entity, String text, int color, Typeface typeface, int linearGradientDirection) {
        this.artEntity = entity;

        // Saved layout parameters take priority; otherwise the frame is rebuilt from the entity's
        // position and size.
        if (entity.getParams() != null) {
            setParams(entity.getParams());
        } else {
            float minPrintingSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics());

            float left = entity.getX_position();
            float top = entity.getY_position();
            float width = entity.getWidth();
            float height = entity.getHeight();

            // Maps the stored position and size onto the canvas through the canvas scale.
            float scaledLeft = canvasScale.percentOfWidth(left);
            float scaledTop = canvasScale.percentOfHeight(top);
            float scaledWidth = canvasScale.percentOfWidth(width);
            float scaledHeight = canvasScale.percentOfHeight(height);

            // Grows the frame by the 12 dp inset on every side and moves its corner up and left by
            // the same amount, so the text area inside lands on the stored rectangle: with a 24 px
            // inset, a stored left of 100 px and width of 300 px give leftMargin 76 and width 348.
            float scaledMinSize = 2 * minPrintingSize;
            setLayoutBounds((int) (scaledWidth + scaledMinSize), (int) (scaledHeight + scaledMinSize), (int) (scaledLeft - minPrintingSize), (int) (scaledTop - minPrintingSize), minPrintingSize);
        }

        rotateTo(entity.getRotation());
        applyTextStyle(text, color, typeface, linearGradientDirection);

        // A font that fails to load is ignored and the current typeface stays.
        String textFont = entity.getFont();
        if (textFont != null && !textFont.isEmpty()) {
            try {
                setFontFromAssets(textFont);
            } catch (Exception e) {
            }
        }

        entity.getGradient_start_color();
        entity.getGradient_end_color();
        entity.getUnderline();

        // entity.flip is called here and again inside flip(), so the entity gets two flip calls
        // while the view is mirrored once.
        if (entity.getFlip()) {
            entity.flip();
            flip();
        }
        float shadowRadius = entity.getShadow_radius();
        float shadowX = entity.getShadow_x_offset();
        float shadowY = entity.getShadow_y_offset();
        String shadowColor = entity.getShadow_color();
        if (shadowRadius != 0.0F && shadowX != 0.0F && shadowY != 0.0F && !shadowColor.isEmpty()) {
            Color.parseColor(shadowColor);
        }
    }


    /**
     * Callbacks for the hosting screen: onRemoved runs when the close button is pressed, just
     * before the frame is removed; onEditRequested runs on a double tap with the current text,
     * colour and typeface.
     */
    public interface TextArtListener {
        void onRemoved(View view);

        void onEditRequested(View view, String text, int color, Typeface typeface);
    }
}
