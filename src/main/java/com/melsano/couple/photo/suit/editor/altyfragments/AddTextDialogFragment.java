/*
 * Shows a full-screen dialog where the user types text, picks its colour from a colour-wheel
 * picker and its typeface from a horizontal list, and on Done passes text, colour and typeface to
 * an OnTextAddListener. newInstance puts the starting text and colour in the arguments, keeps the
 * typeface in a static field and shows the dialog at once. onViewCreated creates a Fetch
 * downloader, binds the views and calls loadFonts(true), which lists fonts from local storage or,
 * when there are none, downloads a font archive. fetchListener unpacks that archive on completion
 * and calls loadFonts(false). The typeface and host activity are static, so every instance shares
 * them.
 */
package com.melsano.couple.photo.suit.editor.altyfragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.flask.colorpicker.ColorPickerView;
import com.flask.colorpicker.builder.ColorPickerDialogBuilder;
import com.melsano.couple.photo.suit.editor.R;
import com.melsano.couple.photo.suit.editor.adapters.TypefaceAdapter;
import com.melsano.couple.photo.suit.editor.altyeditor.ZipExtractor;
import com.melsano.couple.photo.suit.editor.helper.AppUtils;
import com.melsano.couple.photo.suit.editor.helper.Constants;
import com.tonyodev.fetch2.AbstractFetchListener;
import com.tonyodev.fetch2.Download;
import com.tonyodev.fetch2.EnqueueAction;
import com.tonyodev.fetch2.Fetch;
import com.tonyodev.fetch2.FetchConfiguration;
import com.tonyodev.fetch2.FetchListener;
import com.tonyodev.fetch2.Request;
import com.tonyodev.fetch2core.Downloader;
import com.tonyodev.fetch2okhttp.OkHttpDownloader;

import java.io.File;
import java.util.ArrayList;
import java.util.Objects;

public class AddTextDialogFragment extends DialogFragment {
    /**
     * Also the tag under which show adds the fragment.
     */
    private final static String TAG = AddTextDialogFragment.class.getSimpleName();
    /**
     * Static, so the font last set by newInstance or onFontSelected becomes the default for the
     * next newInstance(activity) call; onViewCreated applies it and onDoneClicked passes it on.
     */
    private static Typeface currentTypeface = null;
    /**
     * Set by newInstance, and again in onViewCreated from the fragment's own activity, so a dialog
     * the system recreates (without newInstance) is set up too.
     */
    private static Activity hostActivity;
    /**
     * Colour handed to the listener on Done. It comes from the arguments or the picker, and stays
     * 0 (fully transparent as ARGB) when the dialog has no arguments.
     */
    private int textColor;
    private InputMethodManager inputMethodManager;
    /**
     * Set after show through setTextInputListener; while it is null, Done only closes the dialog.
     */
    private OnTextAddListener textInputListener;
    private AppUtils storageHelper;
    private EditText editText;
    private ProgressBar progressBar;
    /**
     * Created in onViewCreated; fetchListener is added to it there and removed in onDestroyView.
     */
    private Fetch downloader;
    private RecyclerView fontRecyclerView;
    /**
     * onCompleted unpacks the downloaded archive and reloads the font list; onError ends the
     * progress. All other callbacks do nothing.
     */
    private final FetchListener fetchListener = new AbstractFetchListener() {
        @Override
        public void onError(Download download, com.tonyodev.fetch2.Error error, Throwable throwable) {
            super.onError(download, error, throwable);
            onFontsFailed();
        }


        @Override
        public void onCompleted(Download download) {
            // download.getFile() is the target path set in downloadFontsArchive, the image
            // directory plus font.zip.
            ZipExtractor extractor = new ZipExtractor(AddTextDialogFragment.this.getActivity(), new File(download.getFile()));
            extractor.extract();
            // If extraction still yields no fonts, the download counts as failed; it is not
            // requested again until the dialog next opens.
            loadFonts(false);
        }

        @Override
        public void onProgress(Download download, long downloadedBytes, long totalBytes) {

        }

        @Override
        public void onAdded(Download download) {

        }

        @Override
        public void onPaused(Download download) {
        }

        @Override
        public void onResumed(Download download) {
        }

        @Override
        public void onQueued(Download download, boolean waitingOnNetwork) {

        }

        @Override
        public void onCancelled(Download download) {
        }

        @Override
        public void onRemoved(Download download) {

        }

        @Override
        public void onDeleted(Download download) {

        }
    };


