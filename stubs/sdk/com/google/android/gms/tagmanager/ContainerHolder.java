// Stand-in for Google Tag Manager, used so the app runs without the remote configuration service.
package com.google.android.gms.tagmanager;

import android.content.Context;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.Scanner;

/**
 * Holds the container read from the default container resource.
 */
public class ContainerHolder implements Result {
    public interface ContainerAvailableListener {
        void onContainerAvailable(ContainerHolder containerHolder, String containerVersion);
    }

    private static final String VERSION = "default";

    private final Context context;
    private final int resourceId;
    private Container container;
    private ContainerAvailableListener listener;

    ContainerHolder(Context context, int resourceId) {
        this.context = context;
        this.resourceId = resourceId;
        container = read();
    }

    @Override
    public Status getStatus() {
        return new Status();
    }

    public Container getContainer() {
        return container;
    }

    public void setContainerAvailableListener(ContainerAvailableListener listener) {
        this.listener = listener;
    }

    /**
     * Reads the container again and tells the listener it is available.
     */
    public void refresh() {
        // Unlike Tag Manager, which asks the network for a newer container, this stub only rereads
        // the bundled resource and calls the listener at once, on the caller's thread, with the
        // fixed version "default".
        container = read();
        if (listener != null) {
            listener.onContainerAvailable(this, VERSION);
        }
    }

    private Container read() {
        try (InputStream in = context.getResources().openRawResource(resourceId)) {
            String json = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
            return new Container(new JSONObject(json));
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("Unreadable default container", e);
        }
    }
}
