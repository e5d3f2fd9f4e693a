/*
 * Sends a form-encoded POST in the background and hands the response body to a callback on the
 * main thread. request builds an HttpTask, keeps it in the http field and starts it, and cancel
 * stops whichever task was started last. The task's doInBackground opens the connection, writes
 * the URL-encoded parameters, reads the reply and returns it, and onPostExecute passes that string
 * to the callback.
 */
package com.midenex.smartcall;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class HttpRequester {

    /**
     * Only the latest task is held: a second request replaces the reference, so cancel reaches
     * only the newer task.
     */
    HttpTask http;

    public void request(String url, HashMap<String, String> param, HttpCallback callback){
        http = new HttpTask(url, param, callback);
        http.execute(new Void[0]);
    }

    public void cancel() {
        // A cancelled AsyncTask skips onPostExecute, so the callback is not called for it.
        if (http != null)
            http.cancel(true);
    }

    private class HttpTask extends AsyncTask<Void, Void, String> {

        String url;

        HashMap<String, String> param;
        HttpCallback callback;

        public HttpTask(String url, HashMap<String, String> param, HttpCallback callback) {
            this.url = url;
            this.param = param;
            this.callback = callback;
        }

        @Override
        protected String doInBackground(Void... params) {
            HttpURLConnection httpConnection = null;
            // Stays "" if any step throws, so the callback gets an empty string on a failed
            // request.
            String result = "";
            PrintWriter writer = null;
            BufferedReader reader = null;

            try {
                // URL 커넥션을 기반으로 HttpURLConnection 객체 생성.
                URL u = new URL(url);
                httpConnection = (HttpURLConnection) u.openConnection();
                httpConnection.setRequestProperty("Content-type", "application/x-www-form-urlencoded;charset=UTF-8");
                httpConnection.setConnectTimeout(10000);
                httpConnection.setReadTimeout(10000);
                httpConnection.setRequestMethod("POST");
                httpConnection.setDoInput(true);
                httpConnection.setDoOutput(true);

                // With no parameters nothing is written to the body, but the request is still sent
                // as a POST.
                if (param != null && param.size() > 0) {
                    String str = "";
                    int i = 0;
                    Iterator<Map.Entry<String, String>> it = param.entrySet().iterator();
                    while(it.hasNext()){
                        // Pairs come out in the HashMap's iteration order, and only values are
                        // URL-encoded, not keys; for example {a: "x y"} gives a=x+y.
                        if(i != 0) str += "&";
                        Map.Entry<String, String> entry = it.next();
                        str += entry.getKey() + "=" + URLEncoder.encode(entry.getValue(), "UTF-8");
                        i++;
                    }
                    writer = new PrintWriter(new OutputStreamWriter(httpConnection.getOutputStream(), "UTF-8"));
                    writer.write(str);
                    writer.flush();
                }

                reader = new BufferedReader(new InputStreamReader(httpConnection.getInputStream(), "UTF-8"));

                StringBuffer sb = new StringBuffer();
                String tmp;
                // readLine drops line breaks, so a reply of several lines is returned joined with
                // no separators.
                while((tmp = reader.readLine()) != null) {
                    sb.append(tmp);
                }
                result = sb.toString();
            } catch(Exception e) {
                e.printStackTrace();
            } finally {
                // Errors while closing are swallowed, so cleanup never replaces the result being
                // returned.
                try {
                    if(writer != null) writer.close();
                    if(reader != null) reader.close();
                    if(httpConnection != null) httpConnection.disconnect();
                } catch(Exception e1) {
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            callback.onResult(result);
        }
    }
}
