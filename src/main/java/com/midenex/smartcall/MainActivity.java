/*
 * Start-up screen that gathers permissions, checks whether the store has a newer app version, and
 * then forwards to either the terms screen or the settings screen. startAction records the
 * installed version and starts the store lookup on versionThread. On API 23 and above it runs
 * checkStatus, which requests missing phone and contacts permissions and repeats through mHandler
 * until none are missing or one is denied; both ways end in checkVersion. checkVersion waits for
 * the lookup thread and asks the server whether to upgrade only when the store version is higher;
 * a "Y" reply shows the update prompt, and anything else goes to actionStart. onCreate also opens
 * the overlay permission settings when drawing over other apps is not allowed.
 */
package com.midenex.smartcall;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MainActivity extends AppCompatActivity {

    /**
     * Request code sent with the overlay settings intent.
     */
    public static final int REQ_CODE_OVERLAY_PERMISSION = 9999;

    private boolean requestedClose = false;
    private AlertDialog mAlert;
    /**
     * Null when getVersion cannot find the package; compareVersion treats null as "".
     */
    private String local_app_version = "";
    private String market_store_version = "";
    private String packageName = "";
    private Thread versionThread;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // startAction calls setContentView itself, so onCreate sets no layout.
        startAction();

        // 23 이상 버전 체크
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // 다른 앱 위에 그리기 권한 체크
            if (!Settings.canDrawOverlays(this)) {
                // 설정 없으면 설정 화면으로 이동
                onObtainingPermissionOverlayWindow();
            }
        }

    }

    public void startAction() {
        local_app_version = getVersion(this);
        packageName = this.getPackageName();
        // Fetches the store version on a background thread; checkVersion reads it once that
        // thread has ended.
        getMarketStoreVersion(packageName);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            checkStatus();
        } else {
            checkVersion();
        }

        // The permission and version steps are only scheduled above and run later on the main
        // thread, after this layout is in place.
        setContentView(R.layout.activity_main);
    }

    public void onObtainingPermissionOverlayWindow()
    {
        // The package: URI opens the settings page for this app directly.
        Intent intent = new Intent (Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse ("package:" + getPackageName ()));
        startActivityForResult(intent, REQ_CODE_OVERLAY_PERMISSION);
    }

    /**
     * Each pass rebuilds the list from the current permission state, so permissions granted since
     * the last pass drop out of the request.
     */
    public void checkStatus()
    {
        List<String> permissions = new ArrayList<String>();

        //권한 상태를 검사하고 허용되지 않은 권한만 permissions에 넣는다.
        if(ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.ANSWER_PHONE_CALLS) == PackageManager.PERMISSION_DENIED)
        {
            permissions.add(Manifest.permission.ANSWER_PHONE_CALLS);
        }

        if(ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_DENIED)
        {
            permissions.add(Manifest.permission.READ_CONTACTS);
        }

        if(ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_DENIED)
        {
            permissions.add(Manifest.permission.CALL_PHONE);
        }

        if(ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.READ_CALL_LOG) == PackageManager.PERMISSION_DENIED)
        {
            permissions.add(Manifest.permission.READ_CALL_LOG);
        }

        if(ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_DENIED)
        {
            permissions.add(Manifest.permission.READ_PHONE_STATE);
        }


        if(permissions.isEmpty() == false) // 상태 체크 후 결과가 true 일 시 필요한 권한을 요청
        {
            String[] req_permissions = permissions.toArray(new String[permissions.size()]);

            // Re-checks every 900 ms until all permissions are granted; a denial ends the re-checks
            // in onRequestPermissionsResult.
            ActivityCompat.requestPermissions(MainActivity.this, req_permissions, 0);
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    checkStatus();
                }
            }, 900);
        }
        else
        {
            checkVersion();
        }

    }

    /**
     * Polls on the main thread: the first look is 0.9 s after the call and each later one 0.9 s
     * after that, so a lookup that takes 2 s is compared at about 2.7 s. versionThread has already
     * been started by startAction before any path reaches here.
     */
    public void checkVersion()
    {
        //market_store_version이 할당될때까지 약 0.9초 딜레이
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // The store lookup is still running: look again 0.9 seconds later.
                if (versionThread.isAlive()) {
                    // this is the same Runnable, posted again.
                    new Handler().postDelayed(this, 900);
                    return;
                }
                // Only a strictly newer store version asks the server, and the server's reply
                // decides whether the update prompt is shown.
                if(compareVersion(market_store_version, local_app_version) > 0)
                {
                    String url = getString(R.string.server_url) + "/api/smart_call/get_version_upgrade_state";
                    HttpRequester requester = new HttpRequester();
                    HashMap<String,String> param = new HashMap<>();
                    param.put("market_store_version", market_store_version);
                    // The reply is handled by versionCheck through httpCallback.
                    requester.request(url, param, httpCallback);
                }
                else
                {
                    actionStart(requestedClose);
                }
            }
        }, 900);


    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // A denied permission is not asked for again; start-up goes on to the version check.
        for (int grantResult : grantResults) {
            // When every result is granted the loop ends without action, and the checkStatus pass
            // already queued finds the list empty and calls checkVersion.
            if (grantResult == PackageManager.PERMISSION_DENIED) {
                // Clearing every queued message on mHandler removes the pending checkStatus pass
                // before checkVersion starts.
                mHandler.removeCallbacksAndMessages(null);
                checkVersion();
                return;
            }
        }
    }

    @Override
    protected void onDestroy()
    {
        // Stops the permission re-checks of a screen that is gone.
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Compares two versions part by part, a numeric part as a number ("1.10" is above "1.9");
     * null counts as "".
     */
    static int compareVersion(String a, String b)
    {
        // Missing trailing parts count as "0", so "2" equals "2.0". A part that is not all digits
        // on both sides is compared as text, so "1.2a" is above "1.2", and null against "1"
        // compares "" with "1" and gives a negative result.
        String[] x = (a == null ? "" : a).split("\\."), y = (b == null ? "" : b).split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            String p = i < x.length ? x[i] : "0", q = i < y.length ? y[i] : "0";
            int c = p.matches("\\d+") && q.matches("\\d+") ? Long.compare(Long.parseLong(p), Long.parseLong(q)) : p.compareTo(q);
            if (c != 0)
                return c;
        }
        return 0;
    }

    public void actionStart(boolean requestedClose)
    {
        // requestedClose is never set, so this always proceeds.
        if (! requestedClose ) {

            // userid is the key LoginActivity.saveLogin writes; when it is empty or absent there
            // is no login yet, so the terms screen comes first.
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            Intent intent;

            // 로그인 여부 확인(생성된 프리퍼런스의 userId 건수 체크)
            if(pref.getString("userid", "").equals("")) {
                intent = new Intent(getApplicationContext(), ServiceTermsActivity.class);
            }
            else
            {
                intent = new Intent(getApplicationContext(), SmartCallPrefActivity.class);
            }

            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            // This screen closes after handing off, so back does not return to it.
            finish();
        }

    }


    // 서버 통신 콜백 리스너
    HttpCallback httpCallback = new HttpCallback() {
        @Override
        public void onResult(String response) {
            try {
                versionCheck(response);
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
    };


    /**
     * Yn is the raw response body: only the exact text "Y" opens the update prompt, and any other
     * text, "" included, continues start-up.
     */
    private void versionCheck(String Yn) {

        if (Yn == null) {
            // 네트워크 에러
            Toast.makeText(this, getResources().getString(R.string.msg_network_error), Toast.LENGTH_SHORT).show();
            finish();
        }else
        {
            if (Yn.equals("Y"))
            {
                version_update_start(packageName);
            }else
            {
                actionStart(requestedClose);
            }
        }
    }

    public void version_update_start(final String packageName)
    {
        // Opens the store's web page for this package, so the update itself happens outside the
        // app.
        final String marketUrl = "https://play.google.com/store/apps/details?id=" + packageName;
        mAlert = new AlertDialog.Builder(this).setTitle(R.string.smartcall_service)
                .setMessage("최신버전으로 업데이트 해주세요.")
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(marketUrl));
                        startActivity(intent);
                        // Both buttons close this screen, so start-up does not go on past the
                        // prompt.
                        finish();
                    }

                }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                }).create();

        mAlert.show();
    }

    /**
     * Returns the manifest's versionName, or null when the package lookup fails.
     */
    public static String getVersion(Context ctx)
    {

        String version = null;

        try
        {
            PackageManager manager = ctx.getPackageManager();

            PackageInfo info = manager.getPackageInfo(ctx.getPackageName(), 0);

            version = info.versionName;

        }
        catch (PackageManager.NameNotFoundException err)
        {

            Log.i("test : ", "err NameNotFoundException -> " + err.toString() );

        }

        return version;

    }

    /**
     * The field is written from the new thread; checkVersion reads it only after that thread has
     * ended, which makes the write visible.
     */
    public synchronized void getMarketStoreVersion(final String packageName)
    {
        // Each call replaces versionThread, and checkVersion watches only the latest thread.
        versionThread = new Thread(new Runnable(){

            public void run(){
                market_store_version = MarketVersionChecker.getMarketVersion(packageName);
                // A null lookup result falls back to the installed version, so compareVersion
                // returns 0 and start-up skips the server query.
                market_store_version = market_store_version == null ? local_app_version : market_store_version;
            }
        });
        versionThread.start();
    }

    /**
     * Handler shared by checkStatus's re-checks and the cancellations in
     * onRequestPermissionsResult and onDestroy; it is built with the activity object, before
     * onCreate runs.
     */
    private Handler mHandler = new Handler();

}
