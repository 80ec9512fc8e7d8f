/*
 * Holds app-wide static values: storage path pieces and the image paths built from them,
 * permission names and request codes, and string keys for content types, sizes, positions and
 * filters. Every field is static and not final, and the public ones can be reassigned by any code.
 * The three derived paths are computed once, at class load, from storageRoot and storageFolder.
 */
package com.melsano.couple.photo.suit.editor.helper;

import android.Manifest;

public class Constants {
    public static String websiteUrl = "https://www.photoeditor.example";

    /**
     * Each derived path joins storageRoot and then this folder, e.g. editedFolderPath is root +
     * folder + "/".
     */
    private static String storageFolder = "com.melsano.couple.photo.suit.editor/files/Pictures";
    private static String storageRoot = "/storage/emulated/0/android/data/";
    /**
     * Starts empty; code reading it must handle "" until something assigns a path.
     */
    public static String currentPath = "";

    public static String storagePermission = "storage_permission";

    /**
     * Asks for both write and read access together, as one array.
     */
    public static String[] storagePermissions = new String[]{
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE
    };

    /**
     * The two codes differ (100 and 101), so a result can be matched to the request that caused
     * it.
     */
    public static int storageRequestCode = 100;
    public static int pickRequestCode = 101;

    public static String backgroundType = "background";
    public static String emojiType = "emoji";
    public static String suitType = "suit";
    public static String fontType = "font";
    /**
     * The update keys are distinct strings from the plain type keys, e.g. "emoji_update" versus
     * "emoji".
     */
    public static String backgroundUpdate = "background_update";
    public static String emojiUpdate = "emoji_update";
    public static String suitUpdate = "suit_update";
    public static String fontUpdate = "font_update";

    public static String sizeLarge = "large";
    public static String sizeSmall = "small";
    public static String positionBottom = "bottom";
    public static String positionTop = "top";
    public static String stickerType = "sticker";

    /**
     * Holds the same text as emojiType, so the two compare equal as strings.
     */
    public static String emojiTag = "emoji";
    public static String editedName = "edited";
    /**
     * Static fields initialise in textual order, so storageRoot and storageFolder must stay
     * declared above. AppUtils(Context) points this, editedFolderPath and autoErasePath at the
     * app's own pictures folder.
     */
    public static String editedImagePath = storageRoot + storageFolder + "/" + editedName + ".png";
    public static String editedFolderPath = storageRoot + storageFolder + "/";
    public static String hueType = "hue";
    public static String toonType = "toon";
    public static String oilType = "oil";
    /**
     * Empty until assigned; maleType and femaleType are the other values here that match it.
     */
    public static String selectedPerson = "";
    public static String maleType = "male";
    public static String femaleType = "female";

    /**
     * autoEraseName and autoEraseType share the text "auto_erase".
     */
    public static String autoEraseName = "auto_erase";
    public static String autoErasePath = storageRoot + storageFolder + "/" + autoEraseName + ".png";
    public static String autoEraseType = "auto_erase";
}
