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

import androidx.fragment.app.n;
import androidx.fragment.app.w;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melsano.couple.photo.suit.editor.R;
import com.melsano.couple.photo.suit.editor.adapters.TypefaceAdapter;
import com.melsano.couple.photo.suit.editor.altyeditor.ZipExtractor;
import com.melsano.couple.photo.suit.editor.helper.AppUtils;
import com.melsano.couple.photo.suit.editor.helper.Constants;
import com.tonyodev.fetch2.a;
import com.tonyodev.fetch2.g_2;
import com.tonyodev.fetch2.s;

import java.io.File;
import java.util.ArrayList;
import java.util.Objects;

/**
 * Full-screen dialog for entering text, picking its color and picking a font; fonts are downloaded
 * as a zip when none are found locally.
 */
public class AddTextDialogFragment extends androidx.fragment.app.d_2 {
    private final static String TAG = AddTextDialogFragment.class.getSimpleName();
    /**
     * Static, so the font chosen in one dialog carries over to the next one opened through the
     * one-argument newInstance.
     */
    private static Typeface currentTypeface = null;
    /**
     * Set by newInstance and read in F0, so a dialog must be created through newInstance before
     * its view is set up.
     */
    private static Activity hostActivity;
    private int textColor;
    private InputMethodManager inputMethodManager;
    private OnTextAddListener textInputListener;
    private AppUtils storageHelper;
    private EditText editText;
    private ProgressBar progressBar;
    private com.tonyodev.fetch2.f_2 downloader;
    private RecyclerView fontRecyclerView;
    /**
     * Only x reacts: it unpacks the downloaded archive and reloads the font list. All other
     * callbacks do nothing.
     */
    private final com.tonyodev.fetch2.m fetchListener = new a() {
        @Override
        public void b(com.tonyodev.fetch2.b download, com.tonyodev.fetch2.e_2 error, Throwable throwable) {
            super.b(download, error, throwable);
        }


        @Override
        public void x(com.tonyodev.fetch2.b download) {
            ZipExtractor extractor = new ZipExtractor(AddTextDialogFragment.this.i(), new File(download.K()));
            extractor.b();
            // If extraction still yields no fonts, loadFonts requests the archive again.
            loadFonts();
        }

        @Override
        public void c(com.tonyodev.fetch2.b download, long downloadedBytes, long totalBytes) {

        }

        @Override
        public void n(com.tonyodev.fetch2.b download) {

        }

        @Override
        public void s(com.tonyodev.fetch2.b download) {
        }

        @Override
        public void q(com.tonyodev.fetch2.b download) {
        }

        @Override
        public void y(com.tonyodev.fetch2.b download, boolean waitingOnNetwork) {

        }

        @Override
        public void o(com.tonyodev.fetch2.b download) {
        }

        @Override
        public void u(com.tonyodev.fetch2.b download) {

        }

        @Override
        public void h(com.tonyodev.fetch2.b download) {

        }
    };


    private void showColorPicker() {
        try {
            // Any exception here, including a null from i() or q(), is swallowed and no picker
            // appears.
            f.c.a.k.b builder = f.c.a.k.b.n(Objects.requireNonNull(i()));
            builder.l("Choose color");
            builder.g(androidx.core.content.a.d(Objects.requireNonNull(q()), R.color.textLightIndigo));
            builder.m(f.c.a.c.c_2.FLOWER);
            builder.c(12);
            // A no-op, so only the OK button applies a color.
            builder.j(color -> {
            });
            builder.k(K(R.string.ok), (dialog, which, optionColorArray) -> onColorSelected(dialog, which, optionColorArray));
            builder.i(K(R.string.cancel), (dialog, which) -> {
            });
            builder.b().show();
        } catch (Exception ignored) {

        }
    }

