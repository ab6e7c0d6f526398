/*
 * Encodes a request JSON as Base64 of its UTF-8 bytes and posts it as the single "data" form
 * parameter to SERVER_URL; the reply goes to the caller's handler.
 */
package com.doratv.video.util;

import android.content.Context;

import com.google.gson.JsonObject;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/** The common part of every request, to which the callers add method_name and the rest. */
public class ApiRequest {

    /**
     * Has no fields, so Gson turns an instance into an empty object that the callers then fill.
     */
    public ApiRequest(Context context) {
    }

    /** The request JSON as it is sent in the single "data" parameter. */
    public static String encode(String json) {
        return Base64.getEncoder().encodeToString(json.getBytes(StandardCharsets.UTF_8));
    }

    /** Sends the request to the backend as the single "data" parameter. */
    public static void post(JsonObject json, AsyncHttpResponseHandler handler) {
        RequestParams params = new RequestParams();
        params.put("data", encode(json.toString()));
        // SERVER_URL is read on every call, so changing it affects the next request.
        new AsyncHttpClient().post(ApiConstants.SERVER_URL, params, handler);
    }
}
