/*
 * Drives PopupService under Robolectric: a call broadcast goes to the app's receiver, the intent
 * that the receiver starts the service with is captured and given to a ServiceController, and the
 * test then plays the page's part by fetching the member from the local server on port 8765 and
 * passing the answer to the SmartCall JavaScript interface's finishLoad. Each test runs in the
 * ko-rKR locale, against a server that setUp starts and tearDown stops, with a user id and church
 * code already stored for the popup to send to the page.
 */
package com.midenex.smartcall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.telecom.InCallService;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** Call popup, visit prompt and in-call service. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "ko-rKR")
public class CallTest {

    /**
     * Started fresh for each test on port 8765; stopping it in tearDown frees the port for the
     * next test's server.
     */
    private HttpServer server;
    private final Application app = RuntimeEnvironment.getApplication();
    private SharedPreferences prefs;
    /**
     * Holds the controller from the latest startPopup call, so a test can destroy the service it
     * started.
     */
    private ServiceController<PopupService> controller;

    @Before
    public void setUp() throws Exception {
        server = StartTest.startServer(null, null);
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // The page call later carries exactly these two values, pastor and 1001, as setNumber's
        // first arguments.
        prefs.edit().putString("userid", "pastor").putString("church_code", "1001").commit();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * The number goes under EXTRA_INCOMING_NUMBER, which the receiver needs before it starts
     * anything.
     */
    private static Intent phoneState(String state, String number) {
        return new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, state).putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number);
    }

    /** Sends the broadcast to the app and returns the intent that its receiver started PopupService with. */
    private Intent broadcast(Intent intent) {
        app.sendBroadcast(intent);
        // The receiver runs on the main looper, so the looper is idled before the started-service
        // queue is read; when the receiver returns early the queue is empty and this returns null.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedService();
    }

    private PopupService startPopup(Intent broadcast) {
        controller = Robolectric.buildService(PopupService.class, broadcast(broadcast));
        // As on a device, the service is its base context's outer context, where android:onClick is looked up.
        ReflectionHelpers.callInstanceMethod(controller.get().getBaseContext(), "setOuterContext", ClassParameter.from(Context.class, controller.get()));
        // create runs onCreate and startCommand(0, 1) delivers the intent once with start id 1;
        // later tests pass further intents with start id 2 straight to onStartCommand.
        return controller.create().startCommand(0, 1).get();
    }

    /** Does what list.html does with the stand-in's answer for the number, then hands it to finishLoad. */
    private void finishLoad(PopupService service, String phone) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:8765/api/smart_call/get_member_info").openConnection();
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(("user_id=pastor&church_code=1001&phone=" + phone).getBytes(StandardCharsets.UTF_8));
        }
        JSONObject member = new JSONObject(new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        // Packs the answer into the four-element array that finishLoad reads, in the order name,
        // image URL, tid, raw image URL; opt gives null for a missing field instead of throwing.
        JSONArray info = new JSONArray().put(member.opt("name")).put(member.opt("image_url")).put(member.opt("tid")).put(member.opt("image_raw_url"));
        ((PopupService.JavascriptInterface) shadowOf(service.webView).getJavascriptInterface("SmartCall")).finishLoad(info.toString());
        // finishLoad's effects reach the views only after the main looper runs.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void ringingCallShowsTheMatchedMember() throws Exception {
        // Bottom alignment and an alpha setting of 40 must come out as Gravity.BOTTOM and 0.4 on
        // the window's layout params.
        prefs.edit().putString("smartcall_vertical_align", "bottom").putInt("smartcall_alpha", 40).commit();
        PopupService service = startPopup(phoneState(TelephonyManager.EXTRA_STATE_RINGING, "01012345678"));
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        assertEquals(Gravity.BOTTOM, service.params.gravity);
        assertEquals(0.4f, service.params.alpha, 0.001f);
        // The eleven-digit number is shown split 3-4-4 with hyphens.
        assertEquals("010-1234-5678", ((TextView) service.floatingView.findViewById(R.id.toast_number_text_view)).getText().toString());
        assertEquals("file:///android_asset/www/list.html?1", shadowOf(service.webView).getLastLoadedUrl());
        // The shadow WebView runs no page, so onPageFinished is called by hand with the URL the
        // service loaded.
        shadowOf(service.webView).getWebViewClient().onPageFinished(service.webView, "file:///android_asset/www/list.html?1");
        // The setNumber call only shows up once the clock has moved 900 ms; the church code goes
        // in unquoted and the last argument is an empty string.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
        assertEquals("setNumber(\"pastor\",1001,\"01012345678\",\"\");", shadowOf(service.webView).getLastEvaluatedJavascript());

        // The matched name is shown and also stored, with its tid, in the preferences.
        finishLoad(service, "01012345678");
        assertEquals("홍길동", ((TextView) service.floatingView.findViewById(R.id.toast_name_text_view)).getText().toString());
        assertEquals("홍길동", prefs.getString("last_caller_name", null));
        assertEquals("501", prefs.getString("last_caller_tid", null));

        // The photo arrives asynchronously, so the test waits up to five seconds for SYNC_IMAGE
        // before clicking it.
        StartTest.idleUntil(() -> service.personImageStatus == service.SYNC_IMAGE);
        View photo = service.floatingView.findViewById(R.id.toast_person_image);
        photo.performClick();
        assertNotNull(service.bigPersonImageView);
        int flags = ((WindowManager.LayoutParams) service.bigPersonImageView.getLayoutParams()).flags;
        // The enlarged photo's window must not take focus; the mask isolates that one flag.
        assertEquals(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        service.bigPersonImageView.performClick();
        assertNull(service.bigPersonImageView);

        // The close icon only stops the service; floatingView is cleared when destroy runs
        // onDestroy.
        service.floatingView.findViewById(R.id.Widget_Close_Icon).performClick();
        assertTrue(shadowOf(service).isStoppedBySelf());
        controller.destroy();
        assertNull(service.floatingView);
    }

    @Test
    public void nothingStartsWhileSmartCallIsOff() {
        prefs.edit().putBoolean(PreferenceKeys.PREF_KEY_SMARTCALL_USE, false).commit();
        // With the switch off the receiver returns before starting anything, so no service intent
        // is queued.
        assertNull(broadcast(phoneState(TelephonyManager.EXTRA_STATE_RINGING, "01012345678")));
    }

    @Test
    public void outgoingCallShowsThePopupOnlyWithSearchUse() {
        Intent outgoing = new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, "01012345678");
        assertNotNull(startPopup(outgoing).floatingView);
        // With the search switch off the service still starts for the outgoing call but shows no
        // popup.
        prefs.edit().putBoolean(PreferenceKeys.PREF_KEY_SMARTCALL_SEARCH_USE, false).commit();
        assertNull(startPopup(outgoing).floatingView);
    }

    private void touch(View view, int action, float x) {
        // Builds a single-pointer event at height 5 with no meta state.
        view.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, 5, 0));
    }

    @Test
    public void swipeDismissesThePopupOnce() {
        PopupService service = startPopup(phoneState(TelephonyManager.EXTRA_STATE_RINGING, "01012345678"));
        shadowOf(Looper.getMainLooper()).idle();
        View view = service.floatingView;
        // The swipe distances below are fractions of this width, so layout must have given it a
        // size.
        int width = view.getWidth();
        assertTrue(width > 0);

        // Starts on the popup's free middle, away from the photo, the close icon and the page.
        float x = width / 3;
        touch(view, MotionEvent.ACTION_DOWN, x);
        // A quarter width passes the touch slop, so the window follows: for width 300, params.x
        // becomes 75, and since 75 is not above a third (100) the release springs it back to 0.
        touch(view, MotionEvent.ACTION_MOVE, x + width / 4f);
        assertEquals(width / 4, service.params.x);
        touch(view, MotionEvent.ACTION_UP, x + width / 4f);
        assertEquals(0, service.params.x);
        assertFalse(service.swipeDismissTouchListener.getDismissCondition());

        touch(view, MotionEvent.ACTION_DOWN, x);
        // Half the width, 150 of 300, is past the third, so the release dismisses the popup and
        // the service stops itself.
        touch(view, MotionEvent.ACTION_MOVE, x + width / 2f);
        touch(view, MotionEvent.ACTION_UP, x + width / 2f);
        assertTrue(service.swipeDismissTouchListener.getDismissCondition());
        assertTrue(shadowOf(service).isStoppedBySelf());
        shadowOf(Looper.getMainLooper()).idle();
        controller.destroy();
    }

    @Test
    public void matchedCallEndOpensTheVisitPrompt() throws Exception {
        PopupService service = startPopup(phoneState(TelephonyManager.EXTRA_STATE_RINGING, "01012345678"));
        finishLoad(service, "01012345678");
        // The idle broadcast goes through the receiver too, and its intent is handed straight to
        // the running service.
        service.onStartCommand(broadcast(phoneState(TelephonyManager.EXTRA_STATE_IDLE, "01012345678")), 0, 2);
        assertNull(service.floatingView);
        Intent prompt = shadowOf(service).getNextStartedActivity();
        // A member was matched, so the call's end closes the popup and starts the visit prompt.
        assertEquals(VIsitDialogActivity.class.getName(), prompt.getComponent().getClassName());

        VIsitDialogActivity activity = Robolectric.buildActivity(VIsitDialogActivity.class, prompt).setup().get();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        // The prompt's message is the caller's name followed by the msg_comfirm_visiting string.
        assertEquals("홍길동" + activity.getString(R.string.msg_comfirm_visiting), shadowOf(alert).getMessage().toString());
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(WriteVisitActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void unmatchedCallEndClosesThePopupAndOpensNothing() throws Exception {
        PopupService service = startPopup(phoneState(TelephonyManager.EXTRA_STATE_RINGING, "01099990000"));
        finishLoad(service, "01099990000");
        service.onStartCommand(broadcast(phoneState(TelephonyManager.EXTRA_STATE_IDLE, "01099990000")), 0, 2);
        // After a call whose number matched no member, the popup closes and no activity starts.
        assertNull(shadowOf(service).getNextStartedActivity());
        assertNull(service.floatingView);
    }

    @Test
    public void telecomCanBindTheInCallService() {
        // Queries for services in this package that handle InCallService's interface; the first
        // must be MyCallService, guarded by BIND_INCALL_SERVICE so only holders of that permission
        // can bind it.
        List<ResolveInfo> services = app.getPackageManager().queryIntentServices(
                new Intent(InCallService.SERVICE_INTERFACE).setPackage(app.getPackageName()), 0);
        assertEquals(MyCallService.class.getName(), services.get(0).serviceInfo.name);
        assertEquals(Manifest.permission.BIND_INCALL_SERVICE, services.get(0).serviceInfo.permission);
    }
}
