/*
 * Stand-in for RxVolley's VolleyError (the library is not served): a failed request, with the
 * HTTP status (-1 when no reply came) and the reply's body.
 */
package com.kymjs.rxvolley.http;

public class VolleyError extends Exception {
    private final int statusCode;
    private final String responseBody;

    public VolleyError(int statusCode, String message, String responseBody) {
        super(message);
        this.statusCode = statusCode;
        this.responseBody = responseBody;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getResponseBody() {
        return responseBody;
    }
}
