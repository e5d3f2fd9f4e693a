/*
 * Acts as a title-less host for a yes/no dialog that asks whether to write a visiting record for
 * the last caller, whose name is read from default shared preferences. Each resume shows the
 * dialog. Yes finishes this activity and opens WriteVisitActivity, and no just finishes. Pausing
 * dismisses the dialog and finishes as well, so the activity does not stay behind other screens.
 */
package com.midenex.smartcall;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.Window;

public class VIsitDialogActivity extends AppCompatActivity {

    public AlertDialog mAlert;
    String callerName;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE); // Dialog로 사용하기 위해 사용.

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        // This is empty when no caller has been stored, and then the message is only the
        // confirmation text.
        callerName=sharedPref.getString("last_caller_name", "");

    }

    public void showAlert(){

        // The caller's name is joined directly to the front of the resource message, with no
        // separator.
        mAlert = new AlertDialog.Builder(this).setTitle(R.string.write_visiting)
                .setMessage(callerName+getResources().getString(R.string.msg_comfirm_visiting))
                .setPositiveButton(R.string.yes,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int whichButton) {
                                finish();
                                Intent visitIntent=new Intent(getApplicationContext(), WriteVisitActivity.class);
                                startActivity(visitIntent);

                            }
                        }
                )
                .setNegativeButton(R.string.no,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int whichButton) {
                                finish();
                            }
                        }
                )
                .create();
        mAlert.show();
    }
    @Override
    protected void onResume() {
        super.onResume();
        showAlert();

    }

    @Override
    protected void onPause() {
        super.onPause();
        // The null check covers a pause that comes before showAlert has run. Dismissing here keeps
        // the dialog's window from staying attached to a finished activity.
        if(mAlert != null && mAlert.isShowing()){
            mAlert.dismiss();
        }
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }
}
