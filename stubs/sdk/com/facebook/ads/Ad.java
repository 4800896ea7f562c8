// Stand-in for the Audience Network SDK, used so the app runs without the ad service.
package com.facebook.ads;

/**
 * Any ad the listeners are told about.
 */
public interface Ad {
}
