package com.ixvonix.network;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * A class to use {@link RequestQueue} for managing requesting
 */
public class RequestManager {

    private static RequestManager instance;
    private static Context appContext;
    private RequestQueue requestQueue;

    private RequestManager(Context context) {
        appContext = context;
        requestQueue = getRequestQueue();
    }

    /**
     * Synchronized so two threads cannot both build an instance; the context of the first call is
     * the one kept.
     */
    public synchronized static RequestManager getInstance(Context context) {
        if (instance == null) {
            instance = new RequestManager(context);
        }
        return instance;
    }

    //return request queue, created on first use
    private RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            //the application context keeps the queue from holding on to an activity
            requestQueue = Volley.newRequestQueue(appContext.getApplicationContext());
        }
        return requestQueue;
    }


    //add a request to the queue
    public <T> void add(Request<T> request) {
        getRequestQueue().add(request);
    }

}
