/*
 * Drives MainActivity's start-up under Robolectric and holds helpers the other test classes share:
 * startServer runs the local server on port 8765 and points MarketVersionChecker's store URL at
 * it, and idleUntil waits on background work. Depending on the permissions granted, the stored
 * user and the store version, start-up asks for permissions, shows an update dialog, or opens the
 * terms or settings screen. The tests follow the permission requests, the update dialog for a
 * required version, version answers that must not stop start-up, and the settings screen's
 * preference keys.
 */
package com.midenex.smartcall;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.sun.net.httpserver.HttpServer;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.util.ReflectionHelpers;

import stubs.server.SmartCallServer;

/** Start-up, update check and settings. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * The five runtime permissions, in the order start-up's first request must list them.
     */
    static final String[] PERMISSIONS = {Manifest.permission.ANSWER_PHONE_CALLS, Manifest.permission.READ_CONTACTS,
            Manifest.permission.CALL_PHONE, Manifest.permission.READ_CALL_LOG, Manifest.permission.READ_PHONE_STATE};

    private HttpServer server;
    private final Application app = RuntimeEnvironment.getApplication();

    /** Starts the server stand-in on the shipped data, or on a copy with oldText replaced by newText. */
    static HttpServer startServer(String oldText, String newText) throws Exception {
        // Resolved against the working directory the tests run in.
        Path data = Paths.get("stubs/server/data.txt");
        if (oldText != null) {
            // A fresh temporary directory per call keeps each changed copy apart, and the shipped
            // file is never written.
            Path copy = Files.createTempDirectory("smartcall").resolve("data.txt");
            Files.writeString(copy, Files.readString(data, StandardCharsets.UTF_8).replace(oldText, newText), StandardCharsets.UTF_8);
            data = copy;
        }
        // Every server start also redirects the update check to the local store page, so no test
        // reaches the real store; a test may repoint it afterwards.
        MarketVersionChecker.storeUrl = "http://localhost:8765/store/apps/details?id=";
        return SmartCallServer.start(8765, data);
    }

    /** Sleeps 50 ms and moves the main looper's clock 50 ms, until the condition holds or five seconds pass. */
    static void idleUntil(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // At most 100 rounds of 50 ms, about five seconds: the real sleep gives background threads
        // time, and the clock step runs main-looper work they posted. On timeout it returns
        // silently and the caller's assertion fails.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    @After
    public void tearDown() {
        if (server != null)
            server.stop(0);
    }

    @Test
    public void asksForPermissionsUntilGivenThenOpensTerms() throws Exception {
        server = startServer(null, null);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Without the overlay permission start-up opens its settings screen and requests all five
        // runtime permissions.
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(app).getNextStartedActivity().getAction());
        assertArrayEquals(PERMISSIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        shadowOf(app).grantPermissions(Manifest.permission.ANSWER_PHONE_CALLS, Manifest.permission.READ_CONTACTS,
                Manifest.permission.CALL_PHONE, Manifest.permission.READ_CALL_LOG);
        // With four granted, 900 ms of looper time brings a new request listing only the one still
        // missing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
        assertArrayEquals(new String[]{Manifest.permission.READ_PHONE_STATE},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // Clears the overlay settings start so the wait below catches only the next activity.
        shadowOf(app).clearNextStartedActivities();

        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        idleUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        assertEquals(ServiceTermsActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void loggedInUserGoesToSettings() throws Exception {
        server = startServer(null, null);
        // With overlay, all permissions and a stored user id, start-up skips the terms and opens
        // settings.
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(app).grantPermissions(PERMISSIONS);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("userid", "pastor").commit();
        Robolectric.buildActivity(MainActivity.class).setup();
        idleUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        assertEquals(SmartCallPrefActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void deniedPermissionsStillLeadToTheTerms() throws Exception {
        server = startServer(null, null);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        int[] denied = new int[PERMISSIONS.length];
        Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        // Answering the request with every permission denied still moves start-up on to the terms.
        activity.onRequestPermissionsResult(0, PERMISSIONS, denied);
        shadowOf(app).clearNextStartedActivities();
        idleUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        assertEquals(ServiceTermsActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    private MainActivity startWithStoreVersion(String version) throws Exception {
        // The data holds this package's store version as 1.0; replacing that entry sets what the
        // store page reports.
        server = startServer("store|com.midenex.smartcall|1.0", "store|com.midenex.smartcall|" + version);
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(app).grantPermissions(PERMISSIONS);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waits for the lookup to land in market_store_version, then moves the clock 900 ms so the
        // delayed work acting on it runs.
        idleUntil(() -> version.equals(ReflectionHelpers.getField(activity, "market_store_version")));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
        return activity;
    }

    @Test
    public void requiredStoreVersionShowsTheUpdateDialog() throws Exception {
        // Store version 2.0 raises the update dialog, unlike 1.5 in
        // newerStoreVersionThatIsNotRequiredGoesOn.
        MainActivity activity = startWithStoreVersion("2.0");
        idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The store link is built without storeUrl, which still points at the local server, and
        // the activity finishes after opening it.
        assertEquals("https://play.google.com/store/apps/details?id=com.midenex.smartcall", store.getDataString());
        assertEquals(true, activity.isFinishing());
    }

    @Test
    public void storePageSlowerThanTheFirstCheckStillShowsTheUpdateDialog() throws Exception {
        // Store version 2.0 again, but the page is reached through /slow, which holds each request
        // until firstCheckDone is released or five seconds pass, then answers 302 to the real page
        // path with the same query, which HttpURLConnection follows.
        server = startServer("store|com.midenex.smartcall|1.0", "store|com.midenex.smartcall|2.0");
        // Holds the lookup until the first check has run, then sends it on to the stand-in's store page.
        CountDownLatch firstCheckDone = new CountDownLatch(1);
        server.createContext("/slow", exchange -> {
            try { firstCheckDone.await(5, TimeUnit.SECONDS); } catch (InterruptedException e) { }
            exchange.getResponseHeaders().add("Location", "/store/apps/details?" + exchange.getRequestURI().getRawQuery());
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
        });
        MarketVersionChecker.storeUrl = "http://localhost:8765/slow?id=";
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(app).grantPermissions(PERMISSIONS);
        Robolectric.buildActivity(MainActivity.class).setup();
        // The 900 ms in which start-up acts on the version pass while the lookup is still held, so
        // the dialog must come from the late answer, and nothing is started meanwhile.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
        firstCheckDone.countDown();
        idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void storeVersionBelowTheLocalOneIsNoUpdate() throws Exception {
        // Local version 10.0 against store version 2.0: the store's lower version raises no dialog
        // and start-up goes on to the terms.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "10.0";
        startWithStoreVersion("2.0");
        idleUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        assertEquals(ServiceTermsActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void newerStoreVersionThatIsNotRequiredGoesOn() throws Exception {
        // Store version 1.5 raises no dialog and start-up reaches the terms.
        startWithStoreVersion("1.5");
        idleUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        assertEquals(ServiceTermsActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void settingsScreenHoldsTheSixPreferences() {
        SmartCallPrefActivity activity = Robolectric.buildActivity(SmartCallPrefActivity.class).setup().get();
        for (String key : new String[]{"smartcall_use", "smartcall_search_use", "visit_memo_use",
                "smartcall_vertical_align", "smartcall_alpha", "smartcall_field"}) {
            // findPreference returns null for a key missing from the screen, and the key is the
            // failure message.
            assertNotNull(key, activity.findPreference(key));
        }
    }
}