    /**
     * The picker always starts at R.color.textLightIndigo, not the current text colour. Only the
     * positive button applies a colour, through onColorSelected; picking on the wheel or
     * cancelling changes nothing.
     */
    private void showColorPicker() {
        try {
            // Any exception here, including a null from getActivity() or getContext(), is
            // swallowed and no picker appears.
            ColorPickerDialogBuilder builder = ColorPickerDialogBuilder.with(Objects.requireNonNull(getActivity()));
            builder.setTitle("Choose color");
            builder.initialColor(ContextCompat.getColor(Objects.requireNonNull(getContext()), R.color.textLightIndigo));
            builder.wheelType(ColorPickerView.WHEEL_TYPE.FLOWER);
            builder.density(12);
            builder.setOnColorSelectedListener(color -> {
            });
            builder.setPositiveButton(getString(R.string.ok), (dialog, selectedColor, optionColorArray) -> onColorSelected(dialog, selectedColor, optionColorArray));
            builder.setNegativeButton(getString(R.string.cancel), (dialog, which) -> {
            });
            builder.build().show();
        } catch (Exception ignored) {

        }
    }

    /**
     * Reads typefaces from the Constants.fontType folder under the image directory. download is
     * true only on the call from onViewCreated, so each view tries at most one download.
     */
    private void loadFonts(boolean download) {
        ArrayList<Typeface> fonts = storageHelper.loadTypefaces(storageHelper.getImageDirectory() + Constants.fontType);
        // A null or empty list shows the progress bar and starts the download; the list is filled
        // once onCompleted has unpacked the archive. Once downloaded (download false), an empty
        // list is a failure.
        if (fonts != null && fonts.size() > 0) {
            try {
                // Hidden first, so the spinner from an earlier download goes away even if building
                // the adapter throws.
                progressBar.setVisibility(View.GONE);
                TypefaceAdapter typefaceAdapter = new TypefaceAdapter(getActivity(), fonts);
                // A tap on a font applies it to the text and keeps it in the static field.
                typefaceAdapter.setOnTypefaceSelectedListener(this::onFontSelected);
                fontRecyclerView.setAdapter(typefaceAdapter);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (download) {
            progressBar.setVisibility(View.VISIBLE);
            downloadFontsArchive();
        } else {
            onFontsFailed();
        }
    }

    /**
     * Hides the progress bar and tells the user; the list stays empty.
     */
    private void onFontsFailed() {
        progressBar.setVisibility(View.GONE);
        storageHelper.showToast(storageHelper.context.getString(R.string.something_went_wrong));
    }

    /**
     * Requests font.zip under Constants.currentPath and saves it as font.zip in the image
     * directory; the result arrives through fetchListener.
     */
    private void downloadFontsArchive() {
        // Same base as every other content request: site_url (or Constants.websiteUrl when it is
        // empty) + /Suit_App/CouplePhotoSuitEditor, set by AppUtils(Context).
        String webUrl = Constants.currentPath + "/font/font.zip";

        Request request = new Request(webUrl, storageHelper.getImageDirectory()
                + "font.zip");
        // If Fetch already has a download for the same file, that download is replaced instead of
        // the new request failing.
        request.setEnqueueAction(EnqueueAction.REPLACE_EXISTING);

        // Completion and a failed download are handled by fetchListener, registered in
        // onViewCreated; a request that cannot be queued fails here.
        downloader.enqueue(request, download -> {

        }, error -> onFontsFailed());

    }

    /**
     * The hint takes the colour too, so the colour shows while the field is empty; textColor keeps
     * it for Done.
     */
    private void onColorSelected(DialogInterface dialog, int color, Integer[] optionColorArray) {
        editText.setTextColor(color);
        editText.setHintTextColor(color);
        this.textColor = color;
    }

    private void onFontSelected(Typeface typeface) {
        currentTypeface = typeface;
        editText.setTypeface(typeface);
    }

    /**
     * Hides the keyboard through the Done view's window token, then dismisses. Empty text only
     * closes the dialog; otherwise the listener gets the text with textColor and the static
     * typeface.
     */
    private void onDoneClicked(View v) {
        inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
        dismiss();
        String inputText = editText.getText().toString();
        if (!TextUtils.isEmpty(inputText) && textInputListener != null)
            textInputListener.onTextAdded(inputText, textColor, currentTypeface);
    }

    //for switching bw colors
    private void onColorButtonClicked(View v) {
        showColorPicker();
    }

    /**
     * Opens an empty dialog in white with the last used typeface.
     */
    public static AddTextDialogFragment newInstance(AppCompatActivity activity) {
        hostActivity = activity;
        return newInstance(activity, "", ContextCompat.getColor(activity, R.color.white), currentTypeface);
    }

    /**
     * Shows the dialog before returning it, so callers set the listener on the returned fragment
     * afterwards.
     */
    public static AddTextDialogFragment newInstance(AppCompatActivity activity, String text, int color, Typeface typeface) {
        hostActivity = activity;
        Bundle args = new Bundle();
        args.putString("extra_input_text", text);
        args.putInt("extra_color_code", color);
        // The typeface is not stored in the Bundle, only in the static field, which
        // onViewCreated reads.
        currentTypeface = typeface;
        AddTextDialogFragment fragment = new AddTextDialogFragment();
        fragment.setArguments(args);
        // Goes through the overridden show below, which commits even after state has been saved.
        fragment.show(activity.getSupportFragmentManager(), TAG);
        return fragment;
    }

    /**
     * Expands the dialog window to fill the screen with a transparent background, so only the
     * layout's own views are drawn.
     */
    @Override
    public void onStart() {
        super.onStart();

        Dialog dialog = getDialog();
        if (dialog != null) {
            Objects.requireNonNull(dialog.getWindow()).setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);

            // Background Transparent
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }

    @Override
    public void onViewCreated(View rootView, Bundle savedInstanceState) {
        super.onViewCreated(rootView, savedInstanceState);
        AppUtils.logModuleOpened("Text Dialog");
        // Refreshes the static activity used below for Fetch, AppUtils, the layout manager and the
        // keyboard service.
        hostActivity = requireActivity();
        // Any exception in this block is swallowed and setup stops there, leaving the later views,
        // click handlers and the Fetch listener unset.
        try {
            // One download at a time, through an OkHttp downloader. The namespace decides which
            // stored download records this Fetch instance shares with any other instance using the
            // same name.
            FetchConfiguration.Builder configBuilder = new FetchConfiguration.Builder(hostActivity);
            configBuilder.setDownloadConcurrentLimit(1);
            configBuilder.setHttpDownloader(new OkHttpDownloader(Downloader.FileDownloaderType.PARALLEL));
            configBuilder.setNamespace("DownloadListActivity");

            downloader = Fetch.Impl.getInstance(configBuilder.build());

            // Must exist before loadFonts, which reads the image directory and shows toasts
            // through it.
            storageHelper = new AppUtils(hostActivity);

            editText = rootView.findViewById(R.id.add_text_edit_text);
            editText.requestFocus();
            progressBar = rootView.findViewById(R.id.pb_fonts);
            TextView tvAddColor = rootView.findViewById(R.id.tv_add_color);
            inputMethodManager = (InputMethodManager) hostActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
            TextView textDone = rootView.findViewById(R.id.add_text_done_tv);
            fontRecyclerView = rootView.findViewById(R.id.add_text_color_picker_recycler_view);
            LinearLayoutManager layoutManager = new LinearLayoutManager(hostActivity, RecyclerView.HORIZONTAL, false);
            fontRecyclerView.setLayoutManager(layoutManager);
            fontRecyclerView.setHasFixedSize(true);
            // Runs only after progressBar, fontRecyclerView, storageHelper and downloader are set,
            // since loadFonts and downloadFontsArchive use all four.
            loadFonts(true);

            // Arguments are null when the fragment was created without newInstance; the text then
            // stays empty and textColor stays 0.
            if (getArguments() != null) {
                editText.setText(getArguments().getString("extra_input_text"));
                textColor = getArguments().getInt("extra_color_code");
            }
            editText.setTextColor(textColor);
            editText.setTypeface(currentTypeface);


            // Together with requestFocus above, this opens the keyboard on the text field at once.
            inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
            textDone.setOnClickListener(v -> onDoneClicked(v));
            tvAddColor.setOnClickListener(v -> onColorButtonClicked(v));

            // Registered last, after every view onCompleted touches through loadFonts has been
            // assigned.
            downloader.addListener(fetchListener);
        } catch (Exception ignored) {
        }
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        // commitAllowingStateLoss lets the dialog be added even after the activity has saved its
        // state, where commit would throw. Any other failure is swallowed and nothing is shown.
        try {
            FragmentTransaction ft = manager.beginTransaction();
            ft.add(this, tag);
            ft.commitAllowingStateLoss();
        } catch (Exception ignored) {

        }
    }

    /**
     * The listener is not kept in the arguments, so a dialog the system recreates has no listener
     * and Done only closes it.
     */
    public void setTextInputListener(OnTextAddListener textInputListener) {
        this.textInputListener = textInputListener;
    }

    /**
     * attachToRoot is false because the dialog attaches the returned view itself.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        return inflater.inflate(
                R.layout.altyadd_text_dialog, container, false);
    }

    /**
     * Only the listener is removed here, so fetchListener no longer touches the widgets of this
     * destroyed view.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        try {
            // downloader is still null if onViewCreated failed before creating it; the exception
            // that follows is caught here.
            downloader.removeListener(fetchListener);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Receives the entered text, the colour as an ARGB int and the typeface, which may be null.
     */
    public interface OnTextAddListener {
        void onTextAdded(String text, int colorCode, Typeface typeface);
    }

}
