package com.sangcomz.fishbun.define;

/**
 * Stand-in for FishBun's constants {@code com.sangcomz.fishbun.define.Define} (FishBun is not
 * served): the bundle keys, the result key and the camera request code.
 */
public class Define {
    /** Key of the picked images in the picker's result intent. */
    public static final String INTENT_PATH = "intent_path";
    /** Request code of the camera started from the picker's camera tile. */
    public static final int TAKE_A_PICK_REQUEST_CODE = 128;

    /** Intent extra keys, used by their name(). */
    public enum BUNDLE_NAME {
        /**
         * Only POSITION exists here; FishBun's enum lists more keys.
         */
        POSITION
    }
}
