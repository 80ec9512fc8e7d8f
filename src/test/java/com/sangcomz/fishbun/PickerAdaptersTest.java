/*
 * Tests the fishbun picker's image adapter, detail pager and grid adapter against the shared
 * Fishton singleton, which the activities also read. Before each test, setUp resets that
 * singleton: four blank PNGs as picker images, an empty selection, a limit of two, the camera tile
 * on, automatic close off, the detail view on and a limit message. A test that changes a setting
 * must do so before it builds the activity. Grid cells are reached through their view holders,
 * after the grid has been measured and laid out by hand.
 */
package com.sangcomz.fishbun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.sangcomz.fishbun.adapter.image.impl.GlideAdapter;
import com.sangcomz.fishbun.ui.detail.DetailActivity;
import com.sangcomz.fishbun.ui.picker.PickerActivity;
import com.sangcomz.fishbun.ui.picker.PickerController;
import com.sangcomz.fishbun.ui.picker.PickerGridAdapter;
import com.sangcomz.fishbun.util.RadioWithTextButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The three picker adapters, wired as the picker host (PickerActivity, DetailActivity) wires them. */
@RunWith(RobolectricTestRunner.class)
public class PickerAdaptersTest {
    /**
     * The same singleton is shared by every test and by the activities, so whatever one test
     * leaves in it carries over unless setUp resets it.
     */
    private final Fishton fishton = Fishton.getInstance();

    @Before
    public void setUp() throws Exception {
        fishton.setImageAdapter(new GlideAdapter());
        fishton.setPickerImages(images(4));
        // The selection list lives in the singleton, so picks from an earlier test would still
        // count against the limit.
        fishton.getSelectedImages().clear();
        fishton.setMaxCount(2);
        fishton.setCamera(true);
        fishton.setAutomaticClose(false);
        fishton.setUseDetailView(true);
        fishton.setMessageLimitReached("limit!");
    }

    /**
     * This writes count blank 40x30 PNGs named p0, p1 and so on into the cache directory,
     * overwriting them on repeat calls, and returns their file URIs.
     */
    private static List<Uri> images(int count) throws Exception {
        List<Uri> uris = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            File png = new File(RuntimeEnvironment.getApplication().getCacheDir(), "p" + i + ".png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            uris.add(Uri.fromFile(png));
        }
        return uris;
    }

    private static RecyclerView grid(PickerActivity activity) {
        RecyclerView grid = (RecyclerView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // Measuring and laying out at 480x1600 makes the RecyclerView create holders for its
        // positions; without it, findViewHolderForAdapterPosition finds none.
        grid.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 480, 1600);
        return grid;
    }

    private static View cell(RecyclerView grid, int position, int id) {
        // The lookup throws if the position has no laid-out holder.
        return grid.findViewHolderForAdapterPosition(position).itemView.findViewById(id);
    }

    private static void waitForImage(ImageView view) throws InterruptedException {
        // This allows up to 200 rounds of 20 ms looper time plus a 10 ms sleep while the load
        // finishes off the main thread. It returns quietly when no drawable ever arrives.
        for (int k = 0; k < 200 && view.getDrawable() == null; k++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
    }

    @Test
    public void imageAdapterLoadsThumbnailsAndDetailImages() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ImageView thumb = new ImageView(activity);
        ImageView detail = new ImageView(activity);
        // Each view is given a nonzero size first, since Glide waits for a target size before
        // loading.
        thumb.layout(0, 0, 20, 20);
        detail.layout(0, 0, 40, 40);

        new GlideAdapter().loadImage(thumb, images(1).get(0));
        new GlideAdapter().loadDetailImage(detail, images(1).get(0));
        waitForImage(thumb);
        waitForImage(detail);

        assertNotNull(thumb.getDrawable());
        assertNotNull(detail.getDrawable());
    }

    @Test
    public void detailPagerShowsEachImageAndRemovesFarPages() throws Exception {
        // The POSITION extra opens the pager on the third of the four images.
        DetailActivity activity = Robolectric.buildActivity(DetailActivity.class, new Intent().putExtra("POSITION", 2)).setup().get();
        ViewPager pager = (ViewPager) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        shadowOf(Looper.getMainLooper()).idle();
        ImageView page = pager.getChildAt(0).findViewById(R.id.img_detail_image);
        waitForImage(page);

        assertEquals(4, pager.getAdapter().getCount());
        assertEquals(2, pager.getCurrentItem());
        assertNotNull(page.getDrawable());
        pager.setCurrentItem(0, false);
        shadowOf(Looper.getMainLooper()).idle();
        // After the jump to 0, page 2 is two away and has been removed, so only pages 0 and 1 stay
        // attached.
        assertEquals(2, pager.getChildCount());
    }

