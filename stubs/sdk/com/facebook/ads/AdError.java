// Stand-in for the Audience Network SDK, used so the app runs without the ad service.
package com.facebook.ads;

/**
 * Why an ad failed to load. The stand-in ads always load.
 */
public class AdError {
}
