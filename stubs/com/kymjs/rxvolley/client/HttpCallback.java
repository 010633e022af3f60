/*
 * Stand-in for RxVolley's HttpCallback (the library is not served): the callbacks of a request,
 * called on the main thread. onFailure(VolleyError) hands on to onFailure(int, String, String).
 */
package com.kymjs.rxvolley.client;

import com.kymjs.rxvolley.http.VolleyError;

public abstract class HttpCallback {

    public void onSuccess(String t) {
    }

    public void onFailure(VolleyError error) {
        onFailure(error.getStatusCode(), error.getMessage(), error.getResponseBody());
    }

    public void onFailure(int errorNo, String strMsg, String completionInfo) {
    }
}
