/*
 * Robolectric tests for helper code: unpacking a zip pack into the app's pictures directory and
 * saving its version in shared preferences, ordering image paths by number, reading the web API
 * models from a local content server, how the site_url property changes Constants.currentPath, and
 * turning a documents URI into a file path. All tests share the application context. tearDown
 * clears site_url and stops any server a test started, so each later test sees the default host.
 */
package com.melsano.couple.photo.suit.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;

import com.melsano.couple.photo.suit.editor.altyeditor.ZipExtractor;
import com.melsano.couple.photo.suit.editor.altymodels.CheckUpdatedRecords;
import com.melsano.couple.photo.suit.editor.altymodels.CheckUpdatedRecordsData;
import com.melsano.couple.photo.suit.editor.altymodels.GetSuitData;
import com.melsano.couple.photo.suit.editor.helper.AppUtils;
import com.melsano.couple.photo.suit.editor.helper.Constants;

import contentserver.ContentServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Path;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import retrofit2.Response;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {
    /**
     * The Robolectric application, which supplies the cache directory, shared preferences and the
     * AppUtils constructor argument.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Set only by the test that starts a server and null otherwise, which tearDown checks before
     * stopping it.
     */
    private ContentServer server;

    @After
    public void tearDown() {
        // A site_url left over from modelsReadTheServersAnswers would change Constants.currentPath
        // and break the default-host test.
        System.clearProperty("site_url");
        if (server != null) server.stop();
    }

    /**
     * Writes one zip entry per name, in the given order. A name ending in "/" becomes an empty
     * directory entry. Any other name holds its own bytes as content, so "emoji/item_1.png" stores
     * the 16 bytes of that string. Returns the same file so the call can be used inline.
     */
    private static File zip(File file, String... entries) throws Exception {
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            for (String name : entries) {
                out.putNextEntry(new ZipEntry(name));
                if (!name.endsWith("/")) out.write(name.getBytes());
                out.closeEntry();
            }
        }
        return file;
    }

    @Test
    public void extractAndApplyUnpacksPackAndStoresItsVersion() throws Exception {
        CheckUpdatedRecords records = new CheckUpdatedRecords();
        // Extraction should save this emoji version under Constants.emojiType, and the assertion
        // reads it back in place of the "0" default.
        records.setEmoji("7");
        File pack = zip(new File(context.getCacheDir(), "emoji.zip"), "emoji/", "emoji/item_1.png");

        new ZipExtractor(context, pack, records).extractAndApply();

        File pictures = new File(new AppUtils(context).getImageDirectory());
        assertTrue(new File(pictures, "emoji/item_1.png").isFile());
        assertEquals("7", context.getSharedPreferences(Constants.emojiUpdate, 0).getString(Constants.emojiType, "0"));
    }

    @Test
    public void extractRefusesEntryOutsideThePicturesFolder() throws Exception {
        // The "../evil.png" entry sits between a directory and a regular entry. The assertions
        // expect neither the escaping file nor the later regular entry, so one bad entry stops the
        // whole pack.
        File pack = zip(new File(context.getCacheDir(), "evil.zip"), "emoji/", "../evil.png", "emoji/item_1.png");

        new ZipExtractor(context, pack, new CheckUpdatedRecords()).extractAndApply();

        File pictures = new File(new AppUtils(context).getImageDirectory());
        assertFalse(new File(pictures.getParentFile(), "evil.png").exists());
        assertFalse(new File(pictures, "emoji/item_1.png").exists());
    }

    @Test
    public void listImagePathsOrdersByNumber() throws Exception {
        File dir = new File(context.getCacheDir(), "list");
        dir.mkdirs();
        // These names check three things: an upper-case extension must still be kept, a non-image
        // file must be dropped, and 10 must sort after 2, which a plain string sort would put
        // first.
        for (String name : new String[]{"item_10.png", "item_2.png", "item_1.PNG", "notes.txt"}) {
            new File(dir, name).createNewFile();
        }

        List<String> paths = new AppUtils(context).listImagePaths(dir.getPath());

        // The expected order is 1, 2, 10 by the number in the name, and each path is the
        // directory, a "/" and the name.
        assertEquals(List.of(dir + "/item_1.PNG", dir + "/item_2.png", dir + "/item_10.png"), paths);
    }

    @Test
    public void modelsReadTheServersAnswers() throws Exception {
        // Files are served from stubs/server/content relative to the working directory. site_url
        // is set before AppUtils is built, because the currentPath assertion expects the server's
        // base URL after construction.
        server = ContentServer.start(Path.of("stubs/server/content"));
        System.setProperty("site_url", server.baseUrl());
        AppUtils utils = new AppUtils(context);

        Response<CheckUpdatedRecordsData> records = utils.webApi.CheckUpdatedRecords("token").execute();
        Response<GetSuitData> suits = utils.webApi.GetSuit("token").execute();
        // An empty token should be refused, but the body still parses; only its ResponseCode
        // differs from "1".
        Response<GetSuitData> refused = utils.webApi.GetSuit("").execute();

        assertEquals("1", records.body().getResponseCode());
        assertFalse(records.body().getCheckUpdatedRecords().getBackground().isEmpty());
        assertEquals(server.baseUrl() + "/Suit_App/CouplePhotoSuitEditor", Constants.currentPath);
        // Image paths come back relative and start with "/suit/". The large and small lists must
        // be the same size so they pair up one to one.
        assertEquals("/suit/large/item_0.png", suits.body().getGetSuit().getLarge().get(0));
        assertEquals(suits.body().getGetSuit().getLarge().size(), suits.body().getGetSuit().getSmall().size());
        assertFalse("1".equals(refused.body().getResponseCode()));
    }

    @Test
    public void withoutSiteUrlImagePathsKeepTheDefaultHost() {
        // Built only for its effect on Constants.currentPath; with site_url cleared, the path
        // stays on Constants.websiteUrl.
        new AppUtils(context);

        assertEquals(Constants.websiteUrl + "/Suit_App/CouplePhotoSuitEditor", Constants.currentPath);
    }

    @Test
    public void aPickedFileOnPrimaryStorageIsFoundFromTheStorageRoot() {
        // The provider is registered under the external storage documents authority with the
        // documents-provider intent filter, so DocumentsContract accepts the URI below as a
        // document URI.
        String authority = "com.android.externalstorage.documents";
        ProviderInfo provider = new ProviderInfo();
        provider.authority = authority;
        provider.packageName = context.getPackageName();
        provider.name = "ExternalStorageProvider";
        shadowOf(context.getPackageManager()).addOrUpdateProvider(provider);
        shadowOf(context.getPackageManager()).addIntentFilterForProvider(
                new ComponentName(provider.packageName, provider.name), new IntentFilter(DocumentsContract.PROVIDER_INTERFACE));
        // In document id "primary:DCIM/Camera/a.jpg", the part after "primary:" is expected to be
        // appended to the external storage directory.
        Uri picked = DocumentsContract.buildDocumentUri(authority, "primary:DCIM/Camera/a.jpg");

        assertEquals(Environment.getExternalStorageDirectory() + "/DCIM/Camera/a.jpg", AppUtils.getPathFromUri(context, picked));
    }
}
