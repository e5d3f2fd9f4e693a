/*
 * Shows a floating overlay during phone calls: each start command carries a telephony state and a
 * number, and for an outgoing or ringing call a WindowManager overlay is added with the formatted
 * number, a contact name and a WebView loaded from a bundled page. After the page loads, setNumber
 * is called in it with the stored user id, church code, number and field list. When the page calls
 * finishLoad with a name, image URL and tid, the overlay is updated on the main thread and the
 * name and tid are saved to preferences. When the call goes idle the overlay is removed, and
 * VIsitDialogActivity opens if a tid was reported and visit memos are enabled. The fields number,
 * tid, name and isCalling carry state across commands: createToastLayout must run before the page
 * callbacks, and destroyToastLayout resets the overlay for the next call.
 */
package com.midenex.smartcall;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.ContactsContract.PhoneLookup;
import android.support.v4.app.NotificationCompat;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JsPromptResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PopupService extends Service {
    WindowManager windowManager;
    View floatingView, expandedView, collapsedView;
    SwipeDismissTouchListener swipeDismissTouchListener;
    WindowManager.LayoutParams params;
    WebView webView;
    Handler handler;

    /**
     * Image states for personImageStatus: NO_IMAGE until a photo download completes, SYNC_IMAGE
     * once the small photo is shown, and BIG_IMAGE while the enlarged copy is on screen.
     */
    final int NO_IMAGE=0;
    final int SYNC_IMAGE=1;
    final int BIG_IMAGE=2;
    String prevPhoneState= "";
    String nowPhoneState=TelephonyManager.EXTRA_STATE_IDLE;
    /**
     * A tid of "-1" means the page has reported no record; the idle branch of handleCommand opens
     * the visit dialog only when tid holds something else.
     */
    String phoneNumber, tid = "-1", name="";
    /**
     * True from createToastLayout until destroyToastLayout, so a repeated ringing command during
     * the same call does not rebuild the overlay.
     */
    boolean isCalling;
    String fields=",";
    String outPhoneNumber;
    /**
     * "-1" means no call is tracked. It is set to the dialled or incoming number when an overlay
     * is requested.
     */
    String number ="-1";
    int personImageStatus=NO_IMAGE;
    String userid, churchCode;
    /**
     * A separate overlay window holding the enlarged caller photo. It is non-null only while
     * shown, and destroyToastLayout removes it along with the main overlay.
     */
    ImageView bigPersonImageView=null;
    HttpCallback httpCallback = new HttpCallback() {
        @Override
        public void onResult(String result) {
        }
    };

    /**
     * Binding is not supported; the service is driven only through start commands.
     */
    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This static switch enables remote debugging for every WebView in the process, not only
        // the overlay's.
        WebView.setWebContentsDebuggingEnabled(true);
        handleCommand(intent,startId);
        if(intent==null){
            prevPhoneState=nowPhoneState;
            nowPhoneState = intent.getStringExtra(TelephonyManager.EXTRA_STATE);

        }
       // With START_NOT_STICKY, a killed service is not recreated by the system; the next
       // phone-state command starts it again.
       return START_NOT_STICKY;
    }

    /**
     * Dispatches one phone-state command. The outgoing-number extra takes priority over the
     * telephony state, and RINGING shows the overlay for the incoming number. Any other state
     * stops the foreground notification, and IDLE also tears the overlay down.
     */
    private void handleCommand(Intent intent, int startId){
        if(intent==null)
            return;

        // These locals shadow the fields of the same names. Only the branches below copy a number
        // into this.number, and the looked-up contact name is used only for the overlay label.
        String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
        String number = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
        String name = getContactDisplayNameByNumber(number);
        String outPhoneNumber = intent.getExtras().getString(Intent.EXTRA_PHONE_NUMBER);

        // A command without the incoming-number extra ends here, before the notification, even
        // when it carries an outgoing number.
        if(number==null)
            return;
        // On Android O and later, this puts the service in the foreground before any overlay is
        // added.
        serviceNotify();
        Log.d("@@@@ss","ggg");
        // Created on the thread running onStartCommand, the main thread, so runnables posted from
        // WebView callbacks run where views may be changed.
        handler =new Handler();
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        boolean visit_memo_use = sharedPref.getBoolean(PreferenceKeys.PREF_KEY_VISIT_MEMO_USE, true);
        // if call out state
        if(outPhoneNumber!=null){
            boolean smartcall_search_use = sharedPref.getBoolean(PreferenceKeys.PREF_KEY_SMARTCALL_SEARCH_USE, true);
            // Overlays for outgoing calls depend on the search preference (default true); ringing
            // calls ignore it.
            if(smartcall_search_use){
                this.number =outPhoneNumber;
                this.tid = "-1";
                createToastLayout(outPhoneNumber, name);
            }

            // call in state
        }else if(TelephonyManager.EXTRA_STATE_RINGING.equals(state)){
            if(!isCalling){
                this.number =number;
                this.tid = "-1";
                createToastLayout(number, name);
            }

        } else {
            // after call destroy toast and open VIsitDialogActivity
            if(state.equals(TelephonyManager.EXTRA_STATE_IDLE) && nowPhoneState!=null && this.tid!=null && !this.tid.equals("-1") && !this.number.equals("-1") && visit_memo_use ){
                destroyToastLayout();
                Intent visitDialogActivityIntent = new Intent(this, VIsitDialogActivity.class);
                visitDialogActivityIntent.setType("text/plain");
                visitDialogActivityIntent.putExtra(Intent.EXTRA_TEXT,this.name);
                visitDialogActivityIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(visitDialogActivityIntent);
            }
            else if(TelephonyManager.EXTRA_STATE_IDLE.equals(state)){
                destroyToastLayout();
                // Clears the tracked number after a call that ends without opening the memo
                // dialog.
                this.number="-1";
            }
            // This also runs for OFFHOOK, so the notification goes away once a call is answered
            // while the overlay stays up.
            stopForeground(true);
        }

    }

    /**
     * Builds the overlay once per call. isCalling is set even when an overlay already exists, and
     * the early return keeps the first number's overlay if a second outgoing or ringing command
     * arrives.
     */
    private void createToastLayout(String phoneNumber, String name){
        isCalling=true;
        if (floatingView!=null)
            return ;
        Log.d("~~~~~~~~~~~~~~","float");
        LayoutInflater inflater = LayoutInflater.from(this);
        floatingView = inflater.inflate(R.layout.pop_widget_layout,null);
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        // Any stored value other than "top" or "bottom" centres the overlay vertically.
        String verticalAlign = sharedPref.getString("smartcall_vertical_align","top");
        String fields = sharedPref.getString("smartcall_field","");
        String churchCode = sharedPref.getString("church_code","") ;
        String userid = sharedPref.getString("userid","") ;
        // Reinterprets each stored char as one ISO-8859-1 byte and decodes the bytes as UTF-8. For
        // example, the chars U+00C3 U+00A9 become "é". A char above U+00FF has no ISO-8859-1 byte
        // and turns into '?'.
        try {
            userid = new String (userid.getBytes("ISO-8859-1"),"UTF-8");
        } catch (UnsupportedEncodingException e) {
        }
        Log.i("testID",userid);
        // Kept in fields because GingerbreadWebViewClient reads them when the page finishes
        // loading.
        this.churchCode=churchCode;
        this.userid=userid;
        this.phoneNumber =phoneNumber;
        this.fields = fields;
        int gravity;
        if(verticalAlign.equals("top")){
            gravity=Gravity.TOP;
        }
        else if(verticalAlign.equals("bottom")){
            gravity=Gravity.BOTTOM;
        }
        else {gravity=Gravity.CENTER_VERTICAL;}
        // The preference is a percentage: 80 gives alpha 0.8F, and the default 100 gives a fully
        // opaque window.
        float alpha = sharedPref.getInt("smartcall_alpha", 100) /100F ;
        // The window spans the full width at content height. FLAG_NOT_FOCUSABLE leaves key input
        // to the app underneath, and the lock-screen flags let the overlay appear over a locked
        // ringing screen. TYPE_APPLICATION_OVERLAY needs API 26 and the draw-over-other-apps
        // permission.
        params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        params.windowAnimations  = android.R.style.Animation_Toast;
        params.alpha = alpha;
        params.gravity = gravity;
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

        windowManager.addView(floatingView, params);
        floatingView.findViewById(R.id.Widget_Close_Icon).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                stopForeground(true);
                stopSelf();
            }
        });

        // Swiping the main layout away removes the overlay window inside onDismiss and then stops
        // the service.
        swipeDismissTouchListener = new SwipeDismissTouchListener(
                floatingView,  null,
                new SwipeDismissTouchListener.DismissCallbacks() {
                    @Override
                    public boolean canDismiss(Object token) {
                        return true;
                    }
                    @Override
                    public void onDismiss(View view, Object token) {
                        ((WindowManager) getSystemService(WINDOW_SERVICE)).removeView(floatingView);
                        stopForeground(true);
                        stopSelf();
                    }
                },params);
        floatingView.findViewById(R.id.MainParentRelativeLayout).setOnTouchListener(swipeDismissTouchListener);
        // This replaces the click listener set above, so a close tap only calls stopSelf, and
        // onDestroy then removes the overlay.
        floatingView.findViewById(R.id.Widget_Close_Icon).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopSelf();
            }
        });
        webView = floatingView.findViewById(R.id.call_toast_web_view);
        // The WebView starts at the minimal height; finishLoad enlarges it to the default once the
        // page reports.
        setToastWebviewHeight(R.dimen.webview_height_min);
        final String loginUserid = userid;
        webView.setWebViewClient(new WebViewClient(){
            @Override
            public void onPageFinished(WebView view, final String url) {
                super.onPageFinished(view, url);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // churchCode goes in as a raw JavaScript expression, while the other three
                        // values are quoted string literals.
                        view.evaluateJavascript("setNumber(" + jsString(loginUserid) + "," + churchCode + "," + jsString(phoneNumber) + "," + jsString(fields) + ");", null);
                    }
                }, 100);
            }
        });
        // Registers the interface as SmartCall and installs GingerbreadWebViewClient. It replaces
        // the client set just above, so its onPageFinished is the one that runs.
        fixWebViewJSInterface(webView, new JavascriptInterface(), "SmartCall", "_gbjsfix:");
        // This must be on before loadUrl, or neither the page's scripts nor the SmartCall bridge
        // would run.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl("file:///android_asset/www/list.html?1");
        TextView numberTextView= floatingView.findViewById(R.id.toast_number_text_view);
        TextView nameTextView = floatingView.findViewById(R.id.toast_name_text_view);
        LinearLayout layout = floatingView.findViewById(R.id.toast_name_layout);
        String formattedNumber=null;
        if(phoneNumber!=null){
            // On Lollipop and later, the number is formatted for the device locale's country. A
            // null number leaves the label empty.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                formattedNumber = PhoneNumberUtils.formatNumber(phoneNumber,Locale.getDefault().getCountry());
            }else{
                formattedNumber = PhoneNumberUtils.formatNumber(phoneNumber);
            }
        }
        numberTextView.setText(formattedNumber);
        // An empty lookup result keeps the layout's default name text; setSyncName may fill it in
        // later.
        if(! "".equals(name) ){
            nameTextView.setText(name);
        }
        layout.setVisibility(View.VISIBLE);
    }


    /**
     * Removes both overlay windows and clears isCalling. Each reference is nulled after removal,
     * so a repeated call does nothing.
     */
    private void destroyToastLayout(){
        if(floatingView!=null){
            if(swipeDismissTouchListener.getDismissCondition()==false)
                ((WindowManager) getSystemService(WINDOW_SERVICE)).removeView(floatingView);
            floatingView=null;
            isCalling=false;
        }
        if(bigPersonImageView!=null){
            ((WindowManager) getSystemService(WINDOW_SERVICE)).removeView(bigPersonImageView);
            bigPersonImageView=null;
        }
    }
    private boolean javascriptInterfaceBroken = false;

    /**
     * Turns a value into a quoted JavaScript string literal with escapes: "010-1" gives the
     * literal "010-1" with its double quotes. A null becomes the quoted text "null", not
     * JavaScript null.
     */
    private static String jsString(String value) {
        return JSONObject.quote(String.valueOf(value));
    }

    @android.webkit.JavascriptInterface
    protected void fixWebViewJSInterface(WebView webview, Object jsInterface, String jsInterfaceName, String jsSignature) {
        webview.addJavascriptInterface(jsInterface, jsInterfaceName);
        webview.setWebViewClient(new GingerbreadWebViewClient(jsInterface, jsInterfaceName, jsSignature));
        webview.setWebChromeClient(new GingerbreadWebViewChrome(jsInterface, jsSignature));
    }

    /**
     * Takes a dimension resource id, resolves it to pixels and applies it to the WebView's
     * container. Does nothing when no overlay exists.
     */
    private void setToastWebviewHeight(int height){
        if(floatingView==null){
            return;
        }
        LinearLayout toastWebViewLayout = floatingView.findViewById(R.id.web_view_layout);
        ViewGroup.LayoutParams params = toastWebViewLayout.getLayoutParams();
        params.height = (int) getResources().getDimension(height);
        toastWebViewLayout.setLayoutParams(params);
    }

    /**
     * Queries the contacts phone-lookup table and returns the first match's display name. It
     * returns "" when nothing matches or the query yields no cursor, and the cursor is closed in
     * the finally block.
     */
    private String getContactDisplayNameByNumber(String number) {
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
        String name = "";
        Cursor contactLookupCursor = getContentResolver().query(uri,new String[]{PhoneLookup._ID, PhoneLookup.DISPLAY_NAME},null, null, null);
        try {
            if (contactLookupCursor!=null && contactLookupCursor.getCount() > 0) {
                contactLookupCursor.moveToNext();
                name = contactLookupCursor.getString(contactLookupCursor.getColumnIndex(PhoneLookup.DISPLAY_NAME));
            }
        } finally {
            if (contactLookupCursor != null) {
                contactLookupCursor.close();
            }
        }
        return name;
    }

    /**
     * Acts only in the SYNC_IMAGE state; otherwise it does nothing. It adds a second overlay at
     * the top of the screen, sized to the floating view's laid-out width and height and showing
     * the same drawable as the small photo. Tapping that overlay removes it and returns to
     * SYNC_IMAGE.
     */
    private void showBigImage(){
        if(personImageStatus==SYNC_IMAGE){
            personImageStatus = BIG_IMAGE;
            bigPersonImageView = new ImageView(getApplicationContext());
            bigPersonImageView.setBackgroundColor(Color.DKGRAY);
            bigPersonImageView.setPadding(2, 2, 2, 2);
            bigPersonImageView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    if(personImageStatus==BIG_IMAGE){
                        personImageStatus = SYNC_IMAGE;
                        if (bigPersonImageView != null) {
                            ((WindowManager) getSystemService(WINDOW_SERVICE)).removeView(view);
                            bigPersonImageView = null;
                        }
                    }
                }
            });
            ImageView smallPersonImageView = floatingView.findViewById(R.id.toast_person_image);
            int listWidth = floatingView.getWidth();
            int listHeight = floatingView.getHeight();
            bigPersonImageView.setImageDrawable(smallPersonImageView.getDrawable());
            ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(listWidth, listHeight);
            bigPersonImageView.setLayoutParams(layoutParams);
            WindowManager.LayoutParams windowParams = new WindowManager.LayoutParams();
            windowParams.verticalMargin = 0.0F;
            windowParams.horizontalMargin = 0.0F;
            windowParams.width = listWidth;
            windowParams.height = listHeight;
            windowParams.gravity = Gravity.TOP;
            windowParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
            windowParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
            windowParams.flags |= WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED;
            windowParams.format = PixelFormat.TRANSLUCENT;
            ((WindowManager) getSystemService(WINDOW_SERVICE)).addView(bigPersonImageView, windowParams);
            bigPersonImageView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A close-icon click routed here removes the overlays without stopping the service; a photo
     * click enlarges the photo.
     */
    public void onClick(View view){
        if(view.getId()==R.id.Widget_Close_Icon){
            destroyToastLayout();
        }else if(view.getId()==R.id.toast_person_image){
            showBigImage();
        }
    }
    /**
     * Saves the reported name and the current tid with commit, which writes synchronously, then
     * shows the name and swaps in the sync icon. The preferences are written even when the overlay
     * is already gone.
     */
    private void setSyncName(String name){
        this.name=name;
        SharedPreferences sharedPref =  PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor sPrefEditor = sharedPref.edit();
        sPrefEditor.putString(PreferenceKeys.PREF_KEY_LAST_CALLER_NAME, name);
        sPrefEditor.putString( "last_caller_tid", tid);
        sPrefEditor.commit();
        if ( floatingView == null) { return ; }
        TextView nameTextView = floatingView.findViewById(R.id.toast_name_text_view);
        LinearLayout nameTextViewLayout = floatingView.findViewById(R.id.toast_name_layout);
        ImageView syncImageView = floatingView.findViewById(R.id.sync_image);
        nameTextView.setText(name);
        nameTextViewLayout.setVisibility(View.VISIBLE);
        syncImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_sync));
    }

    /**
     * Starts the photo download only while the overlay exists; DownloadImageTask applies the
     * result on the main thread.
     */
    private void setImage(String url){
        if ( floatingView == null) { return ; }
        new DownloadImageTask().execute(url);
    }

    /**
     * Methods exposed to the page as SmartCall. WebView invokes them off the main thread, which is
     * why finishLoad posts its view changes to handler.
     */
    class JavascriptInterface {
        @android.webkit.JavascriptInterface
        public void test1() {
            Log.i("df","asdf");
            setToastWebviewHeight(200);
        }
        @android.webkit.JavascriptInterface
        public void finishLoad(String info){
            try {
                JSONArray jsonArray = new JSONArray(info);
                final String name =jsonArray.getString(0);
                final String imageUrl = jsonArray.getString(1);
                final String tid = jsonArray.getString(2);
                final String imageRawUrl = jsonArray.getString(3);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        setToastWebviewHeight(R.dimen.webview_height_default);
                        // The tid is assigned before setSyncName runs, so the tid saved alongside
                        // the name comes from this same report.
                        if(tid!=null && !tid.equals("null")){
                            PopupService.this.tid = tid ;
                        }else{
                            PopupService.this.tid = "-1" ;
                        }
                        // The raw URL decides whether a photo exists, but the download uses
                        // imageUrl.
                        if(imageRawUrl!=null && !imageRawUrl.equals("") && !imageRawUrl.equals("null"))
                            setImage(imageUrl);
                        if(name!=null && !name.equals("") && !name.equals("null")){
                            setSyncName(name);
                        }
                    }
                });

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Downloads on a background thread and applies the bitmap on the main thread. When several
     * URLs are given, only the last one's bitmap is returned.
     */
    private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {

        protected Bitmap doInBackground(String... urls) {
            Bitmap bitmap = null;
            for (String url : urls) {
                bitmap = downloadImage(url);
            }
            return bitmap;
        }
        /**
         * Sets whatever bitmap came back and moves to SYNC_IMAGE, which enables showBigImage. If
         * the overlay was removed in the meantime, the result is dropped.
         */
        protected void onPostExecute(Bitmap result) {
            if(floatingView==null)
                return ;

            ImageView pImageView = floatingView.findViewById(R.id.toast_person_image);
            pImageView.setImageBitmap(result);
            personImageStatus = SYNC_IMAGE;
        }

        /**
         * Decodes at full resolution (sample size 1). An IOException, including one from a
         * malformed URL, is logged and yields null.
         */
        private Bitmap downloadImage(String url) {
            Bitmap bitmap = null;
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 1;
            options.inJustDecodeBounds = false;
            InputStream stream = null;
            try {
                stream = getHttpConnection(url);
                bitmap = BitmapFactory.decodeStream(stream, null, options);
                if (stream != null) {
                    stream.close();
                }
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            return bitmap;
        }

        /**
         * Returns the body stream only for HTTP 200; other codes disconnect and return null.
         * Errors after the connection opens, including a failed cast for a non-HTTP URL, are
         * logged and also give null.
         */
        private InputStream getHttpConnection(String urlString)  throws IOException {
            InputStream stream = null;
            URL url = new URL(urlString);
            URLConnection connection = url.openConnection();
            try {
                HttpURLConnection httpConnection = (HttpURLConnection) connection;
                httpConnection.setRequestMethod("GET");
                httpConnection.connect();
                if (httpConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    stream = httpConnection.getInputStream();
                } else {
                    httpConnection.disconnect();
                }
            }catch (Exception ex) {
                ex.printStackTrace();
            }
            return stream;
        }
    }

    /** Routes JS interface calls through prompt() when the JS interface is broken. */
    private class GingerbreadWebViewClient extends WebViewClient {
        private Object jsInterface;
        private String jsInterfaceName;
        private String jsSignature;

        public GingerbreadWebViewClient(Object jsInterface, String jsInterfaceName, String jsSignature) {
            this.jsInterface = jsInterface;
            this.jsInterfaceName = jsInterfaceName;
            this.jsSignature = jsSignature;
        }

        @Override
        public void onPageFinished(final WebView view, String url) {
            super.onPageFinished(view, url);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    view.evaluateJavascript("setNumber(" + jsString(userid) + "," + churchCode + "," + jsString(phoneNumber) + "," + jsString(fields) + ");", null);
                }
            }, 900);
            // The prompt bridge is injected only while javascriptInterfaceBroken is true;
            // otherwise the page uses the interface registered with addJavascriptInterface.
            if (javascriptInterfaceBroken) {
                view.loadUrl("javascript: " + generateJS());
            }
            view.loadUrl("javascript: android_init();");
        }

        /**
         * Builds a script object named after the interface. Its stubs send the method name and
         * stringified arguments to prompt, behind the signature prefix, and return the reply's
         * result field. For example, SmartCall.finishLoad(x) prompts "_gbjsfix:" followed by
         * {"name":"finishLoad","len":1,"args":[...]}. getMethods includes methods inherited from
         * Object, so stubs such as toString are made too. The result is "" while the flag is
         * false.
         */
        public String generateJS() {
            StringBuilder js = new StringBuilder();
            if (javascriptInterfaceBroken) {
                js.append("var ").append(jsInterfaceName).append(" = {");
                js.append("  _gbFix: function(fxname, xargs) {");
                js.append(" var args = new Array();");
                js.append(" for (var i = 0; i < xargs.length; i++) {");
                js.append(" args.push(xargs[i].toString());");
                js.append(" };");
                js.append(" var data = { name: fxname, len: args.length, args: args };");
                js.append(" var json = JSON.stringify(data);");
                js.append(" var res = prompt('").append(jsSignature).append("' + json);");
                js.append(" return JSON.parse(res)['result'];");
                js.append(" }");
                js.append("};");
                for (Method method : this.jsInterface.getClass().getMethods()) {
                    String name = method.getName();
                    js.append(jsInterfaceName).append(".").append(name).append(" = function() {");
                    js.append(" return this._gbFix('").append(name).append("', arguments);");
                    js.append(" };");
                }
            }
            return js.toString();
        }
    }

    private class GingerbreadWebViewChrome extends WebChromeClient {
        private Object jsInterface;
        private String jsSignature;

        public GingerbreadWebViewChrome(Object jsInterface, String jsSignature) {
            this.jsInterface = jsInterface;
            this.jsSignature = jsSignature;
        }

        @Override
        public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
            if (javascriptInterfaceBroken && !TextUtils.isEmpty(message) && message.startsWith(this.jsSignature)) {
                try {
                    String json = message.substring(this.jsSignature.length());
                    JSONObject data = new JSONObject(json);
                    String method = data.getString("name");
                    for (Method m : this.jsInterface.getClass().getMethods()) {
                        // Overloads are not told apart: the first name match in getMethods order
                        // is invoked, with every argument passed as it came from the JSON array.
                        if (m.getName().equals(method)) {
                            JSONArray jsonArr = data.getJSONArray("args");
                            Object[] args = new Object[jsonArr.length()];
                            for (int i = 0; i < jsonArr.length(); i++) {
                                args[i] = jsonArr.get(i);
                            }
                            Object ret = m.invoke(this.jsInterface, args);
                            data = new JSONObject();
                            // The return value goes back as {"result": ...}. A void method's null
                            // leaves the key out, because org.json's put removes a key whose value
                            // is null.
                            data.put("result", ret);
                            result.confirm(data.toString());
                            return true;
                        }
                    }
                    // A name with no matching method ends in a RuntimeException thrown out of the
                    // prompt callback.
                    throw new RuntimeException("shouldOverrideUrlLoading: Could not find method '" + method + "()'.");
                } catch (IllegalArgumentException ex) {
                    Log.e("GingerbreadWebViet", "shouldOverrideUrlLoading: Please ensure your JSInterface methods only have String as parameters.");
                    throw new RuntimeException(ex);
                } catch (IllegalAccessException ex) {
                    throw new RuntimeException(ex);
                } catch (InvocationTargetException ex) {
                    throw new RuntimeException(ex);
                } catch (JSONException ex) {
                    ex.printStackTrace();
                    throw new RuntimeException(ex);
                }
            }
            return false;
        }
    }

    /**
     * On Android O and later, creates a low-importance channel and promotes the service to the
     * foreground; earlier versions skip this entirely. Creating a channel with an existing id does
     * not add a second channel.
     */
    private void serviceNotify(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager;
            Notification notification;
            Context context = this;
            manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            String CHANNEL_ID = "my_channel_01";
            CharSequence name = "\uc804\ud654\uc54c\ub9bc";
            String Description = "Notification, test";
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, importance);
            mChannel.enableVibration(true);
            mChannel.enableLights(true);
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            mChannel.setDescription(Description);
            manager.createNotificationChannel(mChannel);
            notification = new NotificationCompat.Builder(context, CHANNEL_ID)
                    .setSmallIcon(R.drawable.mobile_icon)
                    .setContentTitle("\uc624\uc9c1 \uc2a4\ub9c8\ud2b8\ucf5c1")
                    .setContentText("\uc804\ud654\uac00 \uac78\ub824\uc654\uc2b5\ub2c8\ub2e4.")
                    .setContentIntent(PendingIntent.getActivity(context, 0, new Intent(), 0))
                    .build();
            // Every call uses id 100, so repeated commands update one notification instead of
            // adding more.
            startForeground(100, notification);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes an overlay left behind when the service is stopped by the close button or by the
        // system; one already swiped away is not removed again.
        destroyToastLayout();
    }
}
