/*
 * Shows the login form, sends the user id, password and phone number to the server, and acts on
 * the status the server returns. onCreate fills phoneNumber from the telephony service or, failing
 * that, from a prompt, and wires the password field's editor action. That action and the login
 * button both run validateLoginForm, show the progress dialog and call requestLogin. The reply
 * reaches responseLogin through httpCallback, which removes the dialog and turns the status into a
 * message or a login. A successful login with several churches first asks the user to pick one,
 * and saveLogin then stores the choice in the default shared preferences, closes this screen and
 * opens SmartCallPrefActivity.
 */
package com.midenex.smartcall;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {

    /**
     * Id used with showDialog and removeDialog; onCreateDialog builds the progress dialog for it.
     */
    public static final int PROGRESS_DIALOG = 1001;

    /**
     * Set from the server reply in responseLogin and read by the church picker's click handler.
     */
    String user_id;
    String user_name;
    String churchCode;
    String churchName;
    /**
     * Parallel lists filled from the server's info array: the same index in each holds one
     * church's name and code, and the picker's selected position relies on that.
     */
    ArrayList<String> churchNames;
    ArrayList<String> churchCodes;
    /**
     * Starts as "" so onCreate asks the telephony service; that call can leave it null, which
     * requestLogin turns back into "".
     */
    String phoneNumber = "";

    ProgressDialog progressDialog;

    /**
     * Exceptions thrown by responseLogin are caught and dropped here, so none of them leave the
     * callback.
     */
    HttpCallback httpCallback = new HttpCallback() {
        @Override
        public void onResult(String response) {
            try {
                responseLogin(response);
            } catch(Exception e) {
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        // The telephony service is asked only while no number is set; a null or "" result from it
        // opens the manual-entry prompt below.
        if (phoneNumber != null && phoneNumber.equals(""))
            phoneNumber = telephonyManager.getLine1Number();
        if (phoneNumber == null || phoneNumber.equals("")) {
            // build alert dialog
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(LoginActivity.this);
            dialogBuilder.setTitle(R.string.app_name);
            dialogBuilder.setMessage(R.string.msg_require_phonenumber);
            final EditText input = new EditText(LoginActivity.this);
            input.setInputType(InputType.TYPE_CLASS_PHONE);
            input.setGravity(Gravity.CENTER);
            // At most 13 characters can be typed.
            input.setFilters(new InputFilter[] {new InputFilter.LengthFilter(13)});
            dialogBuilder.setView(input);

            // if the OK button is clicked
            dialogBuilder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int button) {
                    String number = input.getText().toString();
                    // The typed text is kept as it is, even when empty; requestLogin reads it only
                    // when it builds the request parameters.
                    phoneNumber = number;
                }
            });
            // if the Cancel button is clicked
            dialogBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int button) {
                    // Declining to give a number closes the login screen.
                    finish();
                }
            });

            // show does not block, so the login form below is set up while the prompt is still
            // open.
            dialogBuilder.show();
        }

        final EditText useridInput = findViewById(R.id.useridInput);
        final EditText passwordInput = findViewById(R.id.passwordInput);
        // Asks the keyboard to start in English mode for the id field; the input method may ignore
        // this hint.
        useridInput.setPrivateImeOptions("defaultInputmode=english;");
        passwordInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (v.getId() == R.id.passwordInput) {
                    if (validateLoginForm()) {
                        showDialog(PROGRESS_DIALOG);
                        requestLogin();
                    }
                }
                // Returning false leaves the default editor action handling in place after the
                // login has been started.
                return false;
            }
        });

    }

    /**
     * Checks the id first, then the password; the first empty one gets a toast and focus, and the
     * check stops there. Input made only of spaces counts as filled.
     */
    private boolean validateLoginForm() {
        EditText useridInput = findViewById(R.id.useridInput);
        EditText passwordInput = findViewById(R.id.passwordInput);
        String userid = useridInput.getEditableText().toString();
        String password = passwordInput.getEditableText().toString();
        if ("".equals(userid)) {
            Toast.makeText(this, getResources().getText(R.string.msg_input_userid), Toast.LENGTH_SHORT).show();
            useridInput.requestFocus();
            return false;
        }
        if ("".equals(password)) {
            Toast.makeText(this, getResources().getText(R.string.msg_input_password), Toast.LENGTH_SHORT).show();
            passwordInput.requestFocus();
            return false;
        }
        return true;
    }

    /**
     * Posts user_id, user_passwd and user_phone to the login_check endpoint under server_url; the
     * reply comes back through httpCallback on the main thread.
     */
    private void requestLogin() {
        EditText useridInput = findViewById(R.id.useridInput);
        EditText passwordInput = findViewById(R.id.passwordInput);
        String userid = useridInput.getEditableText().toString();
        String password = passwordInput.getEditableText().toString();
        // "" if no number was obtained, also when the number prompt was left with back.
        String phone = phoneNumber == null ? "" : phoneNumber;

        String url = getString(R.string.server_url) + "/api/smart_call/login_check";
        HttpRequester requester = new HttpRequester();
        HashMap<String,String> param = new HashMap<>();
        param.put("user_id", userid);
        param.put("user_passwd", password);
        param.put("user_phone", phone);
        requester.request(url, param, httpCallback);
    }

    private void responseLogin(String response) {
        // Removed first, so the progress dialog closes on every path below, including JSON errors.
        removeDialog(PROGRESS_DIALOG);

        if (response == null) {
            // 네트워크 에러
            Toast.makeText(this, getResources().getString(R.string.msg_network_error), Toast.LENGTH_SHORT).show();
        }
        else {
            try {
                JSONObject resObj = new JSONObject(response);
                // getInt throws JSONException when status is missing or cannot be read as a
                // number, which reaches the catch below and shows the network-error toast.
                int state = resObj.getInt("status");
                // A status not listed in the switch shows nothing, and the user stays on the form.
                switch (state) {
                    case 1:
                        user_id = resObj.getString("user_id");
                        user_name = resObj.getString("name");

                        // Cleared so that no church from an earlier reply is carried into this
                        // login.
                        churchCode = "";
                        churchName = "";

                        JSONArray array = resObj.getJSONArray("info");

                        // More than one church needs a choice. Exactly one takes the else branch,
                        // and so does an empty array, where getJSONObject(0) throws and the catch
                        // shows the network-error toast.
                        if (array.length() > 1) {
                            //교회선택팝업
                            churchNames = new ArrayList<>();
                            churchCodes = new ArrayList<>();

                            for (int i=0; i<array.length(); i++) {
                                JSONObject jsonObj = array.getJSONObject(i);
                                // These locals shadow the churchName and churchCode fields, which
                                // stay "" on this path.
                                String churchName = jsonObj.getString("churchName");
                                String churchCode = jsonObj.getString("churchCode");
                                churchNames.add(churchName);
                                churchCodes.add(churchCode);
                            }

                            String[] selectChurchName = new String[churchNames.size()];
                            selectChurchName = churchNames.toArray(selectChurchName);

                            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(LoginActivity.this);

                            dialogBuilder.setTitle(R.string.title_select_church);
                            dialogBuilder.setItems(selectChurchName, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // which is the tapped row's position, the same index under
                                    // which both lists stored that church.
                                    saveLogin(user_id, user_name, churchCodes.get(which), churchNames.get(which));
                                }
                            });

                            dialogBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int button) {
                                    // Cancelling the church choice closes the login screen without
                                    // saving anything.
                                    finish();
                                }
                            });

                            dialogBuilder.show();
                            Toast.makeText(this, getResources().getString(R.string.msg_select_church), Toast.LENGTH_SHORT).show();
                            // Saving waits for the user's pick in the dialog, so the method ends
                            // here.
                            return;

                        }
                        else {
                            JSONObject jsonObj = array.getJSONObject(0);
                            churchCode = jsonObj.getString("churchCode");
                            churchName = jsonObj.getString("churchName");

                            saveLogin(user_id, user_name, churchCode, churchName);

                        }
                        break;
                    case -1:
                        // 아이디 없음
                        Toast.makeText(this, getResources().getString(R.string.msg_wrong_userid), Toast.LENGTH_SHORT).show();
                        break;
                    case -2:
                        // 비밀번호 불일치
                        Toast.makeText(this, getResources().getString(R.string.msg_wrong_password), Toast.LENGTH_SHORT).show();
                        break;
                    case -3:
                        // 허용되지 않은 사용자
                        Toast.makeText(this, getResources().getString(R.string.msg_not_allowed), Toast.LENGTH_SHORT).show();
                        break;
                    case -4:
                        // 서비스 만료
                        Toast.makeText(this, getResources().getString(R.string.msg_none_service), Toast.LENGTH_SHORT).show();
                        break;
                    case -10:
                        // 기타 에러
                        Toast.makeText(this, "", Toast.LENGTH_SHORT).show();
                        break;
                }
            } catch (JSONException e) {
                // A reply that is not the expected JSON is reported to the user as a network
                // error.
                e.printStackTrace();
                Toast.makeText(this, getResources().getString(R.string.msg_network_error), Toast.LENGTH_SHORT).show();
            }
        }
    }



    @Override
    protected Dialog onCreateDialog(int id) {
        // The activity caches the dialog built here after the first showDialog; removeDialog in
        // responseLogin drops it, so the next login attempt builds a new one.
        if (id == PROGRESS_DIALOG) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage("로그인 중입니다...");
            return progressDialog;
        }
        return super.onCreateDialog(id);
    }

    /**
     * Click handler for the login button, bound from the layout; it runs the same
     * validation and request as the password editor action.
     */
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.loginButton:
                if (validateLoginForm()) {
                    showDialog(PROGRESS_DIALOG);
                    requestLogin();
                }
                break;
        }
    }

    /**
     * commit writes synchronously before this screen closes, so SmartCallPrefActivity and
     * MainActivity's userid check see the new values.
     */
    private void saveLogin(final String user_id, final String user_name, final String church_code, final String church_name) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("userid", user_id);
        editor.putString("username", user_name);
        editor.putString("church_code", church_code);
        editor.putString("church_name", church_name);
        editor.commit();

        // finish only marks the activity to close, so starting the next screen and showing the
        // toast afterwards still work.
        finish();
        Intent intent = new Intent(getApplicationContext(), SmartCallPrefActivity.class);

        startActivity(intent);
        Toast.makeText(this, getResources().getString(R.string.msg_login_success), Toast.LENGTH_SHORT).show();
    }
}