    @Test
    public void gridSelectsUpToTheLimitAndRenumbers() {
        PickerActivity activity = Robolectric.buildActivity(PickerActivity.class).setup().get();
        RecyclerView grid = grid(activity);
        // Position 0 is the camera tile, so the images start at 1; that is why the item count is
        // 5, four images plus the camera.
        RadioWithTextButton first = (RadioWithTextButton) cell(grid, 1, R.id.btn_thumb_count);
        first.performClick();
        RadioWithTextButton second = (RadioWithTextButton) cell(grid, 2, R.id.btn_thumb_count);
        second.performClick();
        assertEquals("2", second.getText());
        RadioWithTextButton third = (RadioWithTextButton) cell(grid, 3, R.id.btn_thumb_count);
        // A third pick is over the limit of two, so it stays unchecked and the limit message is
        // toasted.
        third.performClick();

        assertEquals(5, grid.getAdapter().getItemCount());
        assertFalse(third.isChecked());
        assertEquals("limit!", ShadowToast.getTextOfLatestToast());
        // Unpicking the first image must renumber the other to "1". The grid is laid out again
        // after 500 ms of looper time so the cell shows the new number.
        first.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        grid.layout(0, 0, 480, 1600);
        assertEquals("1", ((RadioWithTextButton) cell(grid, 2, R.id.btn_thumb_count)).getText());
        assertEquals(1, fishton.getSelectedImages().size());
    }

    @Test
    public void cameraTileAsksPermissionThenTakesAPicture() {
        PickerActivity activity = Robolectric.buildActivity(PickerActivity.class).setup().get();
        RecyclerView grid = grid(activity);

        // Without the camera permission, the tap starts an activity for result with one request
        // code; after the grant, the same tap starts one with a different code.
        grid.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertEquals(29, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        grid.findViewHolderForAdapterPosition(0).itemView.performClick();

        assertEquals(128, shadowOf(activity).getNextStartedActivityForResult().requestCode);
    }

    @Test
    public void imageTapOpensDetailOnlyFromThePicker() throws Exception {
        PickerActivity picker = Robolectric.buildActivity(PickerActivity.class).setup().get();
        // Grid position 3 is image index 2 because of the camera tile, and the detail intent
        // carries that index.
        cell(grid(picker), 3, R.id.img_thumb_image).performClick();
        ShadowActivity.IntentForResult detail = shadowOf(picker).getNextStartedActivityForResult();

        assertEquals(130, detail.requestCode);
        assertEquals(DetailActivity.class.getName(), detail.intent.getComponent().getClassName());
        assertEquals(2, detail.intent.getIntExtra("POSITION", -1));

        Activity other = Robolectric.buildActivity(Activity.class).setup().get();
        // The adapter here is bound on a plain activity, not inside PickerActivity, so tapping a
        // thumbnail must start nothing. Once the detail view is turned off, the same tap selects
        // the image instead.
        PickerGridAdapter adapter = new PickerGridAdapter(new PickerController(other), "album");
        RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(new FrameLayout(other), adapter.getItemViewType(1));
        adapter.onBindViewHolder(holder, 1);
        holder.itemView.findViewById(R.id.img_thumb_image).performClick();
        assertNull(shadowOf(other).getNextStartedActivityForResult());
        fishton.setUseDetailView(false);
        adapter.onBindViewHolder(holder, 1);
        holder.itemView.findViewById(R.id.img_thumb_image).performClick();
        assertEquals(1, fishton.getSelectedImages().size());
    }

    @Test
    public void limitOfOneShowsDoneAndClosesAutomatically() {
        // These settings go in before the activity is built; with the camera off, position 0 is
        // the first image.
        fishton.setMaxCount(1);
        fishton.setAutomaticClose(true);
        fishton.setCamera(false);
        PickerActivity activity = Robolectric.buildActivity(PickerActivity.class).setup().get();
        RadioWithTextButton only = (RadioWithTextButton) cell(grid(activity), 0, R.id.btn_thumb_count);

        only.performClick();

        // With a limit of one, the button shows a drawable instead of a number, and the pick
        // finishes the activity with RESULT_OK.
        assertNotNull(only.getDrawable());
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }
}
