/*
 * Checks ServiceTermsActivity and TermsDetailActivity under Robolectric: login is reached only
 * once both agreement boxes are ticked, and each detail button opens the detail screen with its
 * own title and text from the string resources.
 */
package com.midenex.smartcall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Terms agreement and terms text. */
@RunWith(RobolectricTestRunner.class)
public class TermsTest {

    @Test
    public void bothTermsMustBeCheckedToReachLogin() {
        ServiceTermsActivity activity = Robolectric.buildActivity(ServiceTermsActivity.class).setup().get();
        ((CheckBox) activity.findViewById(R.id.check_service_terms)).setChecked(true);
        // With only the service terms ticked, the click gives the msg_access_terms toast, keeps
        // the screen open and starts nothing.
        activity.findViewById(R.id.access_login_view).performClick();
        assertEquals(activity.getString(R.string.msg_access_terms), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());

        ((CheckBox) activity.findViewById(R.id.check_personal_terms)).setChecked(true);
        activity.findViewById(R.id.access_login_view).performClick();
        // With both boxes ticked the screen finishes and hands over to LoginActivity.
        assertTrue(activity.isFinishing());
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    private TermsDetailActivity openDetail(int button) {
        ServiceTermsActivity terms = Robolectric.buildActivity(ServiceTermsActivity.class).setup().get();
        terms.findViewById(button).performClick();
        // The detail screen is built from the intent the terms screen started, so it gets whatever
        // that intent carries to choose the text.
        Intent intent = shadowOf(terms).getNextStartedActivity();
        return Robolectric.buildActivity(TermsDetailActivity.class, intent).setup().get();
    }

    @Test
    public void detailButtonsShowTheirTerms() {
        TermsDetailActivity service = openDetail(R.id.service_terms_btn_2);
        assertEquals(service.getString(R.string.terms_service_title), ((TextView) service.findViewById(R.id.terms_info_title)).getText().toString());
        assertEquals(service.getString(R.string.terms_service_content), ((TextView) service.findViewById(R.id.terms_info_content)).getText().toString());

        TermsDetailActivity personal = openDetail(R.id.personal_terms_btn_2);
        assertEquals(personal.getString(R.string.terms_personal_title), ((TextView) personal.findViewById(R.id.terms_info_title)).getText().toString());
        assertEquals(personal.getString(R.string.terms_personal_content), ((TextView) personal.findViewById(R.id.terms_info_content)).getText().toString());
        // The action bar's home item closes the detail screen.
        shadowOf(personal).clickMenuItem(android.R.id.home);
        assertTrue(personal.isFinishing());
    }
}
