/*
 * Drives the photo editor under Robolectric through its bottom menu to check the sticker/emoji
 * sheet and the add-text dialog end to end. Each test builds the editor on a freshly written blank
 * PNG via editor(), opens a menu item with real touch events, then reaches fragments, dialogs and
 * views by walking the fragment manager and the view tree. Network cases run a local content
 * server from TestApp, or a refusing one, and tearDown stops it; the device's online state is set
 * before the activity is built. Background work is waited out by waitFor, which alternately
 * advances the main looper's clock and sleeps, so both posted delays and worker threads can
 * finish.
 */
package com.melsano.couple.photo.suit.editor.altyfragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.melsano.couple.photo.suit.editor.R;
import com.melsano.couple.photo.suit.editor.TestApp;
import com.melsano.couple.photo.suit.editor.altyactivities.altyFinalActivity;
import com.melsano.couple.photo.suit.editor.altyeditor.AutoResizeTextView;
import com.melsano.couple.photo.suit.editor.altyeditor.TextArtView;
import com.melsano.couple.photo.suit.editor.altyeditor.clipart.ClipArtView;
import com.melsano.couple.photo.suit.editor.bottomsheet.ViewPagerBottomSheetBehavior;
import com.melsano.couple.photo.suit.editor.helper.AppUtils;
import com.melsano.couple.photo.suit.editor.helper.Constants;

import com.sun.net.httpserver.HttpServer;

