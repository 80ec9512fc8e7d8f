/*
 * Robolectric tests of altyFinalActivity, opened with an "editedFile" extra that points at a red
 * 120x160 edited.png in the image directory. They cover loading and refusing that file, the emoji,
 * sticker and text overlays and their gestures, the header tools and their prompts and locks, the
 * results that the blur, doodle and mosaic screens send back through their static callbacks, and
 * saving with and without storage permission. All touch input goes through the window's decor view
 * in window coordinates via send() and at(). later() spaces taps so a double tap happens only
 * where a test means one.
 */
package com.melsano.couple.photo.suit.editor.altyactivities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.melsano.couple.photo.suit.editor.R;
import com.melsano.couple.photo.suit.editor.TestApp;
import com.melsano.couple.photo.suit.editor.altyeditor.EditorView;
import com.melsano.couple.photo.suit.editor.altyeditor.TextArtView;
import com.melsano.couple.photo.suit.editor.altyeditor.clipart.ClipArtView;
import com.melsano.couple.photo.suit.editor.helper.AppUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The editor screen (altyFinalActivity) as the compose screen's save opens it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditorTest {
    /**
     * Row positions in the rv_header menu.
     */
    private static final int FOCUS = 0, OIL = 1, CARTOON = 2, MOSAIC = 3, RESET = 4;
    /**
     * Row positions in the rv_bottom menu.
     */
    private static final int STICKER = 0, TEXT = 1, DOODLE = 2, SAVE = 3, FOLDER = 4;
    private Application app;
    private AppUtils utils;
    private File edited;
    private altyFinalActivity editor;

    @Before
    public void setUp() throws IOException {
        TestApp.device(true);
        app = RuntimeEnvironment.getApplication();
        // Storage is granted up front so Save goes through without a prompt; the permission test
        // denies it again.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        utils = new AppUtils(app);
        edited = new File(utils.getImageDirectory(), "edited.png");
        // Every test starts from a red edited.png, which open() passes to the screen and which
        // later steps overwrite.
        write(solid(Color.RED), edited);
    }

    @Test
    public void opensTheComposedImage() {
        open();
        assertEquals(Color.RED, shown().getPixel(10, 10));
        assertFalse(editor.isFinishing());
    }

    @Test
    public void missingOrUnreadableImageIsRefused() throws IOException {
        // With no file, the screen shows image_invalid and finishes; a file that can't be decoded
        // must also finish it.
        assertTrue(edited.delete());
        open();
        assertEquals(app.getString(R.string.image_invalid), snackbar());
        assertTrue(editor.isFinishing());
        try (FileOutputStream out = new FileOutputStream(edited)) {
            out.write("not a picture".getBytes());
        }
        open();
        assertTrue(editor.isFinishing());
    }

    @Test
    public void emojiMovesScalesRotatesTogglesAndCloses() {
        open();
        tap(list(R.id.rv_bottom), STICKER);
        ViewPager pager = sheet().findViewById(R.id.bottom_sheet_viewpager);
        // Page 1 of the sheet is the emoji page; page 0 lists the stickers that blueSticker() puts
        // in the emoji folder.
        pager.setCurrentItem(1);
        idle();
        RecyclerView emojis = pager.getChildAt(1).findViewById(R.id.rvEmoji);
        emojis.getLayoutManager().findViewByPosition(0).performClick();
        idle();
        // The newest overlay is always the editor view's last child.
        View emoji = editorView().getChildAt(editorView().getChildCount() - 1);
        View close = emoji.findViewById(R.id.iv_close);
        assertNotNull(close);

        // Each single tap toggles the close handle: the first shows it, the second hides it again
        // (GONE for an emoji).
        tap(emoji);
        assertEquals(View.VISIBLE, close.getVisibility());
        tap(emoji);
        assertEquals(View.GONE, close.getVisibility());

        float[] c = at(emoji, emoji.getWidth() / 2f, emoji.getHeight() / 2f);
        long t = send(0, MotionEvent.ACTION_DOWN, c[0], c[1]);
        send(t, MotionEvent.ACTION_MOVE, c[0] + 30, c[1] + 40);
        send(t, MotionEvent.ACTION_UP, c[0] + 30, c[1] + 40);
        assertEquals(30f, emoji.getTranslationX(), 0.01f);
        assertEquals(40f, emoji.getTranslationY(), 0.01f);

        // Dropped off the picture's left side, it returns to where it was added.
        drag(emoji, -10 - at(emoji, emoji.getWidth() / 2f, 0)[0], 0);
        later(1000);
        assertEquals(0f, emoji.getTranslationX(), 0.01f);
        assertEquals(0f, emoji.getTranslationY(), 0.01f);

        // Two fingers 40 apart side by side end 80 apart one above the other: twice the size, a
        // quarter turn.
        c = at(emoji, emoji.getWidth() / 2f, emoji.getHeight() / 2f);
        t = send(0, MotionEvent.ACTION_DOWN, c[0], c[1]);
        // Second finger, pointer index 1, 40 px to the right of the first.
        send(t, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), c[0], c[1], c[0] + 40, c[1]);
        send(t, MotionEvent.ACTION_MOVE, c[0], c[1], c[0], c[1] + 80);
        assertEquals(2f, emoji.getScaleX(), 0.01f);
        assertEquals(90f, emoji.getRotation(), 0.5f);

        close.performClick();
        // Close removes the emoji from the editor view altogether.
        assertNull(emoji.getParent());
    }

    @Test
    public void stickerMovesScalesRotatesFlipsTogglesAndCloses() throws IOException {
        ClipArtView clip = blueSticker();
        View image = clip.findViewById(R.id.stikerimage);
        assertEquals(Color.BLUE, ((BitmapDrawable) ((ImageView) image).getDrawable()).getBitmap().getPixel(1, 1));

        View close = clip.findViewById(R.id.close);
        tap(image);
        assertEquals(View.VISIBLE, close.getVisibility());
        tap(image);
        // A sticker's close handle is hidden as INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, close.getVisibility());

        RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) clip.getLayoutParams();
        // Sizes are read before dragging; the same layout params object is checked afterwards,
        // because the drag changes it in place.
        int left = p.leftMargin, top = p.topMargin, width = clip.getWidth();
        drag(image, 30, 40);
        assertEquals(left + 30, p.leftMargin);
        assertEquals(top + 40, p.topMargin);

        drag(clip.findViewById(R.id.zoom), 20, 0);
        // A 20 px drag of the zoom handle widens the sticker by twice that.
        assertEquals(width + 40, p.width);
        // A short pause lets the resized sticker lay out before the rotate handle's position is
        // read.
        later(100);
        turnQuarter(clip, clip.findViewById(R.id.rotate));
        assertEquals(90f, clip.getRotation(), 1f);

        clip.findViewById(R.id.flip).performClick();
        // Flip mirrors the picture about its vertical axis.
        assertEquals(180f, image.getRotationY(), 0f);
        close.performClick();
        assertNull(clip.getParent());
        // Closed overlays no longer count: focus opens blur without asking.
        tap(list(R.id.rv_header), FOCUS);
        assertEquals(altyBlurActivity.class.getName(), next());
    }

    @Test
    public void textMovesScalesRotatesFlipsTogglesClosesAndReopensOnDoubleTap() {
        open();
        tap(list(R.id.rv_bottom), TEXT);
        // The text dialog is the only fragment at this point, so index 0 is it.
        DialogFragment dialog = (DialogFragment) editor.getSupportFragmentManager().getFragments().get(0);
        ((EditText) dialog.getView().findViewById(R.id.add_text_edit_text)).setText("Hello");
        dialog.getView().findViewById(R.id.add_text_done_tv).performClick();
        later(1000);
        TextArtView art = (TextArtView) editorView().getChildAt(editorView().getChildCount() - 1);
        assertEquals("Hello", art.textView.getText().toString());

        View close = art.findViewById(R.id.close);
        tap(art.textView);
        assertEquals(View.VISIBLE, close.getVisibility());
        tap(art.textView);
        assertEquals(View.INVISIBLE, close.getVisibility());

        float[] c = at(art.textView, art.textView.getWidth() / 2f, art.textView.getHeight() / 2f);
        // Two taps 100 ms apart on the text make a double tap, which must reopen the text dialog
        // as a new fragment, filled with the text's words, colour and typeface.
        long t = send(0, MotionEvent.ACTION_DOWN, c[0], c[1]);
        send(t, MotionEvent.ACTION_UP, c[0], c[1]);
        later(100);
        t = send(0, MotionEvent.ACTION_DOWN, c[0], c[1]);
        send(t, MotionEvent.ACTION_UP, c[0], c[1]);
        later(1000);
        Fragment reopened = editor.getSupportFragmentManager().getFragments().get(0);
        assertNotSame(dialog, reopened);
        EditText again = reopened.getView().findViewById(R.id.add_text_edit_text);
        assertEquals("Hello", again.getText().toString());
        assertEquals(art.textView.getCurrentTextColor(), again.getCurrentTextColor());
        assertEquals(art.textView.getTypeface(), again.getTypeface());
        again.setText("Bye");
        reopened.getView().findViewById(R.id.add_text_done_tv).performClick();
        idle();
        // Confirming the reopened dialog changes the same overlay instead of adding a new one.
        assertEquals("Bye", art.textView.getText().toString());

        RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) art.getLayoutParams();
        int left = p.leftMargin, top = p.topMargin, width = art.getWidth();
        drag(art.textView, 30, 40);
        assertEquals(left + 30, p.leftMargin);
        assertEquals(top + 40, p.topMargin);
        drag(art.findViewById(R.id.zoom), 20, 0);
        assertEquals(width + 40, p.width);
        later(100);
        turnQuarter(art, art.findViewById(R.id.rotate));
        assertEquals(90f, art.getRotation(), 1f);
        art.findViewById(R.id.flip).performClick();
        assertEquals(180f, art.textView.getRotationY(), 0f);

        close.performClick();
        assertNull(art.getParent());
        tap(list(R.id.rv_header), FOCUS);
        assertEquals(altyBlurActivity.class.getName(), next());
    }

    @Test
    public void headerMenuOpensBlurAndMosaicAndResetBringsBackTheOriginal() {
        open();
        tap(list(R.id.rv_header), FOCUS);
        assertEquals(altyBlurActivity.class.getName(), next());
        tap(list(R.id.rv_header), MOSAIC);
        assertEquals(MosaicActivity.class.getName(), next());
        // Opening the mosaic tool records the working file's path in savedFilePaths.
        assertTrue(altyFinalActivity.savedFilePaths.contains(edited.getAbsolutePath()));

        // The blur result replaces the red image, and the overlay from onStringReady is added.
        // Reset must then restore the red original on screen and in edited.png, leave only the
        // source image in the editor view, and report success.
        altyBlurActivity.editorCallback.onBitmapReady(solid(Color.BLUE));
        editor.onStringReady("X");
        tap(list(R.id.rv_header), RESET);
        assertEquals(Color.RED, shown().getPixel(10, 10));
        assertEquals(1, editorView().getChildCount());
        assertEquals(Color.RED, BitmapFactory.decodeFile(edited.getPath()).getPixel(10, 10));
        assertTrue(snackbars().contains(app.getString(R.string.image_reset_successfully)));
    }

    /** onCreate and onResume both build the menus; a double tap on an item still acts once. */
    @Test
    public void aDoubleTapOnAMenuItemOpensOneScreen() {
        open();
        // Two taps 100 ms apart on Focus start the blur screen once; the null check shows no
        // second screen was started.
        taps(list(R.id.rv_header), FOCUS, 2);
        assertEquals(altyBlurActivity.class.getName(), next());
        assertNull(next());
        taps(list(R.id.rv_bottom), FOLDER, 2);
        assertEquals(altyShareActivity.class.getName(), next());
        assertNull(next());
    }

    @Test
    public void overlaysOnScreenAskFirstAndAreBakedInOnYes() {
        open();
        // A blue picked bitmap is added as an overlay, so the tools below first ask whether to
        // keep it.
        editor.onBitmapPicked(solid(Color.BLUE));
        later(1000);
        tap(list(R.id.rv_bottom), DOODLE);
        // Declined: the doodle screen still opens, and edited.png is left without the overlay.
        answer(R.string.sticker_added_on_image, AlertDialog.BUTTON_NEGATIVE);
        assertEquals(NeonBrushActivity.class.getName(), next());
        assertFalse(hasBlue(BitmapFactory.decodeFile(edited.getPath())));

        tap(list(R.id.rv_header), FOCUS);
        // Accepted: the overlay is drawn into edited.png before the blur screen opens.
        answer(R.string.sticker_added_on_image, AlertDialog.BUTTON_POSITIVE);
        assertEquals(altyBlurActivity.class.getName(), next());
        assertTrue(hasBlue(BitmapFactory.decodeFile(edited.getPath())));

        // The overlay is still on screen after being drawn in, so Mosaic asks again.
        tap(list(R.id.rv_header), MOSAIC);
        answer(R.string.sticker_added_on_image, AlertDialog.BUTTON_NEGATIVE);
        assertEquals(MosaicActivity.class.getName(), next());
    }

    @Test
    public void oilPaintAndCartoonStayLockedWithoutARewardedVideo() {
        open();
        for (int item : new int[]{OIL, CARTOON}) {
            tap(list(R.id.rv_header), item);
            Dialog unlock = ShadowDialog.getLatestDialog();
            // With no rewarded video, Watch shows no_video_available and closes the dialog; the
            // unlock preferences stay empty and the image stays red.
            unlock.findViewById(R.id.ll_watch).performClick();
            idle();
            assertEquals(app.getString(R.string.no_video_available), ShadowToast.getTextOfLatestToast());
            assertFalse(unlock.isShowing());
        }
        assertEquals("", app.getSharedPreferences("oil", 0).getString("oil", ""));
        assertEquals("", app.getSharedPreferences("toon", 0).getString("toon", ""));
        assertEquals(Color.RED, shown().getPixel(10, 10));
    }

    @Test
    public void unlockedOilPaintRunsGpuImageOnTheWorkingFile() throws InterruptedException {
        // A stored "true" under "oil" in the "oil" preferences makes the tool count as unlocked,
        // so tapping it runs the filter.
        app.getSharedPreferences("oil", 0).edit().putString("oil", "true").commit();
        ConfigurationInfo gl = new ConfigurationInfo();
        gl.reqGlEsVersion = 0x20000;
        // The shadowed ActivityManager reports a device configuration with a GL ES version set
        // before the screen is built.
        shadowOf(app.getSystemService(ActivityManager.class)).setDeviceConfigurationInfo(gl);
        Throwable[] died = new Throwable[1];
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // The filter runs on another thread; its uncaught exception is captured here, and the
        // previous handler is always restored in finally so later tests keep it.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> died[0] = e);
        try {
            open();
            tap(list(R.id.rv_header), OIL);
            TestApp.runUntil(() -> died[0] != null, 5000);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        // Robolectric has no EGL: the pass stops inside GPUImage's offscreen render.
        assertTrue(java.util.Arrays.toString(died[0].getStackTrace()).contains("getBitmapWithFilterApplied"));
    }

    @Test
    public void resultsFromBlurDoodleAndMosaicShowAndAreWrittenToEditedPng() {
        open();
        int[] colors = {Color.BLUE, Color.GREEN, Color.YELLOW};
        // i = 0, 1, 2 deliver blue, green and yellow through the blur, doodle and mosaic callbacks
        // in turn. After each, the shown bitmap must be that same object, the overlay from
        // onStringReady must be gone, and edited.png must hold the colour.
        for (int i = 0; i < 3; i++) {
            editor.onStringReady("X");
            Bitmap result = solid(colors[i]);
            if (i == 0) altyBlurActivity.editorCallback.onBitmapReady(result);
            if (i == 1) NeonBrushActivity.editorCallback.onBitmapResult(result);
            if (i == 2) MosaicActivity.editorCallback.onBitmapLoaded(result);
            idle();
            assertSame(result, shown());
            assertEquals(1, editorView().getChildCount());
            assertEquals(colors[i], BitmapFactory.decodeFile(edited.getPath()).getPixel(10, 10));
        }
    }

    @Test
    public void saveWritesTheEditorToTheAppFolderAndFolderOpensSavedImages() {
        open();
        tap(list(R.id.rv_bottom), SAVE);
        // One Save writes exactly one file to the app folder, named CP_ and digits with a .png
        // ending, and passes it to the media scanner.
        File[] saved = new File(utils.getAppImageDirectory()).listFiles();
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().matches("CP_\\d+\\.png"));
        assertEquals(Color.RED, BitmapFactory.decodeFile(saved[0].getPath()).getPixel(10, 10));
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(saved[0].getPath()));
        assertTrue(snackbars().contains(app.getString(R.string.image_saved_successfully)));

        tap(list(R.id.rv_bottom), FOLDER);
        assertEquals(altyShareActivity.class.getName(), next());
    }

    @Test
    public void saveWithoutStoragePermissionAsksAndGoesOnOnceGranted() {
        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
        shadowOf(app).denyPermissions(storage);
        open();
        tap(list(R.id.rv_bottom), SAVE);
        answer(R.string.app_need_storage_permission, AlertDialog.BUTTON_POSITIVE);
        // Save asks with request code 100. A denied answer shows unable_to_get_permission; a
        // granted answer carries the save through to one file.
        assertEquals(100, shadowOf(editor).getLastRequestedPermission().requestCode);
        int denied = PackageManager.PERMISSION_DENIED, granted = PackageManager.PERMISSION_GRANTED;
        editor.onRequestPermissionsResult(100, storage, new int[]{denied, denied});
        idle();
        assertTrue(snackbars().contains(app.getString(R.string.unable_to_get_permission)));

        shadowOf(app).grantPermissions(storage);
        editor.onRequestPermissionsResult(100, storage, new int[]{granted, granted});
        idle();
        assertEquals(1, new File(utils.getAppImageDirectory()).listFiles().length);
    }

    /** Turned a quarter, a sideways drag of the zoom handle sizes the height, a downward one the width. */
    @Test
    public void zoomOfATurnedStickerAndTextFollowsTheirOwnAxes() throws IOException {
        ClipArtView clip = blueSticker();
        // The overlays are turned a quarter before their zoom handles are dragged.
        clip.rotateTo(90f);
        zoomTurned(clip);

        tap(list(R.id.rv_bottom), TEXT);
        DialogFragment dialog = (DialogFragment) editor.getSupportFragmentManager().getFragments().get(0);
        ((EditText) dialog.getView().findViewById(R.id.add_text_edit_text)).setText("Hi");
        dialog.getView().findViewById(R.id.add_text_done_tv).performClick();
        later(1000);
        TextArtView art = (TextArtView) editorView().getChildAt(editorView().getChildCount() - 1);
        art.rotateTo(90f);
        zoomTurned(art);
    }

    /** Opens the editor and adds a blue sticker from the sheet. */
    private ClipArtView blueSticker() throws IOException {
        File stickers = new File(utils.getImageDirectory(), "emoji");
        // mkdirs must create the folder, so the sticker list holds just this one blue image.
        assertTrue(stickers.mkdirs());
        write(solid(Color.BLUE), new File(stickers, "sticker_1.png"));
        open();
        tap(list(R.id.rv_bottom), STICKER);
        ViewPager pager = sheet().findViewById(R.id.bottom_sheet_viewpager);
        ((RecyclerView) pager.getChildAt(0).findViewById(R.id.rvEmoji)).getLayoutManager().findViewByPosition(0).performClick();
        later(1000);
        return (ClipArtView) editorView().getChildAt(editorView().getChildCount() - 1);
    }

    /** Drags the overlay's zoom handle 30 left and 10 down; the handle reads raw screen points, so the events go to it directly. */
    private void zoomTurned(View overlay) {
        later(100);
        RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) overlay.getLayoutParams();
        int width = overlay.getWidth(), height = overlay.getHeight();
        View zoom = overlay.findViewById(R.id.zoom);
        long t = SystemClock.uptimeMillis();
        zoom.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        zoom.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 70, 110, 0));
        zoom.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 70, 110, 0));
        // The handle is dragged 30 left and 10 down. With the overlay turned a quarter, the 10
        // down widens it by 20 and the 30 sideways makes it 60 taller, twice each drag, within 2
        // px.
        assertEquals(width + 20, p.width, 2);
        assertEquals(height + 60, p.height, 2);
    }

    // --- helpers ---

    private void open() {
        Intent intent = new Intent(app, altyFinalActivity.class).putExtra("editedFile", edited.getPath());
        editor = Robolectric.buildActivity(altyFinalActivity.class, intent).setup().get();
        // Runs the work the screen posted while starting, so the image is shown before any
        // assertion.
        idle();
    }

    private EditorView editorView() {
        return editor.findViewById(R.id.photoEditorView);
    }

    private Bitmap shown() {
        return ((BitmapDrawable) editorView().getSource().getDrawable()).getBitmap();
    }

    private RecyclerView list(int id) {
        return editor.findViewById(id);
    }

    private Dialog sheet() {
        // The sticker sheet is the first fragment, and its dialog holds the pager.
        return ((DialogFragment) editor.getSupportFragmentManager().getFragments().get(0)).getDialog();
    }

    private String snackbar() {
        List<String> shown = snackbars();
        // The last snackbar text found in the view tree, or null when there is none.
        return shown.isEmpty() ? null : shown.get(shown.size() - 1);
    }

    private List<String> snackbars() {
        List<String> texts = new ArrayList<>();
        collect(editor.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View v, List<String> texts) {
        // Walks the whole decor view and collects the text of every Material snackbar text view,
        // so an earlier message is still found after a later one appears.
        if (v.getId() == com.google.android.material.R.id.snackbar_text) texts.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), texts);
        }
    }

    private String next() {
        Intent started = shadowOf(editor).getNextStartedActivity();
        // Each call takes one started activity off the shadow's queue; null when none is left.
        return started == null ? null : started.getComponent().getClassName();
    }

    /** Answers the keep-the-stickers or permission prompt. */
    private void answer(int message, int button) {
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        // The prompt's message must match, so the wrong dialog is never answered.
        assertEquals(app.getString(message), ((TextView) prompt.findViewById(android.R.id.message)).getText().toString());
        prompt.getButton(button).performClick();
        idle();
    }

    private static boolean hasBlue(Bitmap b) {
        // Samples every fourth pixel in each direction, enough to find a blue overlay of any
        // useful size.
        for (int y = 0; y < b.getHeight(); y += 4)
            for (int x = 0; x < b.getWidth(); x += 4)
                if (b.getPixel(x, y) == Color.BLUE) return true;
        return false;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void later(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static void tap(RecyclerView list, int position) {
        taps(list, position, 1);
    }

    /** Taps 100 ms apart: two make a double tap. A second before the first, so it starts none. */
    private static void taps(RecyclerView list, int position, int count) {
        for (int i = 0; i < count; i++) {
            // The first tap waits a second so it can't pair with an earlier one; later taps follow
            // 100 ms apart.
            later(i == 0 ? 1000 : 100);
            View item = list.getLayoutManager().findViewByPosition(position);
            float x = item.getLeft() + item.getWidth() / 2f, y = item.getTop() + item.getHeight() / 2f;
            long t = SystemClock.uptimeMillis();
            list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        }
        idle();
    }

    /** Window coordinates of points given relative to v's top-left corner. */
    private static float[] at(View v, float... xy) {
        int[] origin = new int[2];
        v.getLocationInWindow(origin);
        // The points are x,y pairs; the copy leaves the caller's values untouched.
        float[] w = xy.clone();
        for (int i = 0; i < w.length; i += 2) {
            w[i] += origin[0];
            w[i + 1] += origin[1];
        }
        return w;
    }

    /** Sends one touch event to the editor's window, as the screen does; returns its down time. */
    private long send(long downTime, int action, float... windowXY) {
        // A downTime of 0 starts a new gesture now; the returned time is passed to its later
        // events, so they belong to the same gesture.
        long t = downTime == 0 ? SystemClock.uptimeMillis() : downTime;
        // Events go to the decor view in window coordinates, as real input does, and the looper is
        // idled after each one.
        editor.getWindow().getDecorView().dispatchTouchEvent(TestApp.fingers(t, action, windowXY));
        idle();
        return t;
    }

    /** A single tap on v's centre, then the double-tap window passes. */
    private void tap(View v) {
        float[] c = at(v, v.getWidth() / 2f, v.getHeight() / 2f);
        long t = send(0, MotionEvent.ACTION_DOWN, c[0], c[1]);
        send(t, MotionEvent.ACTION_UP, c[0], c[1]);
        // A second's wait, so the next tap can't join this one into a double tap.
        later(1000);
    }

    private void drag(View v, float dx, float dy) {
        float[] c = at(v, v.getWidth() / 2f, v.getHeight() / 2f);
        long t = send(0, MotionEvent.ACTION_DOWN, c[0], c[1]);
        send(t, MotionEvent.ACTION_MOVE, c[0] + dx, c[1] + dy);
        send(t, MotionEvent.ACTION_UP, c[0] + dx, c[1] + dy);
        later(100);
    }

    /** Drags the handle a quarter turn clockwise around the overlay's centre. */
    private void turnQuarter(View overlay, View handle) {
        float[] c = at(overlay, overlay.getWidth() / 2f, overlay.getHeight() / 2f);
        float[] h = at(handle, handle.getWidth() / 2f, handle.getHeight() / 2f);
        long t = send(0, MotionEvent.ACTION_DOWN, h[0], h[1]);
        // Turns the handle's offset from the centre a quarter clockwise: (dx, dy) becomes (-dy,
        // dx). A handle 50 px right of the centre ends 50 px below it.
        send(t, MotionEvent.ACTION_MOVE, c[0] - (h[1] - c[1]), c[1] + (h[0] - c[0]));
        send(t, MotionEvent.ACTION_UP, c[0] - (h[1] - c[1]), c[1] + (h[0] - c[0]));
    }

    private static Bitmap solid(int color) {
        // Every test image is 120x160, so pixel 10,10 always falls inside it.
        Bitmap b = Bitmap.createBitmap(120, 160, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        return b;
    }

    private static void write(Bitmap b, File f) throws IOException {
        // Writes the bitmap as a lossless PNG, closing the file even if compression fails.
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
