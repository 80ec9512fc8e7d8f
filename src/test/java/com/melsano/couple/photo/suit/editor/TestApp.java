/*
 * Helpers shared by the Robolectric tests. They start and stop the content server with site_url
 * pointed at it, run a server that refuses every request, and prepare the app as on a device:
 * storage, leftover static state, a signing certificate and network state. They also run the main
 * looper until a condition holds and build multi-finger touch events. startServer and
 * refusingServer set site_url and stopServer clears it. device is called before an activity is
 * built, so that activity starts from this state.
 */
package com.melsano.couple.photo.suit.editor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;

import androidx.core.content.FileProvider;

import com.sun.net.httpserver.HttpServer;

import contentserver.ContentServer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Shared test set-up: the content server stand-in with site_url pointed at it, and the signing
 * certificate an installed APK has, so AppUtils.computeSignatureHash yields a token.
 */
public final class TestApp {
    private TestApp() {
    }

    public static ContentServer startServer() throws IOException {
        // Content is served from stubs/server/content relative to the working directory.
        ContentServer server = ContentServer.start(Path.of("stubs/server/content"));
        System.setProperty("site_url", server.baseUrl());
        return server;
    }

    /** A server that refuses every request as the content server refuses an unknown app; site_url points at it. */
    public static HttpServer refusingServer() throws IOException {
        // Port 0 lets the system choose a free loopback port, which is read back below to build
        // site_url. A backlog of 0 takes the default.
        HttpServer refusing = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        refusing.createContext("/", exchange -> {
            // The answer is well-formed JSON with ResponseCode "0" under HTTP 200, so a client
            // parses a refusal instead of failing on the status. The exact body length is sent as
            // the content length.
            byte[] body = "{\"ResponseCode\":\"0\",\"ResponseMsg\":\"Unknown app\"}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        refusing.start();
        System.setProperty("site_url", "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + refusing.getAddress().getPort());
        return refusing;
    }

    public static void stopServer(ContentServer server) {
        // Cleared before stopping so nothing reads the URL of a stopped server. A null server is
        // allowed and then only the property is cleared.
        System.clearProperty("site_url");
        if (server != null) server.stop();
    }

    /**
     * The app as on a device: external files under /storage/emulated/0 (the code tells its own
     * files by that path), signed, and online over Wi-Fi or offline.
     */
    public static void device(boolean online) throws IOException {
        // Each call makes a new temp directory ending in storage/emulated/0, so paths look as they
        // do on a device and no files carry over between tests.
        Path storage = Files.createTempDirectory("device").resolve("storage/emulated/0");
        Files.createDirectories(storage);
        ShadowEnvironment.setExternalStoragePublicDirectory(storage);
        // The FileProvider keeps its roots in a static map that outlives one test's storage.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        // A snackbar left showing by an earlier test would queue this test's snackbars behind it.
        ReflectionHelpers.setStaticField(ReflectionHelpers.loadClass(TestApp.class.getClassLoader(), "com.google.android.material.snackbar.SnackbarManager"), "snackbarManager", null);
        // Gives the package a signing certificate for the signature hash.
        sign();
        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        if (online) {
            NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
            shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
            // Attaches Wi-Fi capabilities to the current active network.
            shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), wifi);
        } else {
            // Null active network info reports the device as offline.
            shadowOf(connectivity).setActiveNetworkInfo(null);
        }
    }

    public static void sign() {
        Application app = RuntimeEnvironment.getApplication();
        // This edits the package manager's own PackageInfo, so later package lookups return the
        // signature set here.
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        // A fresh SigningInfo replaces any earlier one, so repeated calls leave exactly one
        // signature.
        info.signingInfo = new SigningInfo();
        shadowOf(info.signingInfo).setSignatures(new Signature[]{new Signature("30820122300d06092a864886f70d0101")});
    }

    /** Runs the main looper, as the device does, until the condition holds or the time is up. */
    public static void runUntil(BooleanSupplier condition, long millis) throws InterruptedException {
        // The deadline is wall-clock time because work posted to the looper may wait on background
        // threads, which the sleep below gives time to run.
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            // The condition is checked after each idle, so a condition met early ends the wait
            // without sleeping. The do-while runs at least once even when millis is 0.
            if (condition.getAsBoolean()) break;
            Thread.sleep(50);
        } while (System.currentTimeMillis() < end);
        // A last idle runs whatever the final pass posted, even when time ran out. The caller
        // checks the result itself.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A touch-screen event with one finger per (x, y) pair, each at full pressure. */
    public static MotionEvent fingers(long downTime, int action, float... xy) {
        // Values are read in (x, y) pairs and an odd trailing value is ignored, so 5 values give 2
        // fingers.
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            // Pointer ids follow the order of the pairs, so the second pair is pointer 1.
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
            coords[i].pressure = 1f;
            coords[i].size = 1f;
        }
        // The down time is the caller's and the event time is now. Precision is 1 on both axes,
        // there are no meta, button or edge flags, and the source is the touch screen.
        return MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, n, props, coords, 0, 0, 1f, 1f, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
    }
}
