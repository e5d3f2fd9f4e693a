/*
 * Callback that receives an HTTP request's response body as text.
 */
package com.midenex.smartcall;

public interface HttpCallback {
    public void onResult(String response);
}
