/*
 * Drives the saved images screen as the start screen's folder button opens it. PNG files written
 * into the AppUtils image directory appear in a two-column grid. A tap on a cell opens a zoom
 * dialog, which can share the picture through the file provider or delete it after a confirmation.
 * Each test writes its files with save before open, because the list is read when the screen
 * starts, or again when loadImages runs. The tap and answer helpers feed real touch events and
 * button clicks and then advance the main looper, so the screen's own handlers do the work. The
 * device is set offline with storage and camera permissions already granted, so no permission
 * request interrupts the flow.
 */
package com.melsano.couple.photo.suit.editor.altyactivities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melsano.couple.photo.suit.editor.R;
import com.melsano.couple.photo.suit.editor.TestApp;
import com.melsano.couple.photo.suit.editor.adapters.FolderAdapter;
import com.melsano.couple.photo.suit.editor.helper.AppUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

/** The saved images screen, opened from the start screen's folder button as a user opens it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SavedImagesTest {
    /**
     * The same application object the screens run in, used for permissions, the file provider and
     * string lookups.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private String dir;
    private altyShareActivity screen;
    private RecyclerView grid;

    @Before
    public void device() throws Exception {
        // Offline device; every screen here works from local files only.
        TestApp.device(false);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        dir = new AppUtils(app).getAppImageDirectory();
    }

    private void save(String name, int color) throws Exception {
        // Each test file is a single colour, 60 x 40 px. Reading the centre pixel of a thumbnail
        // or of the zoom image therefore shows which file a view is displaying.
        Bitmap image = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
        image.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(dir + name)) {
            image.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private void open() {
        // setup takes the start screen through create, start and resume, so its folder button is
        // live.
        altymainMActivity start = Robolectric.buildActivity(altymainMActivity.class).setup().get();
        start.findViewById(R.id.folder_icon).performClick();
        // The click's work is posted, so the looper is drained before looking for the started
        // activity.
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(start).getNextStartedActivity();
        assertEquals(altyShareActivity.class.getName(), next.getComponent().getClassName());
        // The saved images screen is built from the exact intent the start screen sent, as the
        // system would launch it.
        screen = Robolectric.buildActivity(altyShareActivity.class, next).setup().get();
        grid = screen.findViewById(R.id.rv_saved_images);
    }

    /** Taps the first cell and gives the zoom dialog that opens. */
    private Dialog tapFirst() {
        return tap(0, 1);
    }

    /** Taps a cell, twice 100 ms apart for a double tap, and gives the zoom dialog that opens. */
    private Dialog tap(int cell, int taps) {
        for (int i = 0; i < taps; i++) {
            // Advancing the clock before every tap spaces a double tap 100 ms apart and lets
            // earlier layout or loading finish.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            View v = grid.getChildAt(cell);
            long t = SystemClock.uptimeMillis();
            // Down and up come 50 ms apart, 10 px inside the cell's top-left corner, so the grid
            // reads a single tap on that cell.
            grid.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, v.getLeft() + 10, v.getTop() + 10, 0));
            grid.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, v.getLeft() + 10, v.getTop() + 10, 0));
        }
        // The click is delivered through the looper; the dialog exists only after this drain.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog zoom = ShadowDialog.getLatestDialog();
        assertTrue(zoom.isShowing());
        return zoom;
    }

    /** Answers the delete prompt, then lets the grid's removal animation run out. */
    private void answer(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        // Plain idle would run only what is already due. Moving the clock a full second lets the
        // timed animation frames run too.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static int centre(Drawable d) {
        // Assumes the view holds a BitmapDrawable; any other drawable would fail this cast.
        Bitmap b = ((BitmapDrawable) d).getBitmap();
        return b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
    }

    @Test
    public void listShowsTheSavedPngsInTwoColumnsInNumericOrder() throws Exception {
        // img_10 and img_2 tell string order from numeric order: a string sort puts img_10 first,
        // a numeric one puts img_2 first. The blue picture must therefore fill the first cell.
        save("img_10.png", Color.RED);
        save("img_2.png", Color.BLUE);
        // A file that isn't a PNG must stay out of the list, so the count below is 2, not 3.
        new File(dir, "notes.txt").createNewFile();
        open();
        assertEquals(2, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
        assertEquals(2, grid.getAdapter().getItemCount());
        ImageView first = grid.getChildAt(0).findViewById(R.id.iv_image);
        ImageView second = grid.getChildAt(1).findViewById(R.id.iv_image);
        // Thumbnails load asynchronously, so the test waits up to 5 s for both before reading
        // pixels.
        TestApp.runUntil(() -> first.getDrawable() != null && second.getDrawable() != null, 5000);
        assertEquals(Color.BLUE, centre(first.getDrawable()));
        assertEquals(Color.RED, centre(second.getDrawable()));
    }

    @Test
    public void withNoSavedImagesTheEmptyViewShows() {
        open();
        // With nothing saved, the empty view is visible and the grid is gone entirely, not just
        // empty.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.ll_nofav).getVisibility());
        assertEquals(View.GONE, grid.getVisibility());
    }

    @Test
    public void tapOpensTheZoomDialogWithTheImage() throws Exception {
        save("img_1.png", Color.GREEN);
        open();
        ImageView image = tapFirst().findViewById(R.id.imageView1);
        assertEquals(Color.GREEN, centre(image.getDrawable()));
    }

    /** loadImages runs again after a permission grant or the picker; a double tap still opens one dialog. */
    @Test
    public void aReloadedListOpensOneDialogForADoubleTap() throws Exception {
        save("img_1.png", Color.GREEN);
        open();
        // A second load on the same screen must not leave two tap handlers behind, or one tap
        // would open two dialogs.
        screen.loadImages();
        tap(0, 2);
        // Two taps on a reloaded list must still add up to exactly one dialog shown.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void shareSendsTheImageThroughTheFileProviderOrTellsThatNoAppTakesIt() throws Exception {
        save("img_1.png", Color.GREEN);
        open();
        Dialog zoom = tapFirst();
        // Share is pressed only after something logs under the tag onNext, so the dialog's
        // background work has reported before the share file is read.
        TestApp.runUntil(() -> !ShadowLog.getLogsForTag("onNext").isEmpty(), 5000);
        zoom.findViewById(R.id.img_share).performClick();
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(screen.getString(R.string.share_img), chooser.getCharSequenceExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The stream must be the fixed share.png under the provider path images, with authority
        // package name plus ".provider", not the saved file's own path.
        assertEquals("content://" + app.getPackageName() + ".provider/images/share.png", stream.toString());
        // Reading the picture back through the content resolver proves the provider serves it. The
        // centre of a 60 x 40 picture is (30,20), which must be green.
        try (InputStream in = app.getContentResolver().openInputStream(stream)) {
            Bitmap sent = BitmapFactory.decodeStream(in);
            assertEquals(Color.GREEN, sent.getPixel(30, 20));
        }

        // From here on, starting an activity that no installed app answers fails, so the second
        // share must end in the no_app_found toast.
        shadowOf(app).checkActivities(true);
        zoom.findViewById(R.id.img_share).performClick();
        assertEquals(screen.getString(R.string.no_app_found), ShadowToast.getTextOfLatestToast());
    }

    /** A picture that doesn't decode leaves the share file as the last one wrote it; that one isn't sent. */
    @Test
    public void shareOfAnUndecodablePictureSendsNotTheOneOpenedBefore() throws Exception {
        save("img_1.png", Color.GREEN);
        // Bytes that don't decode as a picture. Named img_2, this file sorts second and sits in
        // cell 1.
        try (FileOutputStream out = new FileOutputStream(dir + "img_2.png")) {
            out.write("not a picture".getBytes());
        }
        open();
        // Opening the good picture first leaves a green share.png behind, and the share below must
        // not send that stale file.
        tapFirst().dismiss();
        TestApp.runUntil(() -> !ShadowLog.getLogsForTag("onNext").isEmpty(), 5000);
        // Sharing the undecodable picture must start no activity and show the something_went_wrong
        // toast.
        tap(1, 1).findViewById(R.id.img_share).performClick();
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertEquals(screen.getString(R.string.something_went_wrong), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deleteAfterItsConfirmRemovesTheImageAndTheLastLeavesTheEmptyView() throws Exception {
        save("img_1.png", Color.GREEN);
        save("img_2.png", Color.BLUE);
        open();
        Dialog zoom = tapFirst();
        zoom.findViewById(R.id.img_delete).performClick();
        // Declining closes the zoom dialog too, but the file stays on disk.
        answer(Dialog.BUTTON_NEGATIVE);
        assertFalse(zoom.isShowing());
        assertTrue(new File(dir, "img_1.png").exists());

        zoom = tapFirst();
        zoom.findViewById(R.id.img_delete).performClick();
        answer(Dialog.BUTTON_POSITIVE);
        assertFalse(zoom.isShowing());
        assertFalse(new File(dir, "img_1.png").exists());
        // After one confirmed delete, a single item is left and the grid stays visible.
        assertEquals(1, grid.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, grid.getVisibility());

        zoom = tapFirst();
        zoom.findViewById(R.id.img_delete).performClick();
        answer(Dialog.BUTTON_POSITIVE);
        // Deleting the last picture removes its file and switches the screen to the empty view.
        assertFalse(new File(dir, "img_2.png").exists());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.ll_nofav).getVisibility());
        assertEquals(View.GONE, grid.getVisibility());
    }

    /** The adapter loads its placeholder drawable for a path it can't load. */
    @Test
    public void anEmptyPathShowsThePlaceholder() throws Exception {
        open();
        // The adapter is built directly with one empty path, apart from the screen's own list.
        RecyclerView.Adapter adapter = new FolderAdapter(screen, new ArrayList<>(Arrays.asList("")));
        RecyclerView.ViewHolder holder = adapter.createViewHolder(new FrameLayout(screen), 0);
        // Gives the cell the fixed 160 x 160 size the grid would give it, so the image load has a
        // size to work with.
        holder.itemView.measure(View.MeasureSpec.makeMeasureSpec(160, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(160, View.MeasureSpec.EXACTLY));
        holder.itemView.layout(0, 0, 160, 160);
        adapter.bindViewHolder(holder, 0);
        ImageView thumbnail = holder.itemView.findViewById(R.id.iv_image);
        // The placeholder also arrives asynchronously, so the test waits for any drawable at all.
        TestApp.runUntil(() -> thumbnail.getDrawable() != null, 5000);
        assertNotNull(thumbnail.getDrawable());
    }
}
