// Stand-in for Google Play services' com.google.android.gms.common.ConnectionResult (not served as a jar):
// only the status code the app compares with.
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
}