    private void loadFonts() {
        ArrayList<Typeface> fonts = storageHelper.loadTypefaces(storageHelper.getImageDirectory() + Constants.fontType);
        // A null or empty list shows the progress bar and starts the download; the list is filled
        // once x has unpacked the archive.
        if (fonts != null && fonts.size() > 0) {
            try {
                progressBar.setVisibility(View.GONE);
                TypefaceAdapter typefaceAdapter = new TypefaceAdapter(i(), fonts);
                typefaceAdapter.setOnTypefaceSelectedListener(this::onFontSelected);
                fontRecyclerView.setAdapter(typefaceAdapter);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            progressBar.setVisibility(View.VISIBLE);
            downloadFontsArchive();
        }
    }

    private void downloadFontsArchive() {
        String webUrl = AppUtils.getConfigValue("site_url") + "/Suit_App/CouplePhotoSuitEditor/font/font.zip";

        // Saved as font.zip in the image directory, replacing any earlier archive at that path.
        s request = new s(webUrl, storageHelper.getImageDirectory()
                + "font.zip");
        request.g(com.tonyodev.fetch2.d_2.REPLACE_EXISTING);

        // Both callbacks are empty; completion is handled by fetchListener, registered in F0.
        downloader.B(request, download -> {

        }, error -> {

        });

    }

    /**
     * The color is also kept in textColor so that onDoneClicked reports it; the hint is recolored
     * too.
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

    private void onDoneClicked(View v) {
        inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
        z1();
        String inputText = editText.getText().toString();
        // Empty text is dropped and the listener is not called.
        if (!TextUtils.isEmpty(inputText) && textInputListener != null)
            textInputListener.onTextAdded(inputText, textColor, currentTypeface);
    }

    //for switching bw colors
    private void onColorButtonClicked(View v) {
        showColorPicker();
    }

    /**
     * Starts with empty text, white and the last typeface chosen.
     */
    public static AddTextDialogFragment newInstance(androidx.appcompat.app.c activity) {
        hostActivity = activity;
        return newInstance(activity, "", androidx.core.content.a.d(activity, R.color.white), currentTypeface);
    }

    public static AddTextDialogFragment newInstance(androidx.appcompat.app.c activity, String text, int color, Typeface typeface) {
        hostActivity = activity;
        Bundle args = new Bundle();
        args.putString("extra_input_text", text);
        args.putInt("extra_color_code", color);
        // The typeface is not stored in the Bundle, only in the static field, which F0 reads.
        currentTypeface = typeface;
        AddTextDialogFragment fragment = new AddTextDialogFragment();
        fragment.n1(args);
        fragment.L1(activity.K(), TAG);
        return fragment;
    }

    @Override
    public void D0() {
        super.D0();

        // Full-size window with a transparent background, so the layout controls the whole screen.
        Dialog dialog = C1();
        if (dialog != null) {
            // Screen Width
            int width = ViewGroup.LayoutParams.MATCH_PARENT;
            // Screen Height
            int height = ViewGroup.LayoutParams.MATCH_PARENT;

            // Throws if the dialog has no window.
            Objects.requireNonNull(dialog.getWindow()).setLayout(width, height);

            // Background Transparent
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }

    @Override
    public void F0(View rootView, Bundle savedInstanceState) {
        super.F0(rootView, savedInstanceState);
        AppUtils.logModuleOpened("Text Dialog");
        try {
            // Everything below is in one try: an exception skips the remaining setup silently,
            // including registering fetchListener.
            g_2.a s = new g_2.a(hostActivity);
            s.c(1);
            s.d(new f.e.b.a(f.e.a.e_2.a.PARALLEL));
            s.e("DownloadListActivity");
            g_2 fetchConfiguration = s.a();

            downloader = com.tonyodev.fetch2.f_2.a_4.a(fetchConfiguration);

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
            // Needs storageHelper, progressBar and fontRecyclerView to be assigned first, since it
            // may fill the list or show progress.
            loadFonts();

            if (n() != null) {
                editText.setText(n().getString("extra_input_text"));
                // Without arguments textColor stays 0, which as an ARGB color is fully
                // transparent.
                textColor = n().getInt("extra_color_code");
            }
            editText.setTextColor(textColor);
            editText.setTypeface(currentTypeface);


            inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
            textDone.setOnClickListener(v -> onDoneClicked(v));
            tvAddColor.setOnClickListener(v -> onColorButtonClicked(v));

            // Registered last, after every view x touches through loadFonts has been assigned.
            downloader.z(fetchListener);
        } catch (Exception ignored) {
        }
    }

    @Override
    public void L1(n manager, String tag) {
        // If this transaction throws, the exception is swallowed and the dialog simply does not
        // appear.
        try {
            w ft = manager.l();
            ft.d(this, tag);
            ft.g();
        } catch (Exception ignored) {

        }
    }

    public void setTextInputListener(OnTextAddListener textInputListener) {
        this.textInputListener = textInputListener;
    }

    @Override
    public View k0(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        return inflater.inflate(
                R.layout.altyadd_text_dialog, container, false);
    }

    @Override
    public void n0() {
        super.n0();
        try {
            // downloader is still null if F0 failed before creating it; the exception that follows
            // is caught here.
            downloader.h(fetchListener);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public interface OnTextAddListener {
        void onTextAdded(String text, int colorCode, Typeface typeface);
    }

}
