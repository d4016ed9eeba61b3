/*
 * Sends GET requests through the one RequestManager queue and hands each response body to the
 * caller's listener as a UTF-8 string. The constructor takes the singleton manager, so every
 * StringRequester adds to the same Volley queue. requestString builds a StringRequest whose
 * parsing step decodes the bytes as UTF-8 and whose headers add a User-Agent made from the app
 * version and the system http.agent property. Each request is tagged with the same tag and gets a
 * single 5000 ms attempt.
 */
package com.ixvonix.network;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.StringRequest;
import com.ixvonix.util.AppInfo;

import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * A class for handle string response via volley
 */
public class StringRequester {
    private RequestManager requestManager;
    /**
     * Set on every request from this requester, so they can be cancelled together through the
     * queue by this tag.
     */
    private Object TAG = "VolleyRequest";

    public StringRequester(Context context) {
        this.requestManager = RequestManager.getInstance(context);
    }

    public void requestString(final Context context, String url, Response.Listener<String> responseListener, Response.ErrorListener listener) {
        //GET request returning a String response
        StringRequest stringRequest = new StringRequest(Request.Method.GET,
                url, responseListener, listener) {

            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                String parsed;
                try {
                    // The body is always decoded as UTF-8, whatever charset the response headers
                    // name.
                    parsed = new String(response.data, "utf-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    parsed = null;
                }
                // The cache entry comes from the response's cache headers, so Volley's cache
                // follows what the server sends.
                return Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));
            }

            //to override setting request headers
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // The base class can hand back an immutable empty map, which would reject the put
                // below, so an empty or null result is replaced by a new HashMap first.
                Map<String, String> headers = super.getHeaders();
                if (headers == null || headers
                        .equals(Collections.emptyMap())) {
                    headers = new HashMap<>();
                }
                // With a null context the User-Agent header is left unset.
                if (context != null)
                    headers.put("User-Agent", "com.ixvonix/" + AppInfo.getVersion(context, 2) + " " +
                            System.getProperty("http.agent"));
                return headers;
            }
        };
        // One attempt with a 5000 ms timeout; the backoff does not matter with zero retries.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(5000,
                0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));//5 s timeout, no retries
        stringRequest.setTag(TAG);//attach TAG
        // requestManager is set in the constructor from the singleton.
        if (requestManager != null) {
            requestManager.add(stringRequest);
        }
    }

}
