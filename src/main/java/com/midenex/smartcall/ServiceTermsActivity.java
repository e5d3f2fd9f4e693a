/*
 * Terms-consent screen: both checkboxes must be ticked before the login screen opens. Each terms
 * button opens TermsDetailActivity with the matching type.
 */
package com.midenex.smartcall;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Toast;

public class ServiceTermsActivity extends Activity {
    private CheckBox checkPersonalTerms;
    private CheckBox checkServiceTerms;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_service_terms);
        checkPersonalTerms = findViewById(R.id.check_personal_terms);
        checkServiceTerms = findViewById(R.id.check_service_terms);
    }

    /**
     * Dispatches by view id; clicks from any other id are ignored.
     */
    public void onClick(View view){
        switch (view.getId()){
            case R.id.access_login_view :
                if(checkPersonalTerms.isChecked() && checkServiceTerms.isChecked()) {
                    // This activity finishes as login opens, so pressing Back from login does not
                    // return to the terms screen.
                    finish();
                    startActivity(new Intent(getApplicationContext(), LoginActivity.class));
                }
                else
                    Toast.makeText(this, getResources().getString(R.string.msg_access_terms), Toast.LENGTH_SHORT).show();
                break;
            case R.id.personal_terms_btn_2 :
                accessDetailInfo(getString(R.string.terms_personal_type));
                break;
            case R.id.service_terms_btn_2 :
                accessDetailInfo(getString(R.string.terms_service_type));
                break;
        }
    }

    /**
     * The type travels under the extra key held in R.string.terms_type, so TermsDetailActivity
     * must read it with that same key.
     */
    private void accessDetailInfo(String type){
        Intent termsDetailActivity = new Intent(getApplicationContext(), TermsDetailActivity.class);
        termsDetailActivity.putExtra(getString(R.string.terms_type), type);
        startActivity(termsDetailActivity);
    }
}
