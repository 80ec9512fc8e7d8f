package com.sangcomz.fishbun;

import android.graphics.Color;
import android.net.Uri;

import com.sangcomz.fishbun.adapter.image.ImageAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for FishBun's settings singleton {@code com.sangcomz.fishbun.Fishton} (FishBun is not
 * served). It holds the picker settings and state that the picker adapters (PickerGridAdapter,
 * DetailViewPagerAdapter) read, under FishBun's names: the Kotlin companion ({@code
 * Fishton.Companion.getInstance()}) and its static form ({@code Fishton.getInstance()}) give the same
 * instance. Each setting is a mutable property, set by the host before the picker is shown.
 */
public class Fishton {
    public static final Companion Companion = new Companion();
    private static final Fishton INSTANCE = new Fishton();

    private ImageAdapter imageAdapter;
    private List<Uri> pickerImages;
    /**
     * There is no setter for the picked list here, so every caller shares this one list; FishBun's
     * Kotlin property can also be replaced.
     */
    private ArrayList<Uri> selectedImages = new ArrayList<>();
    private int maxCount = 10;
    private String messageLimitReached = "Selection limit reached";
    private boolean isAutomaticClose = false;
    private boolean isCamera = false;
    private boolean isUseDetailView = true;
    private int colorActionBar = Color.parseColor("#3F51B5");
    private int colorActionBarTitle = Color.WHITE;
    private int colorSelectCircleStroke = Color.parseColor("#C1FFFFFF");

    public static final class Companion {
        private Companion() {
        }

        public Fishton getInstance() {
            return INSTANCE;
        }
    }

    public static Fishton getInstance() {
        return Companion.getInstance();
    }

    /** The engine that loads thumbnails and detail images; null shows no images. */
    public ImageAdapter getImageAdapter() {
        return imageAdapter;
    }

    public void setImageAdapter(ImageAdapter imageAdapter) {
        this.imageAdapter = imageAdapter;
    }

    /** The images offered in the grid, in grid order; null means none. */
    public List<Uri> getPickerImages() {
        return pickerImages;
    }

    public void setPickerImages(List<Uri> pickerImages) {
        this.pickerImages = pickerImages;
    }

    /** The picked images, in the order they were picked. */
    public ArrayList<Uri> getSelectedImages() {
        return selectedImages;
    }

    public int getMaxCount() {
        return maxCount;
    }

    public void setMaxCount(int maxCount) {
        this.maxCount = maxCount;
    }

    public String getMessageLimitReached() {
        return messageLimitReached;
    }

    public void setMessageLimitReached(String messageLimitReached) {
        this.messageLimitReached = messageLimitReached;
    }

    public boolean isAutomaticClose() {
        return isAutomaticClose;
    }

    public void setAutomaticClose(boolean automaticClose) {
        isAutomaticClose = automaticClose;
    }

    /** Whether the grid starts with a camera tile. */
    public boolean isCamera() {
        return isCamera;
    }

    public void setCamera(boolean camera) {
        isCamera = camera;
    }

    /** Whether a tap on a thumbnail opens the detail screen instead of toggling it. */
    public boolean isUseDetailView() {
        return isUseDetailView;
    }

    public void setUseDetailView(boolean useDetailView) {
        isUseDetailView = useDetailView;
    }

    /**
     * The three colours have getters only here, so they keep these defaults; in FishBun's Fishton
     * they are settable properties like the others.
     */
    public int getColorActionBar() {
        return colorActionBar;
    }

    public int getColorActionBarTitle() {
        return colorActionBarTitle;
    }

    public int getColorSelectCircleStroke() {
        return colorSelectCircleStroke;
    }
}
