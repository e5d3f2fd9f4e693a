/*
 * Holds the string keys under which settings and last-call data are stored in the default shared
 * preferences.
 */
package com.midenex.smartcall;

/**
 * Shared-preference key names.
 */
public class PreferenceKeys {
    public static final String PREF_KEY_VISIT_MEMO_USE = "visit_memo_use";
    public static final String PREF_KEY_SMARTCALL_USE = "smartcall_use";
    /**
     * PopupService also reads "userid" and "church_code" by literal string, so these values must
     * stay equal to those literals.
     */
    public static final String PREF_KEY_USER_ID = "userid";
    public static final String PREF_KEY_CHURCH_CODE = "church_code";
    public static final String PREF_KEY_CHURCH_NAME = "church_name"; // church name
    public static final String PREF_KEY_USERNAME ="username";
    public static final String PREF_KEY_SMARTCALL_SEARCH_USE = "smartcall_search_use";
    public static final String PREF_KEY_LAST_CALLER_NAME = "last_caller_name";

}
