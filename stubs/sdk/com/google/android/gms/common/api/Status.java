// Stand-in for Google Play services, used so the app runs without the Play services.
package com.google.android.gms.common.api;

public class Status {
    /**
     * The stand-in's calls always succeed.
     */
    public boolean isSuccess() {
        return true;
    }
}