import contentserver.ContentServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Issue 7: the sticker/emoji sheet and the text dialog, started from the editor's bottom menu. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StickerTextTest {
    /**
     * Set only by tests that need served content; it stays null in the others, and tearDown passes
     * it to TestApp.stopServer either way.
     */
    private ContentServer server;

    @After
    public void tearDown() {
        TestApp.stopServer(server);
    }

    /** The editor on a saved photo, as the user reaches it. */
    private altyFinalActivity editor(boolean online) throws Exception {
        // The network state is set before the activity is built, so its creation already sees it.
        TestApp.device(online);
        Application app = RuntimeEnvironment.getApplication();
        new AppUtils(app);
        // A blank 200x200 ARGB PNG is written at Constants.editedImagePath, so the editor has an
        // image at that path when it is set up.
        try (FileOutputStream out = new FileOutputStream(Constants.editedImagePath)) {
            Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // setup() runs the activity through create, start and resume; the idle that follows runs
        // whatever those steps posted.
        altyFinalActivity a = Robolectric.buildActivity(altyFinalActivity.class).setup().get();
        idle();
        return a;
    }

    private static void idle() {
        // This runs only tasks that are already due and never moves the clock past pending delays,
        // which is why waitFor exists.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper with its clock (posted delays) and real time until the condition holds. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The loop is capped at 100 rounds of 100 ms looper time plus 50 ms real sleep, so at most
        // 10 s of looper time and about 5 s of wall time. It returns quietly when the condition
        // never holds, and the caller's next assertion then fails.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
        // One last idle runs whatever the final round posted.
        idle();
    }

    /** The one sticker clip art on the editor, once it shows its bitmap. */
    private static Bitmap clipArtBitmap(altyFinalActivity a) throws InterruptedException {
        // This fails unless exactly one ClipArtView is in the editor's view tree.
        List<ClipArtView> arts = find(a.findViewById(R.id.photoEditorView), ClipArtView.class);
        assertEquals(1, arts.size());
        ImageView image = arts.get(0).findViewById(R.id.stikerimage);
        // The image arrives asynchronously, so the wait must end before the cast below can hold.
        waitFor(() -> image.getDrawable() instanceof BitmapDrawable);
        return ((BitmapDrawable) image.getDrawable()).getBitmap();
    }

    private static void tap(View v) {
        // The down and up events go to the root view at the centre of v in window coordinates, so
        // they pass through the same hit testing a finger would, not through performClick. For
        // example, a view at (100, 400) sized 80x40 is touched at (140, 420).
        int[] at = new int[2];
        v.getLocationInWindow(at);
        View root = v.getRootView();
        float x = at[0] + v.getWidth() / 2f, y = at[1] + v.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Both events use the same point, with the up 50 ms after the down, which makes a short
        // press that reads as a click.
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    /** Taps a bottom-menu item: 0 sticker, 1 text. */
    private static void menu(altyFinalActivity a, int position) {
        // A second after any earlier tap, so the two are no double tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        RecyclerView bottom = a.findViewById(R.id.rv_bottom);
        // The position indexes the list's attached children, so the item must be laid out on
        // screen.
        tap(bottom.getChildAt(position));
    }

    private static <T extends Fragment> T shown(altyFinalActivity a, Class<T> type) {
        // This returns the first attached fragment of the type, or null when there is none; the
        // tests use null to show that a sheet has gone.
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) return type.cast(f);
        }
        return null;
    }

    /**
     * The walk is depth first and includes the root itself, and it collects subclasses of type as
     * well.
     */
    private static <T extends View> List<T> find(View root, Class<T> type) {
        List<T> out = new ArrayList<>();
        if (type.isInstance(root)) out.add(type.cast(root));
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) out.addAll(find(((ViewGroup) root).getChildAt(i), type));
        }
        return out;
    }

    private static RecyclerView stickerList(StickerEmojiBottomSheet sheet) throws Exception {
        // The pager lives in the sheet's dialog window, not in the activity. Its child 0 is the
        // first page's list.
        ViewPager pager = sheet.getDialog().findViewById(R.id.bottom_sheet_viewpager);
        RecyclerView list = (RecyclerView) pager.getChildAt(0);
        // This waits until at least one row is bound, so the tests can click getChildAt(0).
        waitFor(() -> list.getChildCount() > 0);
        return list;
    }

    @Test
    public void stickerFromServerBecomesClipArt() throws Exception {
        // The server must be up before the editor opens the sheet, which fetches its list as it
        // opens.
        server = TestApp.startServer();
        altyFinalActivity a = editor(true);
        menu(a, 0);
        StickerEmojiBottomSheet sheet = shown(a, StickerEmojiBottomSheet.class);
        RecyclerView list = stickerList(sheet);
        assertEquals(4, list.getAdapter().getItemCount());
        // On failure, the message lists every path the server received.
        assertTrue(server.requests().toString(), server.requests().contains("/Suit_App/CouplePhotoSuitEditor/apiTest/GetEmoji.php"));
        list.getChildAt(0).performClick();
        idle();
        // The width is read from the bitmap the clip art shows, so the check proves the picked
        // sticker's image reached the editor.
        assertEquals(96, clipArtBitmap(a).getWidth());
        assertNull(shown(a, StickerEmojiBottomSheet.class));
    }

    @Test
    public void offlineStickersComeFromTheEmojiPack() throws Exception {
        altyFinalActivity a = editor(false);
        // Four stub PNGs are packed into emoji.zip in the edited folder, after a directory entry,
        // as the pack that the offline sheet unpacks.
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(Constants.editedFolderPath + "emoji.zip"))) {
            z.putNextEntry(new ZipEntry("emoji/"));
            for (int i = 1; i <= 4; i++) {
                z.putNextEntry(new ZipEntry("emoji/item_" + i + ".png"));
                z.write(Files.readAllBytes(Path.of("stubs/server/content/emoji/item_" + i + ".png")));
            }
        }
        // Closed during its wait, the sheet still unpacks the pack, and its worker doesn't crash.
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // The default handler records exceptions from worker threads, which would otherwise pass
        // unseen; the finally block puts the old handler back even when a wait throws.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> crashes.add(e));
        File unpacked = new File(Constants.editedFolderPath, "emoji/item_4.png");
        try {
            menu(a, 0);
            // The AlertDialog is the sheet's wait dialog. The sheet is dismissed while that wait
            // is still on screen.
            waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
            shown(a, StickerEmojiBottomSheet.class).dismiss();
            idle();
            // The wait ends on whichever comes first, the last unpacked file or a recorded crash.
            waitFor(() -> unpacked.exists() || !crashes.isEmpty());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
        assertTrue(crashes.toString(), crashes.isEmpty());
        assertTrue(unpacked.exists());
        // The second opening lists the files unpacked by the first; the fourth item is then
        // picked.
        menu(a, 0);
        StickerEmojiBottomSheet sheet = shown(a, StickerEmojiBottomSheet.class);
        RecyclerView list = stickerList(sheet);
        assertEquals(4, list.getAdapter().getItemCount());
        list.getChildAt(3).performClick();
        idle();
        assertEquals(96, clipArtBitmap(a).getWidth());
        assertNull(shown(a, StickerEmojiBottomSheet.class));
    }

    @Test
    public void emojiTabAddsEmojiAndClosingTellsTheEditor() throws Exception {
        altyFinalActivity a = editor(false);
        menu(a, 0);
        StickerEmojiBottomSheet sheet = shown(a, StickerEmojiBottomSheet.class);
        ViewPager pager = sheet.getDialog().findViewById(R.id.bottom_sheet_viewpager);
        TabLayout tabs = sheet.getDialog().findViewById(R.id.bottom_sheet_tabs);
        // A swipe leaves the page; only the tabs change it.
        long t = SystemClock.uptimeMillis();
        // The swipe starts 10 px from the right edge and moves left in 30 px steps, each 10 ms
        // later, then ends 10 px from the left edge; the page must stay 0.
        float y = pager.getHeight() / 2f;
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, pager.getWidth() - 10, y, 0));
        for (int x = pager.getWidth() - 40; x > 10; x -= 30) {
            pager.dispatchTouchEvent(MotionEvent.obtain(t, t += 10, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, 10, y, 0));
        idle();
        assertEquals(0, pager.getCurrentItem());
        // Selecting the tab brings the second page in, so the wait is for two pager children.
        tabs.getTabAt(1).select();
        waitFor(() -> pager.getChildCount() == 2);
        RecyclerView emoji = (RecyclerView) pager.getChildAt(1);
        // The sheet's behaviour scrolls the list of the page on screen only.
        assertFalse(((RecyclerView) pager.getChildAt(0)).isNestedScrollingEnabled());
        assertTrue(emoji.isNestedScrollingEnabled());
        assertEquals(64, emoji.getAdapter().getItemCount());
        waitFor(() -> emoji.getChildCount() > 0);
        emoji.getChildAt(0).performClick();
        idle();
        List<TextView> shownEmoji = new ArrayList<>();
        for (TextView v : find(a.findViewById(R.id.photoEditorView), TextView.class)) {
            if (v.getId() == R.id.tv_emoji) shownEmoji.add(v);
        }
        assertEquals(1, shownEmoji.size());
        // Character.toChars builds the code point as a surrogate pair, since it lies above U+FFFF.
        // The check compares it with the text of the single tv_emoji view in the editor.
        assertEquals(new String(Character.toChars(0x1F600)), shownEmoji.get(0).getText().toString());

        // Cancelling, or dragging the sheet away, tells the editor, which clears the menu highlight.
        RecyclerView bottom = a.findViewById(R.id.rv_bottom);
        // The first item's title shows this colour while the sheet is open, and white after the
        // editor hears that it closed.
        int indigo = a.getColor(R.color.textLightIndigo);
        // Round 0 cancels the dialog, and round 1 sets the sheet's behaviour state directly.
        for (int way = 0; way < 2; way++) {
            menu(a, 0);
            sheet = shown(a, StickerEmojiBottomSheet.class);
            TextView title = bottom.getChildAt(0).findViewById(R.id.tv_item);
            assertEquals(indigo, title.getCurrentTextColor());
            if (way == 0) {
                sheet.getDialog().cancel();
            } else {
                ViewPagerBottomSheetBehavior.from(sheet.getDialog()
                        .findViewById(com.google.android.material.R.id.design_bottom_sheet)).setState(5);
            }
            // A full second of looper time lets the close callbacks, and any delayed work they
            // post, run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            // The title is looked up again rather than reused, so the check reads whatever view
            // the row shows now.
            title = bottom.getChildAt(0).findViewById(R.id.tv_item);
            assertEquals(a.getColor(R.color.white), title.getCurrentTextColor());
        }
    }

    @Test
    public void workerThreadTellsOfNoInternetAndNoToken() throws Exception {
        altyFinalActivity a = editor(false);
        menu(a, 0);
        StickerEmojiBottomSheet sheet = shown(a, StickerEmojiBottomSheet.class);
        // The snackbar is attached to the sheet dialog's decor view, so the search starts there
        // and not in the activity.
        View decor = sheet.getDialog().getWindow().getDecorView();
        waitFor(() -> decor.findViewById(com.google.android.material.R.id.snackbar_text) != null);
        TextView snack = decor.findViewById(com.google.android.material.R.id.snackbar_text);
        assertEquals(a.getString(R.string.no_internet), snack.getText().toString());
        sheet.getDialog().cancel();
        idle();

        // Online but unsigned: no token, so no request and a toast.
        server = TestApp.startServer();
        TestApp.device(true);
        Application app = RuntimeEnvironment.getApplication();
        // Clearing the package's signingInfo is what leaves the sheet unsigned here, so it builds
        // no token.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signingInfo = null;
        menu(a, 0);
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(a.getString(R.string.invalid_request), ShadowToast.getTextOfLatestToast());
        // The server got no request at all.
        assertTrue(server.requests().isEmpty());
    }

    @Test
    public void aStickerListRefusedByTheServerEndsTheWait() throws Exception {
        // The server built by TestApp.refusingServer is stopped in finally, even when an assertion
        // fails. The test checks only that the wait dialog closes by itself.
        HttpServer refusing = TestApp.refusingServer();
        try {
            altyFinalActivity a = editor(true);
            menu(a, 0);
            waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
            AlertDialog wait = (AlertDialog) ShadowDialog.getLatestDialog();
            assertTrue(wait.isShowing());
            waitFor(() -> !wait.isShowing());
            assertFalse(wait.isShowing());
        } finally {
            refusing.stop(0);
        }
    }

    private static AddTextDialogFragment textDialog(altyFinalActivity a) throws Exception {
        AddTextDialogFragment dialog = shown(a, AddTextDialogFragment.class);
        RecyclerView fonts = dialog.getView().findViewById(R.id.add_text_color_picker_recycler_view);
        // Two bound font rows mark the list as loaded; the tests rely on that row count.
        waitFor(() -> fonts.getChildCount() == 2);
        return dialog;
    }

    @Test
    public void missingFontsAreDownloadedAndShownInTheirFaces() throws Exception {
        server = TestApp.startServer();
        altyFinalActivity a = editor(true);
        menu(a, 1);
        RecyclerView fonts = textDialog(a).getView().findViewById(R.id.add_text_color_picker_recycler_view);
        // The missing fonts are fetched as one font.zip.
        assertTrue(server.requests().contains("/Suit_App/CouplePhotoSuitEditor/font/font.zip"));
        assertEquals(2, fonts.getChildCount());
        Typeface first = ((TextView) fonts.getChildAt(0).findViewById(R.id.tv_font)).getTypeface();
        Typeface second = ((TextView) fonts.getChildAt(1).findViewById(R.id.tv_font)).getTypeface();
        assertNotNull(first);
        assertNotNull(second);
        // The two typefaces must differ from each other and from the default, so each row shows
        // its own font file.
        assertFalse(first.equals(second) || first.equals(Typeface.DEFAULT) || second.equals(Typeface.DEFAULT));
    }

    @Test
    public void fontsThatCannotBeHadEndTheWaitOnce() throws Exception {
        // The served content holds only a text file under font/. Deleting it after the first round
        // gives the second request no archive.
        Path content = Files.createTempDirectory("content");
        Path readme = Files.createDirectories(content.resolve("font")).resolve("readme.txt");
        Files.writeString(readme, "no font here");
        server = ContentServer.start(content);
        // The site_url system property points the app at this server.
        System.setProperty("site_url", server.baseUrl());
        altyFinalActivity a = editor(true);
        // First an archive without a font, then no archive at all (404).
        for (int i = 0; i < 2; i++) {
            ShadowToast.reset();
            menu(a, 1);
            AddTextDialogFragment dialog = shown(a, AddTextDialogFragment.class);
            View progress = dialog.getView().findViewById(R.id.pb_fonts);
            // The progress bar going to GONE marks the end of the wait, followed by the
            // something_went_wrong toast.
            waitFor(() -> progress.getVisibility() == View.GONE);
            assertEquals(View.GONE, progress.getVisibility());
            assertEquals(a.getString(R.string.something_went_wrong), ShadowToast.getTextOfLatestToast());
            dialog.dismiss();
            idle();
            // This runs after each round; in the second round both files are already gone, so
            // deleteIfExists does nothing.
            Files.deleteIfExists(readme);
            Files.deleteIfExists(readme.getParent());
        }
        // Exactly two font.zip requests were made, one for each opening, so a failed fetch is not
        // retried.
        assertEquals(2, server.requests().stream().filter(p -> p.endsWith("/font/font.zip")).count());
    }

    @Test
    public void textWithColourAndFontBecomesTextArt() throws Exception {
        altyFinalActivity a = editor(false);
        // The two stub fonts are placed under the app's image directory, in the Constants.fontType
        // folder, so the offline dialog lists them without downloading.
        Path fontDir = Path.of(new AppUtils(a).getImageDirectory(), Constants.fontType);
        Files.createDirectories(fontDir);
        for (int i = 1; i <= 2; i++) {
            Files.copy(Path.of("stubs/server/content/font/item_" + i + ".ttf"), fontDir.resolve("item_" + i + ".ttf"));
        }
        View editorView = a.findViewById(R.id.photoEditorView);

        // Empty text adds nothing.
        menu(a, 1);
        // Pressing Done with the field left empty must add no TextArtView.
        textDialog(a).getView().findViewById(R.id.add_text_done_tv).performClick();
        idle();
        assertTrue(find(editorView, TextArtView.class).isEmpty());

        menu(a, 1);
        AddTextDialogFragment dialog = textDialog(a);
        View root = dialog.getView();
        EditText text = root.findViewById(R.id.add_text_edit_text);
        assertEquals(a.getColor(R.color.white), text.getCurrentTextColor());
        root.findViewById(R.id.tv_add_color).performClick();
        idle();
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        ArrayList<View> red = new ArrayList<>();
        // The red swatch is found by its content description, the same ARGB value that the text
        // art must later show.
        picker.getWindow().getDecorView().findViewsWithText(red, "#FFFF0000", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        red.get(0).performClick();
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        RecyclerView fonts = root.findViewById(R.id.add_text_color_picker_recycler_view);
        fonts.getChildAt(1).performClick();
        // The second row's typeface is kept so it can be compared with the one the text art gets.
        Typeface font = ((TextView) fonts.getChildAt(1).findViewById(R.id.tv_font)).getTypeface();
        text.setText("hello");
        root.findViewById(R.id.add_text_done_tv).performClick();
        idle();

        List<TextArtView> arts = find(editorView, TextArtView.class);
        assertEquals(1, arts.size());
        TextView shownText = arts.get(0).textView;
        assertEquals("hello", shownText.getText().toString());
        assertEquals(0xFFFF0000, shownText.getCurrentTextColor());
        assertEquals(font, shownText.getTypeface());

        assertNull(shown(a, AddTextDialogFragment.class));
        // A double tap on the text art opens the dialog again with its text and colour.
        long t = SystemClock.uptimeMillis();
        // Two down/up pairs 100 ms apart at (5, 5), sent straight to the text view, make a double
        // tap.
        for (int down = 0; down < 2; down++) {
            shownText.dispatchTouchEvent(MotionEvent.obtain(t, t + 100 * down, MotionEvent.ACTION_DOWN, 5, 5, 0));
            shownText.dispatchTouchEvent(MotionEvent.obtain(t, t + 100 * down + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        }
        idle();
        EditText again = textDialog(a).getView().findViewById(R.id.add_text_edit_text);
        assertEquals("hello", again.getText().toString());
        assertEquals(0xFFFF0000, again.getCurrentTextColor());
    }

    /** The text art's self-fitting text on a 3x screen: set before its first measure, sized in sp, refitted to a line limit. */
    @Test
    @Config(qualifiers = "xxhdpi")
    public void textArtTextFitsBeforeMeasureInSpAndToItsLineLimit() throws Exception {
        // The view is built on the editor activity only to have a context.
        AutoResizeTextView view = new AutoResizeTextView(editor(false), null);
        view.setPadding(8, 8, 8, 8);
        view.setText("Hello there friend");
        // The view is measured and laid out at 600x600 with long text before the size is set; at a
        // density of 3, setTextSize(20) in sp must give 60 px, within 1 px.
        int side = View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY);
        view.measure(side, side);
        view.layout(0, 0, 600, 600);
        view.setText("Hi");
        view.setTextSize(20);
        assertEquals(60f, view.getTextSize(), 1f);

        view.setText("Hello there friend");
        // At 200 px the text wraps onto several lines; limiting it to one line must make the view
        // shrink its text size below that.
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, 200);
        float wrapped = view.getTextSize();
        view.setMaxLines(1);
        assertTrue(view.getTextSize() < wrapped);
    }
}
