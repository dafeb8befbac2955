/*
 * Stand-in for com.google.android.gms.common.ConnectionResult (Google Play services, not used from
 * Maven Central here). Only the result codes GooglePlayServicesUtil's stand-in gives back.
 */
package com.google.android.gms.common;

public class ConnectionResult {

    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;
    public static final int SERVICE_DISABLED = 3;
}
