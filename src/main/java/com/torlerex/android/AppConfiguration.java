/*
 * Reads remote configuration from a Tag Manager container kept in static state and notifies
 * registered listeners whenever a new container becomes available. Until setContainerHolder
 * supplies a holder, every typed getter returns its caller's default. Once a holder is set, each
 * getter reads the entry as a string and converts it through a ResultParser.
 */
package com.torlerex.android;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.google.android.gms.tagmanager.Container;
import com.google.android.gms.tagmanager.ContainerHolder;

import java.util.ArrayList;

/**
 * Provides App configuration fetching remote configuration.
 */
public class AppConfiguration {
    public interface NewConfigurationListener {
        void onNewConfiguration();
    }

    private interface ResultParser<T> {
        @NonNull T parse(@NonNull String result);
    }

    private static final String TAG = "AppConfiguration";

    private static ContainerHolder containerHolder;
    private static ArrayList<NewConfigurationListener> listeners = new ArrayList<>();

    private AppConfiguration() {
    }

    public static void addNewConfigurationListener(NewConfigurationListener listener) {
        listeners.add(listener);
    }

    public static void removeNewConfigurationListener(NewConfigurationListener listener) {
        listeners.remove(listener);
    }

    public static void setContainerHolder(@NonNull ContainerHolder ch) {
        containerHolder = ch;
        // The available-container listener is installed only after a successful load; a failed
        // holder is still stored, but no listener is ever notified.
        if (containerHolder.getStatus().isSuccess()) {
            Log.d(TAG, "loaded tags container");
            containerHolder.setContainerAvailableListener(new ContainerHolder.ContainerAvailableListener() {
                @Override
                public void onContainerAvailable(ContainerHolder containerHolder, String containerVersion) {
                    Log.i(TAG, "available container: '" + containerVersion + "'. Default: " + containerHolder.getContainer().isDefault());
                    // The snapshot lets a listener remove itself inside onNewConfiguration without
                    // causing a ConcurrentModificationException.
                    ArrayList<NewConfigurationListener> listenersCopy = new ArrayList<>(listeners);
                    for (NewConfigurationListener listener : listenersCopy) {
                        listener.onNewConfiguration();
                    }
                }
            });

        } else {
            Log.e(TAG, "failure loading tags container");
        }
    }

    @Nullable
    public static Container getContainer() {
        return containerHolder == null ? null : containerHolder.getContainer();
    }

    public static boolean getBoolean(String key, boolean defaultValue) {
        return getValue(key, defaultValue, new ResultParser<Boolean>() {
            @NonNull
            @Override
            public Boolean parse(@NonNull String result) {
                // Boolean.valueOf gives true only for "true" in any letter case, so a non-empty
                // value such as "1" yields false, not the default.
                return Boolean.valueOf(result);
            }
        });
    }

    public static String getString(String key, String defaultValue) {
        return getValue(key, defaultValue, new ResultParser<String>() {
            @NonNull
            @Override
            public String parse(@NonNull String result) {
                return result;
            }
        });
    }

    public static long getLong(String key, long defaultValue) {
        return getValue(key, defaultValue, new ResultParser<Long>() {
            @NonNull
            @Override
            public Long parse(@NonNull String result) {
                // A non-numeric entry makes Long.valueOf throw NumberFormatException rather than
                // fall back to the default.
                return Long.valueOf(result);
            }
        });
    }

    /**
     * A null container, a missing entry and an empty string all leave defaultValue as the result;
     * otherwise the parsed value replaces it, so an entry "42" read by getLong returns 42.
     */
    private static <T> T getValue(@NonNull String key, @NonNull T defaultValue, @NonNull ResultParser<T> resultParser) {
        Container container = getContainer();
        if (container != null) {
            String result = container.getString(key);
            if (result != null && !result.isEmpty()) {
                defaultValue = resultParser.parse(result);
            }
        }
        return defaultValue;
    }
}
