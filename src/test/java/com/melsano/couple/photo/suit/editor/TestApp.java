package com.melsano.couple.photo.suit.editor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;

import contentserver.ContentServer;

import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.nio.file.Path;

/**
 * Shared test set-up: the content server stand-in with site_url pointed at it, and the signing
 * certificate an installed APK has, so AppUtils.computeSignatureHash yields a token.
 */
public final class TestApp {
    private TestApp() {
    }

    public static ContentServer startServer() throws IOException {
        ContentServer server = ContentServer.start(Path.of("stubs/server/content"));
        System.setProperty("site_url", server.baseUrl());
        return server;
    }

    public static void stopServer(ContentServer server) {
        System.clearProperty("site_url");
        if (server != null) server.stop();
    }

    public static void sign() {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        info.signingInfo = new SigningInfo();
        shadowOf(info.signingInfo).setSignatures(new Signature[]{new Signature("30820122300d06092a864886f70d0101")});
    }
}
