/*
 * Status strings that GCMComponent passes to gcmSyncComplete, plus a callback-class property key
 * and a Play Services request code.
 */
package com.dg.gcm;

public class GCMConstant {
    public final static String KEY_CODE_PLAYSERVICEERROR = "PLAYSERVICEERROR";
    public final static String KEY_CODE_ERROR = "ERROR";
    public final static String KEY_CODE_ALREADYREG = "ALREADYREG";
    public final static String KEY_CODE_SUCCESS = "SUCCESS";
    public final static String KEY_CODE_CONNECTSERVERERROR = "CONNECTSERVERERROR";
    public final static String KEY_GCM_CALLBACK_CLASS = "PROPERTY_CALLBACK_CLASS";
    public final static int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
}
