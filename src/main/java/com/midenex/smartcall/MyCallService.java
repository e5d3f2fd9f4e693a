/*
 * InCallService subclass that logs once when constructed and hands each added call to the default
 * implementation.
 */
package com.midenex.smartcall;

import android.telecom.Call;
import android.telecom.InCallService;
import android.util.Log;

public class MyCallService extends InCallService {

    private static String TAG = "MyConnectionService";

    public MyCallService() {
        Log.i("asdf","erere");
    }

    @Override
    public void onCallAdded(Call call) {
        super.onCallAdded(call);
    }

}
