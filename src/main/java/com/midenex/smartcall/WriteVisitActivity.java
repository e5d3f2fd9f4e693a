/*
 * Hosts a local HTML form in a WebView for writing a visit record and links it to Java. onCreate
 * reads the caller, writer, user id and church code from default shared preferences and loads the
 * asset page. When the page finishes loading, the client pushes those values in through setInfo
 * and calls android_init. The page calls back into JavascriptInterface to close, report a save,
 * report a missing field or report an error. The menu's Up and Save items run the page's
 * closeWindow and submitVisit. On releases starting with "2.3", the bridge is built over prompt()
 * instead of addJavascriptInterface.
 */
package com.midenex.smartcall;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.JsPromptResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WriteVisitActivity extends AppCompatActivity {

    WebView webView;
    String name;
    String id;
    String churchCode;
    String date;
    WebView loadedView;
    String writer;
    String tid;
    /**
     * Only fixWebViewJSInterface sets this flag, and it switches both the Gingerbread client and
     * the chrome client into prompt-bridge mode.
     */
    private boolean javascriptInterfaceBroken = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Today's date in yyyy-MM-dd form, passed to the page as the first setInfo argument.
        SimpleDateFormat transFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.KOREAN);
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        name=sharedPref.getString("last_caller_name", "");
        tid=sharedPref.getString("last_caller_tid", "");
        date=transFormat.format(System.currentTimeMillis());
        writer=sharedPref.getString("username", "");
        try {
            // Reinterprets the stored string's Latin-1 bytes as UTF-8. Both charsets are required
            // on every Java platform, so the catch is not expected to run.
            id =new String(sharedPref.getString("userid", "").getBytes("ISO-8859-1"),"UTF-8");
        } catch (UnsupportedEncodingException e) {
        }
        churchCode=sharedPref.getString("church_code", "");
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_write_visit);


        webView = findViewById(R.id.writing_visit_webview);
        // A WebView keeps only one WebViewClient, and fixWebViewJSInterface replaces this one
        // below. The setInfo call that actually runs is therefore the one in
        // GingerbreadWebViewClient.
        webView.setWebViewClient(new WebViewClient() {

            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        // JSONObject.quote wraps each value in double quotes and escapes quotes
                        // and backslashes. A name such as ab"c therefore reaches the page as the
                        // literal "ab\"c" instead of breaking the script.
                        view.loadUrl("javascript:setInfo(" + JSONObject.quote(date) + "," + JSONObject.quote(writer) + "," + JSONObject.quote(name) + "," + JSONObject.quote(id) + "," + JSONObject.quote(churchCode) + "," + JSONObject.quote(tid) + ");");
                    }
                }, 100);
            }
        });

        // Exposes the interface to the page as the object SmartCall, and "_gbjsfix:" is the prefix
        // that marks prompt() messages meant for the bridge.
        fixWebViewJSInterface(webView, new JavascriptInterface(), "SmartCall", "_gbjsfix:");

        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl("file:///android_asset/www/visit.html");

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // loadedView is only set once a page has finished loading; before that Up and Save do
        // nothing.
        if (loadedView == null) {
            return super.onOptionsItemSelected(item);
        }
        if (item.getItemId() == android.R.id.home) {
            // The page's own functions decide whether to call back into closeWindow or
            // saveCloseWindow.
            loadedView.evaluateJavascript("closeWindow();", null);
            return true;
        }
        else if (item.getItemId() == R.id.save) {
            loadedView.evaluateJavascript("submitVisit();", null);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        if (webView != null) {
            webView.destroy();
        }
        super.onDestroy();
    }

    /**
     * Holds the methods the page calls on SmartCall, and each one takes a single String that it
     * ignores. Through addJavascriptInterface only annotated methods can be reached, while the
     * prompt bridge can reach any public method.
     */
    class JavascriptInterface {

        public JavascriptInterface() {
        }

        @android.webkit.JavascriptInterface
        public  void closeWindow(String str){
            finish();
        }

        @android.webkit.JavascriptInterface
        public void saveCloseWindow(String str){
            Toast.makeText(getApplicationContext(), "성공적으로 저장되었습니다.", Toast.LENGTH_SHORT).show();
            finish();
        }

        @android.webkit.JavascriptInterface
        public void emptyField(String str){
            Toast.makeText(getApplicationContext(), "필수 입력항목을 입력해 주세요.", Toast.LENGTH_SHORT).show();
        }
        @android.webkit.JavascriptInterface
        public void errorSave(String str){
            Toast.makeText(getApplicationContext(), "심방 저장 중 에러가 발생하였습니다..", Toast.LENGTH_SHORT).show();
        }


    }




    /**
     * 웹뷰와 자바 스크립트간의 상호작용 구성.
     * @1. 안드로이드 2.3 고잉버처럼 javascriptInterface 유지관리가 꺼져있는 버그가 존재하는 경유
     * - 자바 스크립트 인터페이스를 그에 맞게 우회 제작한다.
     *
     * @2. 그 이외의 웹 뷰는, javascriptInterface 를 등록하고 관리하기 쉬운 정석적인 방법으로 한다
     *
     * @param targetJavaObject
     * @param jsInterfaceName
     * @param packToken
     */
    protected void fixWebViewJSInterface(WebView targetView, Object targetJavaObject, String jsInterfaceName, String packToken) {
        //JAVASCRIPT INTERFACE FIX FOR GINGERBREAD
        if (android.os.Build.VERSION.RELEASE.startsWith("2.3")) {
            // On this path no interface is registered, and generateJS later defines SmartCall
            // inside the page itself.
            this.javascriptInterfaceBroken = true;
        } else {
            targetView.addJavascriptInterface(targetJavaObject, jsInterfaceName);
        }
        // Both clients are installed on every release. Their bridge code only acts while
        // javascriptInterfaceBroken is true, and this WebViewClient's onPageFinished also sends
        // setInfo and android_init.
        targetView.setWebViewClient(new GingerbreadWebViewClient(targetJavaObject, jsInterfaceName, packToken));
        targetView.setWebChromeClient(new GingerbreadWebViewChrome(targetJavaObject, packToken));
    }
    /**
     * Once a page finishes loading, sends it the stored data and sets loadedView. On the prompt
     * path it also injects the JavaScript stub of the interface.
     */
    private class GingerbreadWebViewClient extends WebViewClient {
        private Object jsInterface;
        private String jsInterfaceName;
        private String jsSignature;

        /**
         * @param targetInterface
         *            object whose public methods are exposed to js
         * @param jsInterfaceName
         *            Name of the javascript object you would like to use in js
         * @param signature
         *            prefix marking prompt messages meant for the bridge
         */
        public GingerbreadWebViewClient(Object targetInterface, String jsInterfaceName, String signature) {
            super();
            jsInterface = targetInterface;
            this.jsInterfaceName = jsInterfaceName;
            this.jsSignature = signature;
        }


        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            Handler handler = new Handler();
            // The Handler is created on the main thread, so setInfo runs there 100 ms after this
            // callback. The stub script and android_init below are sent right away.
            handler.postDelayed(new Runnable() {
                public void run() {
                    view.loadUrl("javascript:setInfo(" + JSONObject.quote(date) + "," + JSONObject.quote(writer) + "," + JSONObject.quote(name) + "," + JSONObject.quote(id) + "," + JSONObject.quote(churchCode) + "," + JSONObject.quote(tid) + ");");
                }
            }, 100);
            if (javascriptInterfaceBroken) {
                view.loadUrl("javascript: " + generateJS());

            }
            //call the native-js exchange data
            loadedView=view;
            view.loadUrl("javascript: android_init();");
        }

        /**
         * Returns an empty string unless javascriptInterfaceBroken is set. Otherwise it builds a
         * script that defines the interface object with a _gbFix helper and one stub for each
         * public method of the interface class, including those inherited from Object. For
         * example, SmartCall.closeWindow("x") makes _gbFix prompt with
         * _gbjsfix:{"name":"closeWindow","len":1,"args":["x"]}. The stub then returns the result
         * field of the JSON that the prompt answers with.
         */
        public String generateJS() {
            StringBuilder sb = new StringBuilder();
            if (javascriptInterfaceBroken) {
                //add fix function _gbFix to js
                sb.append("var ").append(this.jsInterfaceName).append(" = { ");
                // Each argument goes through toString, so Java receives only strings, whatever the
                // page passed.
                sb.append(" _gbFix: function(fxname, xargs) { var args = new Array(); for (var i = 0; i < xargs.length; i++) { args.push(xargs[i].toString()); }; var data = { name: fxname, len: args.length, args: args }; var json = JSON.stringify(data); var res = prompt('").append(
                        this.jsSignature).append("' + json); return JSON.parse(res)['result']; ");
                sb.append("}};");
                //build the remapping function for all functions in the user fix js
                for (Method objMethod : jsInterface.getClass().getMethods()) {
                    sb.append(this.jsInterfaceName).append(".").append(objMethod.getName()).append(" = function() { return this._gbFix('").append(objMethod.getName())
                            .append("', arguments); };");
                }
            }
            return sb.toString();
        }

    }

    /**
     * Receives the prompt() calls made by the generated stubs and sends each one to the interface
     * object by reflection.
     */
    private class GingerbreadWebViewChrome extends WebChromeClient {

        private Object jsInterface;
        private String jsSignature;

        public GingerbreadWebViewChrome(Object targetInterface, String signature) {
            super();
            this.jsInterface = targetInterface;
            this.jsSignature = signature;
        }

        @Override
        public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
            if (javascriptInterfaceBroken) {
                // Returning false hands any prompt without the signature to the default WebView
                // handling, so ordinary page prompts still work.
                if (TextUtils.isEmpty(message) || !message.startsWith(this.jsSignature)) {
                    return false;
                }
                try {
                    //build the pack to extract method name and arguments
                    String funcMethodAndArgs = message.substring(this.jsSignature.length());
                    JSONObject methodAndArgs = new JSONObject(funcMethodAndArgs);
                    //extract all details of the js method to be redirected to java
                    String funcName = methodAndArgs.getString("name");
                    Method[] objMethods = this.jsInterface.getClass().getMethods();
                    // The first public method with a matching name is used, whatever its parameter
                    // count, so overloads are not told apart.
                    for (Method m : objMethods) {
                        if (m.getName().equals(funcName)) {
                            JSONArray jsArgs = methodAndArgs.getJSONArray("args");
                            Object[] methodArgs = new Object[jsArgs.length()];
                            for (int i = 0; i < jsArgs.length(); i++) {
                                methodArgs[i] = jsArgs.get(i);
                            }
                            //REDIRECTED
                            Object res = m.invoke(this.jsInterface, methodArgs);
                            JSONObject r = new JSONObject();
                            // For the void methods here res is null, and put with a null value
                            // leaves the key out, so the page's stub gets undefined.
                            r.put("result", res);
                            // confirm supplies the string that prompt() returns in the page.
                            result.confirm(r.toString());
                            return true;
                        }
                    }
                    // A name with no match, like each failure caught below, ends as an unchecked
                    // exception thrown out of this callback.
                    throw new RuntimeException("shouldOverrideUrlLoading: Could not find method '" + funcName + "()'.");
                } catch (IllegalArgumentException e) {
                    Log.e("GingerbreadWebViewClient", "shouldOverrideUrlLoading: Please ensure your JSInterface methods only have String as parameters.");
                    throw new RuntimeException(e);
                } catch (IllegalAccessException e) {
                    throw new RuntimeException(e);
                } catch (InvocationTargetException e) {
                    throw new RuntimeException(e);
                } catch (JSONException e) {
                    e.printStackTrace();
                    throw new RuntimeException(e);
                }
            } else {
                return false;
            }
        }

    }
}
