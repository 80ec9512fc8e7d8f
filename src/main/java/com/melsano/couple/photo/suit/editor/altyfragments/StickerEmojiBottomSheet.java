/*
 * Shows a bottom sheet with a Sticker tab and an Emoji tab in a ViewPager. Tapping an emoji passes
 * its string, and tapping a sticker passes its bitmap, to static listeners, and the sheet then
 * closes. Emoji strings are built from hex code points in a string array resource. Sticker paths
 * come from the stickerPaths field, a local folder, a web API or an offline zip. setupRecycler
 * shows them if present; otherwise it waits on a worker thread and calls loadStickers, which fills
 * stickerPaths and calls back into setupRecycler. The listeners are static, so one set on a sheet
 * also serves every later sheet until it is replaced.
 */
package com.melsano.couple.photo.suit.editor.altyfragments;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.material.tabs.TabLayout;
import com.melsano.couple.photo.suit.editor.R;
import com.melsano.couple.photo.suit.editor.altyeditor.ZipExtractor;
import com.melsano.couple.photo.suit.editor.altymodels.GetEmojiData;
import com.melsano.couple.photo.suit.editor.bottomsheet.BaseBottomSheetDialogFragment;
import com.melsano.couple.photo.suit.editor.bottomsheet.ViewPagerBottomSheetBehavior;
import com.melsano.couple.photo.suit.editor.bottomsheet.ViewPagerUtils;
import com.melsano.couple.photo.suit.editor.listener.ActionCallback;
import com.melsano.couple.photo.suit.editor.listener.BitmapSink;
import com.melsano.couple.photo.suit.editor.listener.StringCallback;
import com.melsano.couple.photo.suit.editor.helper.AppUtils;
import com.melsano.couple.photo.suit.editor.helper.Constants;

