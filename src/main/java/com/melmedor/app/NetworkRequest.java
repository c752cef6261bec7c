/*
 * Holds one Volley RequestQueue for the whole process, created on the first getInstance call from
 * that caller's application context.
 */
package com.melmedor.app;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * The app's one Volley queue, kept on the application context.
 */
public class NetworkRequest {
    private static NetworkRequest mInstance;
    private final RequestQueue mRequestQueue;

    private NetworkRequest(Context context) {
        mRequestQueue = Volley.newRequestQueue(context.getApplicationContext());
    }

    /**
     * synchronized keeps two first calls from building two queues; later calls ignore their
     * context and return the same instance.
     */
    public static synchronized NetworkRequest getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new NetworkRequest(context);
        }
        return mInstance;
    }

    public <T> void addToRequestQueue(Request<T> request) {
        mRequestQueue.add(request);
    }
}
