/*
 * Holds the backend address and the reply keys the screens look up.
 */
package com.doratv.video.util;

public class ApiConstants {

    // The backend's address: the start command and the tests point it at the stand-in's port.
    public static String SERVER_URL = "http://localhost:8080/api";

    // A status reply carries this key at its top level, beside "status" and "message".
    public static final String TAG_SUCCESS = "success";
    /**
     * Same string as TAG_SUCCESS, so the two names are interchangeable.
     */
    public static final String ERROR_KEY = TAG_SUCCESS;
    // The array of a list reply and the object of a profile_status reply.
    public static final String TAG_POST_ARRAY_NAME = "items";
    /**
     * Matches the parameter name that ApiRequest.post sends the body in.
     */
    public static final String DATA_KEY = "data";
}
