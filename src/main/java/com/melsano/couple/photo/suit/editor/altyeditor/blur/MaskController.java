/*
 * Sets up and switches two blur masks over a photo: a rotatable linear band and a circular focus.
 * setImages builds four full-size overlay views in the container. It binds the gradient and line
 * views to a rotate handler, and the shift and centre views to a drag handler. setMode then picks
 * which mask shows and which handler gets touches from onTouch. Every overlay starts hidden and
 * drawn around the middle of a screen-width square.
 */
package com.melsano.couple.photo.suit.editor.altyeditor.blur;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

public class MaskController {
    private Bitmap photo, overlay;
    private Context context;
    /**
     * 0 shows no mask, 1 the linear mask and 2 the circular mask. Any other value is only stored.
     */
    private int mode = 0;
    private LineOverlayView lineView;
    private GradientMaskView gradientView;
    private RotateGestureHandler rotateHandler;
    private DragGestureHandler dragHandler;
    private RoundShiftView maskView;
    private RoundCenterView radialView;
    private Activity activity;
    private RelativeLayout container;
    /**
     * Divisor that turns view coordinates into bitmap pixels in every overlay.
     */
    private double ratio;
    private int size, width;

    public MaskController(Activity activity, RelativeLayout relativeLayout) {
        this.activity = activity;
        this.container = relativeLayout;
        initContext();
    }

    /**
     * The line view starts with a gap of 0.1875 of the screen width, which is 202.5 px on a 1080
     * px screen.
     */
    private void setupLineView() {
        this.lineView = new LineOverlayView(this.context, this.width, this.container.getHeight(), this.ratio);
        // -1 for both sizes is MATCH_PARENT, and rule 10 is ALIGN_PARENT_TOP, which only the line
        // view gets.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(-1, -1);
        layoutParams.addRule(10);
        this.lineView.setLayoutParams(layoutParams);
        this.lineView.drawLines(this.size / 2, this.size / 2, 0.0f, this.size * 0.1875f);
        this.lineView.setVisibility(View.GONE);
        this.container.addView(this.lineView);
    }

    private void setupGradientView() {
        // container.getHeight is read here, so the container must already be laid out for the
        // overlays to get its height.
        this.gradientView = new GradientMaskView(this.context, this.width, this.container.getHeight(), this.ratio);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(-1, -1);
        this.gradientView.setLayoutParams(layoutParams);
        // Mask mode 1 means the photo is drawn and the overlay is not used, with the cleared core
        // around the middle.
        this.gradientView.drawGradient(1, this.size / 2, this.size / 2, 0.0f, this.size * 0.1875f, this.overlay, this.photo);
        this.gradientView.setVisibility(View.GONE);
        this.container.addView(this.gradientView);
    }

    private void setupMaskView() {
        this.maskView = new RoundShiftView(this.context, this.width, this.container.getHeight(), this.ratio);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(-1, -1);
        this.maskView.setLayoutParams(layoutParams);
        this.maskView.applyShiftMask(1, this.size / 2, this.size / 2, this.size * 0.1875f, this.overlay, this.photo);
        this.maskView.setVisibility(View.GONE);
        this.container.addView(this.maskView);
    }

    private void setupRadialView() {
        this.radialView = new RoundCenterView(this.context, this.width, this.container.getHeight(), this.ratio);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(-1, -1);
        this.radialView.setLayoutParams(layoutParams);
        this.radialView.drawCenterCircle(this.size / 2, this.size / 2, this.size * 0.1875f);
        this.radialView.setVisibility(View.GONE);
        this.container.addView(this.radialView);
    }

    private void initContext() {
        this.context = this.activity;
        initSizes();
    }

    private void initSizes() {
        this.dragHandler = new DragGestureHandler(this.context);
        this.rotateHandler = new RotateGestureHandler(this.context);
        this.mode = 0;
        this.size = ViewUtils.getScreenWidth(this.context);
        ViewUtils.getScreenHeight(this.context);
        this.width = this.size;
        // width equals the screen width. So when both getScreenWidth calls return the same value,
        // ratio is 1.0 and view pixels match bitmap pixels.
        this.ratio = ((double) ViewUtils.getScreenWidth(this.context)) / (((double) this.width) + 0.0d);
    }

    /**
     * Views are added in this order, so later ones draw above earlier ones. The centre circle is
     * on top, then the shift mask, the lines, and the gradient at the bottom.
     */
    private void setupViews() {
        setupGradientView();
        setupLineView();
        setupMaskView();
        setupRadialView();
    }

    /**
     * Events go to the handler of the active mode. Any other mode consumes them and does nothing.
     */
    public boolean onTouch(MotionEvent motionEvent) {
        if (this.mode == 1) {
            return this.rotateHandler.onTouch(motionEvent);
        }
        return this.mode == 2 ? this.dragHandler.onTouch(motionEvent) : true;
    }

    /**
     * Both handlers keep these bitmaps for all later redraws and also reload their animations.
     */
    public void bindViews() {
        this.rotateHandler.bind(this.gradientView, this.lineView, this.photo, this.overlay);
        this.dragHandler.bind(this.maskView, this.radialView, this.photo, this.overlay);
    }

    /**
     * With skipSetup true, only the fields change. The handlers keep their old bitmaps until
     * bindViews runs. Each call with false adds another four views to the container.
     */
    public void setImages(boolean skipSetup, Bitmap photoBitmap, Bitmap overlayBitmap) {
        this.photo = photoBitmap;
        this.overlay = overlayBitmap;
        if (!skipSetup) {
            setupViews();
            bindViews();
        }
    }

    /**
     * Before setImages has built the views, the null checks leave this call only storing the mode.
     * Each case hides the other mask view, and the guide views are left to the handlers' fade
     * callbacks.
     */
    public void setMode(int newMode) {
        this.mode = newMode;
        switch (newMode) {
            case 0:
                if (this.maskView != null && this.gradientView != null) {
                    this.maskView.setVisibility(View.GONE);
                    this.gradientView.setVisibility(View.GONE);
                    return;
                }
                return;
            case 1:
                if (this.maskView != null && this.rotateHandler != null) {
                    this.maskView.setVisibility(View.GONE);
                    this.rotateHandler.show();
                    return;
                }
                return;
            case 2:
                if (this.gradientView != null && this.dragHandler != null) {
                    this.gradientView.setVisibility(View.GONE);
                    this.dragHandler.show();
                    return;
                }
                return;
            default:
                return;
        }
    }
}
