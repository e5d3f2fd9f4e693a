package com.midenex.smartcall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;
import android.webkit.WebView;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Writing a visit. */
@RunWith(RobolectricTestRunner.class)
public class WriteVisitTest {

    private WriteVisitActivity activity;
    private WebView webView;

    @Before
    public void setUp() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("last_caller_name", "홍길동").putString("last_caller_tid", "501").putString("username", "김목사")
                .putString("userid", "pastor").putString("church_code", "1001").commit();
        activity = Robolectric.buildActivity(WriteVisitActivity.class).setup().get();
        webView = activity.findViewById(R.id.writing_visit_webview);
        assertEquals("file:///android_asset/www/visit.html", shadowOf(webView).getLastLoadedUrl());
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "file:///android_asset/www/visit.html");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private WriteVisitActivity.JavascriptInterface page() {
        return (WriteVisitActivity.JavascriptInterface) shadowOf(webView).getJavascriptInterface("SmartCall");
    }

    @Test
    public void savedVisitClosesTheForm() {
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.KOREAN).format(System.currentTimeMillis());
        assertEquals("javascript:setInfo(\"" + today + "\",\"김목사\",\"홍길동\",\"pastor\",\"1001\",\"501\");", shadowOf(webView).getLastLoadedUrl());
        shadowOf(activity).clickMenuItem(R.id.save);
        assertEquals("submitVisit();", shadowOf(webView).getLastEvaluatedJavascript());
        page().saveCloseWindow("");
        assertEquals("성공적으로 저장되었습니다.", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void menuBeforeThePageHasLoadedDoesNothing() {
        WriteVisitActivity loading = Robolectric.buildActivity(WriteVisitActivity.class).setup().get();
        shadowOf(loading).clickMenuItem(R.id.save);
        shadowOf(loading).clickMenuItem(android.R.id.home);
        assertFalse(loading.isFinishing());
    }

    @Test
    public void emptyFieldKeepsTheFormOpenAndUpCloses() {
        page().emptyField("");
        assertEquals("필수 입력항목을 입력해 주세요.", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertEquals("closeWindow();", shadowOf(webView).getLastEvaluatedJavascript());
        page().closeWindow("");
        assertTrue(activity.isFinishing());
    }
}
