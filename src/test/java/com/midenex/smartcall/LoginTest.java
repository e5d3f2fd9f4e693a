/*
 * Drives LoginActivity under Robolectric: setUp grants READ_PHONE_STATE and gives the telephony
 * service a line number, then each test types into the id and password fields and submits with the
 * button or the keyboard action. Requests go to the local server on port 8765, which a test starts
 * only when it needs one, and results are read from toasts, dialogs and the default shared
 * preferences, where a successful login stores the user and church.
 */
package com.midenex.smartcall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Login against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    private HttpServer server;
    private LoginActivity activity;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        Context app = RuntimeEnvironment.getApplication();
        // With the permission granted the activity can read this number;
        // numberPromptLeftWithBackStillLogsIn clears it to get the number prompt instead.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number("01099998888");
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        if (server != null)
            server.stop(0);
    }

    private void typeLogin(String userid, String password) {
        ((EditText) activity.findViewById(R.id.useridInput)).setText(userid);
        ((EditText) activity.findViewById(R.id.passwordInput)).setText(password);
    }

    /** Logs in with the button and waits for the toast that ends the request. */
    private void login(String userid, String password) throws InterruptedException {
        // Every request path these tests take ends with a toast, so waiting up to five seconds for
        // one tells when the background request is done.
        typeLogin(userid, password);
        activity.findViewById(R.id.loginButton).performClick();
        StartTest.idleUntil(() -> ShadowToast.getLatestToast() != null);
    }

    @Test
    public void emptyFieldsGiveTheirToastAndSendNothing() {
        typeLogin("", "1234");
        activity.findViewById(R.id.loginButton).performClick();
        // Empty fields are refused before any request, so no progress dialog is ever shown.
        assertEquals(activity.getString(R.string.msg_input_userid), ShadowToast.getTextOfLatestToast());
        typeLogin("pastor", "");
        activity.findViewById(R.id.loginButton).performClick();
        assertEquals(activity.getString(R.string.msg_input_password), ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void userWithOneCurrentChurchIsStoredFromThePasswordAction() throws Exception {
        // With the shipped data this login is refused with msg_none_service, as the last test
        // shows; the replaced value lets it through.
        server = StartTest.startServer("2026-06-30", "2999-12-31");
        typeLogin("pastor", "1234");
        ((EditText) activity.findViewById(R.id.passwordInput)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(activity.progressDialog, ShadowDialog.getLatestDialog());
        // The user id is written once the answer arrives, together with the name and the single
        // church, after which the settings screen opens.
        StartTest.idleUntil(() -> prefs.contains("userid"));
        assertEquals("pastor", prefs.getString("userid", null));
        assertEquals("김목사", prefs.getString("username", null));
        assertEquals("1001", prefs.getString("church_code", null));
        assertEquals("사랑의교회", prefs.getString("church_name", null));
        assertEquals(SmartCallPrefActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void numberPromptLeftWithBackStillLogsIn() throws Exception {
        server = StartTest.startServer("2026-06-30", "2999-12-31");
        // Clearing the line number and rebuilding the activity makes it ask for the number in a
        // dialog.
        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number(null);
        activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ShadowAlertDialog.getLatestAlertDialog().onBackPressed();
        login("pastor", "1234");
        assertEquals("pastor", prefs.getString("userid", null));
    }

    @Test
    public void userWithTwoChurchesPicksOne() throws Exception {
        server = StartTest.startServer("2026-06-30", "2999-12-31");
        // This user has two churches, so a toast asks for a choice and a list appears; item 1, the
        // second entry, stores 1002.
        login("evangelist", "5678");
        assertEquals(activity.getString(R.string.msg_select_church), ShadowToast.getTextOfLatestToast());
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(picker).clickOnItem(1);
        assertEquals("1002", prefs.getString("church_code", null));
        assertEquals("새생명교회", prefs.getString("church_name", null));
    }

    @Test
    public void refusedLoginsShowTheirMessage() throws Exception {
        // No server runs yet, so the first attempt ends with a network error.
        login("pastor", "1234");
        assertEquals(activity.getString(R.string.msg_network_error), ShadowToast.getTextOfLatestToast());
        // With the shipped data the server answers but refuses the service; none of the three
        // attempts stores a user id.
        server = StartTest.startServer(null, null);
        // Clearing toasts makes the wait in login stop at the new toast instead of the previous
        // one.
        ShadowToast.reset();
        login("pastor", "1234");
        assertEquals(activity.getString(R.string.msg_none_service), ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        login("pastor", "wrong");
        assertEquals(activity.getString(R.string.msg_wrong_password), ShadowToast.getTextOfLatestToast());
        assertFalse(prefs.contains("userid"));
    }
}
