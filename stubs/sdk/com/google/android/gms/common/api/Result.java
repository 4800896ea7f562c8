// Stand-in for Google Play services, used so the app runs without the Play services.
package com.google.android.gms.common.api;

/**
 * The outcome of a call that finishes later.
 */
public interface Result {
    Status getStatus();
}