import java.io.File;
import java.util.ArrayList;
import java.util.Objects;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class StickerEmojiBottomSheet extends BaseBottomSheetDialogFragment {

    /**
     * Created in setupDialog; provides storage paths, the web API, the wait dialog and the
     * messages.
     */
    private AppUtils storageHelper;
    /**
     * Static, like the two listeners below, so it outlives this sheet and applies to the next one
     * too.
     */
    private static StringCallback emojiListener;
    private static BitmapSink stickerListener;
    private static ActionCallback dismissListener;
    // Paths containing this marker are local files
    private static String stickerPathMarker = "storage";
    /**
     * StickerAdapter reads this field live. API results replace it, it is cleared before the
     * offline zip is unpacked, and it is refilled from the local folder when empty.
     */
    private ArrayList<String> stickerPaths = new ArrayList<>();
    /**
     * Kept so the no-internet message can appear as a snackbar on it; null before setupDialog.
     */
    private View rootView;

    private Toolbar toolbar;
    private TabLayout tabLayout;
    private ViewPager viewPager;

    /**
     * Hiding the sheet by dragging notifies the dismiss listener and then dismisses; other states
     * are ignored.
     */
    private ViewPagerBottomSheetBehavior.BottomSheetCallback behaviorCallback = new ViewPagerBottomSheetBehavior.BottomSheetCallback() {
        @Override
        public void onStateChanged(View bottomSheet, int newState) {

            if(newState == ViewPagerBottomSheetBehavior.STATE_HIDDEN) {
                if (dismissListener != null)
                    dismissListener.onAction();
                dismiss();
            }
        }

        @Override
        public void onSlide(View bottomSheet, float slideOffset) {

        }
    };

    /**
     * Runs on the worker thread started by setupRecycler. When online with a known signature hash,
     * it asks the web API for sticker names. When online without a hash, it computes one and shows
     * an error, with no retry in this call. When offline, it unpacks the saved zip if it exists.
     */
    private void loadStickers(RecyclerView recyclerView) {
        if (storageHelper.isNetworkAvailable()) {
            if (AppUtils.isNotEmptyString(AppUtils.signatureHash)) {
                storageHelper.webApi.GetEmoji(AppUtils.signatureHash).enqueue(new Callback<GetEmojiData>() {
                    @Override
                    public void onResponse(Call<GetEmojiData> call, Response<GetEmojiData> response) {
                        try {
                            if (response.body() != null) {
                                GetEmojiData responseData = response.body();
                                String rspCode = responseData.getResponseCode();
                                // Response code "1" marks success; the sorted names then replace
                                // stickerPaths and the recycler is set up again.
                                if (rspCode.equalsIgnoreCase("1")) {
                                    stickerPaths = new ArrayList<>(); //update stickerPaths
                                    stickerPaths
                                            .addAll(storageHelper.sortFileNames(
                                                    (ArrayList) responseData.getGetEmoji()));
                                    // Retrofit delivers this callback on the main thread on
                                    // Android, so the adapter can be set here.
                                    setupRecycler(recyclerView);
                                }
                            }
                            // Any answer ends the wait, also one without a list.
                            storageHelper.dismissDialog();
                        } catch (Exception e) {
                            storageHelper.dismissDialog();
                            storageHelper.showToast(storageHelper.context.getString(R.string.something_went_wrong));
                        }
                    }

                    @Override
                    public void onFailure(Call<GetEmojiData> call, Throwable t) {
                        storageHelper.dismissDialog();
                        storageHelper.showToast(storageHelper.context.getString(R.string.something_went_wrong));
                    }
                });
            }
            else {
                // Stored in AppUtils.signatureHash, so the next load can use the API.
                AppUtils.signatureHash = storageHelper.computeSignatureHash();
                // A toast needs a looper, which this worker thread has not, so it is posted to the
                // UI thread. The text comes from the activity, as the sheet may have closed by then.
                new Handler(Looper.getMainLooper()).post(() -> storageHelper.showToast(
                        storageHelper.context.getString(R.string.invalid_request)));
            }
        }
        else {
            // Offline copy of the sticker archive under editedFolderPath, named after
            // Constants.emojiType.
            File file = new File(Constants.editedFolderPath
                    + Constants.emojiType + ".zip");
            if (file.exists()) {
                // Cleared so that setupRecycler re-reads the local folder after extraction.
                if (stickerPaths != null)
                    stickerPaths.clear();
                // The activity comes from storageHelper: the sheet may have closed during the wait,
                // and then getActivity() is null.
                ZipExtractor extractor = new ZipExtractor(storageHelper.context, file,
                        Constants.emojiType);
                extractor.extract();
                new Handler(Looper.getMainLooper()).post(() -> showStickers(recyclerView));
            } else {
                // Posted as well: the snackbar and the toast need the UI thread.
                new Handler(Looper.getMainLooper()).post(() -> {
                    if (rootView != null)
                        storageHelper.showSnackbar(rootView,
                                storageHelper.context.getString(R.string.no_internet));
                    else
                        storageHelper.showToast(storageHelper.context.getString(R.string.no_internet));
                });
            }
            // Closes the wait dialog in both offline branches.
            storageHelper.dismissDialog();
        }
    }

    /**
     * Skips the first two characters and parses the rest as a hex code point. For example, "xx41"
     * gives 0x41, which is 65, and returns "A". A value that does not parse gives an empty string,
     * which the list still keeps.
     */
    private static String hexToEmoji(String hex) {
        String result = "";
        try {
            int codePoint = Integer.parseInt(hex.substring(2), 16);
            result = codePointToString(codePoint);
        } catch (NumberFormatException ignored) {

        }
        return result;
    }

    /**
     * Local paths are decoded from disk, and decodeFile returns null when the file cannot be
     * decoded. Other paths are fetched from Constants.currentPath plus the path through
     * AppUtils.downloadBitmap.
     */
    private static Bitmap loadStickerBitmap(ArrayList<String> stickerPaths, int index) {
        Bitmap stickerBitmap = null;
        if (stickerPaths.get(index).contains(stickerPathMarker)) {
            File stickerFile = new File(stickerPaths.get(index));
            stickerBitmap = BitmapFactory.decodeFile(stickerFile.getPath());
        } else {
            stickerBitmap = AppUtils
                    .downloadBitmap(Constants.currentPath + stickerPaths.get(index));
        }
        return stickerBitmap;
    }

    /**
     * Character.toChars yields one char below 0x10000 and a surrogate pair above it, so the string
     * has length 1 or 2.
     */
    private static String codePointToString(int codePoint) {
        return  new String(Character.toChars(codePoint));
    }

    /**
     * One string per array entry, in resource order.
     */
    private static ArrayList<String> loadEmojiList(Context activity) {
        ArrayList<String> result = new ArrayList<>();
        String[] hexValues = activity.getResources()
                .getStringArray(R.array.emoji_item);
        for (String hexValue : hexValues) {
            String emojiString = hexToEmoji(hexValue);
            result.add(emojiString);
        }
        return result;
    }

    /**
     * Called on the main thread after the offline zip is unpacked. stickerPaths is empty then, so
     * setupRecycler reloads it from the local folder.
     */
    private void showStickers(RecyclerView rvStickers) {
        if (stickerPaths == null)
            stickerPaths = new ArrayList<>();
        setupRecycler(rvStickers);
    }

    /**
     * Tries stickerPaths, then the local sticker folder. If both are empty, it shows a progress
     * dialog and starts loadStickers on a new thread after 500 ms; otherwise it sets a
     * StickerAdapter.
     */
    private void setupRecycler(RecyclerView rvStickers) {

        // Reloads only for an empty non-null list; a list already filled from the API is kept as
        // it is.
        if (stickerPaths != null &&
                stickerPaths.size() <= 0)
            stickerPaths = storageHelper.listImagePaths(storageHelper.getImageDirectory()
                    + Constants.emojiType);

        if (stickerPaths == null || stickerPaths.size() <= 0) {
            storageHelper.showProgress(getString(R.string.please_wait));
            new Thread() {
                @Override
                public void run() {
                    try {
                        sleep(500);
                    } catch (InterruptedException e) {
                    } finally {
                        // In finally, so loadStickers still runs if the sleep is interrupted.
                        loadStickers(rvStickers);
                    }
                }
            }.start();

        } else {
            // The adapter holds no copy; it reads stickerPaths whenever it counts or binds items.
            StickerAdapter stickerAdapter = new StickerAdapter();
            rvStickers.setAdapter(stickerAdapter);
        }
    }


    /**
     * With two pages and an offscreen limit of 1, both pages stay created; the tab titles come
     * from getPageTitle.
     */
    private void setupPager() {
        viewPager.setOffscreenPageLimit(1);
        StickerEmojiPagerAdapter adapter = new StickerEmojiPagerAdapter(getContext());
        viewPager.setAdapter(adapter);
        tabLayout.setupWithViewPager(viewPager);
        ViewPagerUtils.setupViewPager(viewPager);
    }

    /**
     * Builds the sheet's content when the dialog is set up. storageHelper is created before
     * setupPager because the sticker page's setupRecycler uses it.
     */
    @Override
    @SuppressLint("RestrictedApi")
    public void setupDialog(Dialog dialog, int style) {
        super.setupDialog(dialog, style);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        storageHelper = new AppUtils(getActivity());

        rootView = View.inflate(getContext(), R.layout.altydialog_bottom_sheet, null);
        toolbar = rootView.findViewById(R.id.bottom_sheet_toolbar);
        toolbar.setVisibility(View.GONE);

        tabLayout = rootView.findViewById(R.id.bottom_sheet_tabs);
        viewPager = rootView.findViewById(R.id.bottom_sheet_viewpager);
        tabLayout.setBackgroundColor(ContextCompat.getColor(Objects.requireNonNull(getContext()), R.color.colorPrimary));

        // Only after setContentView does rootView have a parent, the container from which the
        // behavior is taken and whose background is set below.
        dialog.setContentView(rootView);
        ViewPagerBottomSheetBehavior behavior = ViewPagerBottomSheetBehavior
                .from((View) rootView.getParent());
        behavior.setCallback(behaviorCallback);
        ((View) rootView.getParent()).setBackgroundColor(
                ContextCompat.getColor(
                        Objects.requireNonNull(getContext()), R.color.white_trans));
        setupPager();
    }


    public void setDismissListener(ActionCallback listener) {
        dismissListener = listener;
    }

    public void setEmojiListener(StringCallback listener) {
        emojiListener = listener;
    }

    /**
     * The bitmap passed on may be null when a local sticker file cannot be decoded.
     */
    public void setStickerListener(BitmapSink listener) {
        stickerListener = listener;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // Cancelling notifies the dismiss listener, as hiding the sheet (STATE_HIDDEN) does.
        if (dismissListener != null)
            dismissListener.onAction();
    }

    /**
     * Builds its emoji list once, from the resource array, when it is created; this needs the
     * sheet to be attached to an activity.
     */
    public class EmojiAdapter extends RecyclerView.Adapter<EmojiAdapter.EmojiViewHolder> {
        ArrayList<String> emojis;

        public EmojiAdapter() {
            emojis = loadEmojiList(Objects.requireNonNull(StickerEmojiBottomSheet.this.getActivity()));
        }

        @Override
        public int getItemCount() {
            return emojis.size();
        }

        @Override
        public void onBindViewHolder(EmojiViewHolder holder, int position) {
            holder.text.setText(emojis.get(position));
        }

        @Override
        public EmojiViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.altyrow_emoji, parent, false);
            return new EmojiViewHolder(itemView);
        }

        class EmojiViewHolder extends RecyclerView.ViewHolder {
            TextView text;

            EmojiViewHolder(View itemView) {
                super(itemView);
                text = itemView.findViewById(R.id.txtEmoji);
                itemView.setOnClickListener(this::onItemClick);
            }

            /**
             * Passes the tapped emoji string, then closes the sheet whether or not a listener is
             * set.
             */
            private void onItemClick(View v) {
                if (emojiListener != null)
                    emojiListener.onStringReady(emojis.get(getAdapterPosition()));
                StickerEmojiBottomSheet.this.dismiss();
            }
        }
    }

    /**
     * The item count and the items come straight from stickerPaths.
     */
    public class StickerAdapter extends RecyclerView.Adapter<StickerAdapter.StickerViewHolder> {

        StickerAdapter() {

        }

        @Override
        public int getItemCount() {
            return stickerPaths.size();
        }

        @Override
        public void onBindViewHolder(StickerViewHolder holder, int position) {

            // Glide loads remote paths from Constants.currentPath plus the path and caches both
            // the source and the resized images on disk. Local files are decoded here at full
            // size.
            if (!stickerPaths
                    .get(position)
                    .contains(stickerPathMarker)) {
                Glide.with(
                        Objects.requireNonNull(StickerEmojiBottomSheet.this.getActivity()))
                        .load(Constants.currentPath + stickerPaths
                                .get(position))
                        .apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL))
                        .into(holder.image);
            } else {
                Bitmap bitmap = BitmapFactory.decodeFile(
                        new File(stickerPaths
                                .get(position))
                                .getPath());
                holder.image.setImageBitmap(bitmap);
            }
        }

        @Override
        public StickerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.altyrow_sticker, parent, false);
            return new StickerViewHolder(itemView);
        }


        class StickerViewHolder extends RecyclerView.ViewHolder {
            ImageView image;

            StickerViewHolder(View itemView) {
                super(itemView);
                image = itemView.findViewById(R.id.imgSticker);
                itemView.setOnClickListener(this::onItemClick);
            }

            /**
             * The bitmap is built, by decoding or downloading, before the sheet closes.
             */
            private void onItemClick(View v) {
                if (stickerListener != null)
                    stickerListener.onBitmapPicked(loadStickerBitmap(stickerPaths, getAdapterPosition()));
                StickerEmojiBottomSheet.this.dismiss();
            }
        }
    }

    /**
     * Two fixed pages, 0 for stickers and 1 for emoji; each page's view serves as its own key.
     */
    class StickerEmojiPagerAdapter extends PagerAdapter {

        StickerEmojiPagerAdapter(Context context) {
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return object == view;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles for the two pages; any other position returns a single space.
            switch (position) {
                case 0:
                    return StickerEmojiBottomSheet
                            .this.getString(R.string.sticker);
                case 1:
                    return StickerEmojiBottomSheet
                            .this.getString(R.string.emoji);
            }
            return " ";
        }

        /**
         * Builds the page and adds it to the container; the sticker layout's RecyclerView is also
         * looked up by R.id.rvEmoji. Both grids have four columns.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            View view;

            if (position == 1) {
                view = LayoutInflater.from(container.getContext())
                        .inflate(R.layout.altyfragment_emoji, container, false);
                RecyclerView rvEmoji = view.findViewById(R.id.rvEmoji);
                rvEmoji.setLayoutManager(new GridLayoutManager(StickerEmojiBottomSheet.this.getActivity(), 4));
                rvEmoji.setAdapter(new EmojiAdapter());
            } else {
                view = LayoutInflater.from(container.getContext())
                        .inflate(R.layout.altyfragment_sticker, container, false);
                RecyclerView rvStickers = view.findViewById(R.id.rvEmoji);
                rvStickers.setLayoutManager(new GridLayoutManager(StickerEmojiBottomSheet.this.getActivity(), 4));
                // Fills the sticker grid from stickerPaths or starts loading the paths.
                setupRecycler(rvStickers);
            }
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the view that instantiateItem added and returned for this position.
            container.removeView((View) object);
        }
    }
}
