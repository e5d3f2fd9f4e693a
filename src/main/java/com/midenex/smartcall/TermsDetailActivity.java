/*
 * Shows one of two terms texts, chosen by a type string in the launching intent's extras, and
 * makes the action bar's Up button act as Back.
 */
package com.midenex.smartcall;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.widget.TextView;

public class TermsDetailActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_terms_detail);
        TextView termsTitle=findViewById(R.id.terms_info_title);
        TextView termsContent=findViewById(R.id.terms_info_content);
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        // Both the extra's key and the value it is compared to come from string resources, and the
        // launching intent must carry extras holding this key.
        String termsType=bundle.getString(getString(R.string.terms_type));
        // Any value other than the service type falls through to the personal-information title
        // and content.
        if(termsType.equals(getString(R.string.terms_service_type))){
            termsTitle.setText(getString(R.string.terms_service_title));
            termsContent.setText(getString(R.string.terms_service_content));
        }
        else{
            termsTitle.setText(getString(R.string.terms_personal_title));
            termsContent.setText(getString(R.string.terms_personal_content));
        }
        // Show the Up button in the action bar.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            makeActionBarBackButton();
    }
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void makeActionBarBackButton(){
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // android.R.id.home is the Up button enabled above, and it is handled like the Back key,
        // which closes this activity.
        if (id == android.R.id.home) {
            this.onBackPressed();
            return true;
        }


        return super.onOptionsItemSelected(item);
    }

}
