package com.midenex.smartcall;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

/**
 * Starts PopupService for each phone-state and outgoing-call broadcast that carries a number,
 * while SmartCall is switched on in the settings.
 */
public class CallReceiver extends BroadcastReceiver {
    /**
     * Runs for every broadcast the receiver gets, incoming or outgoing, and starts at most one
     * service per broadcast.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        // A missing setting counts as on, so SmartCall works before the settings screen is ever
        // saved.
        if (!sharedPref.getBoolean(PreferenceKeys.PREF_KEY_SMARTCALL_USE, true))
            return;
        Intent serviceIntent = new Intent(context, PopupService.class);
        // Copies every extra, so the service also gets the phone state that ends the popup.
        serviceIntent.putExtras(intent);
        // PopupService goes on only with an incoming number, so a dialled number goes under both.
        String outPhoneNumber = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
        if (outPhoneNumber != null)
            serviceIntent.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, outPhoneNumber);
        // A broadcast with no number at all, in either extra, starts nothing.
        if (serviceIntent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER) == null)
            return;
        // A foreground start, so the service has to post its notification shortly after it starts.
        context.startForegroundService(serviceIntent);
    }
}
