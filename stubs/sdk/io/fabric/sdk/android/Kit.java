// Stand-in for the Fabric SDK, used so the app runs without the crash report service.
package io.fabric.sdk.android;

/**
 * A component handed to {@link Fabric#with}.
 */
public abstract class Kit {
}
