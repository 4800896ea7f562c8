package com.torlerex.android;

import android.os.Looper;

import com.torlerex.android.products.FavoriteProductsDataStore;
import com.torlerex.android.stores.FavoriteStoresDataStore;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import apistub.ApiServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the API stand-in once for the tests and points the app at it; runs the main looper until
 * the app's answers have arrived.
 */
public final class Backend {
    private static ApiServer server;

    private Backend() {
    }

    /**
     * Starts the stand-in on first use, else brings its data back to the seed. Each test gets a new
     * application, so the app's singletons are dropped too, as a new process would have them.
     */
    public static ApiServer start() {
        clear(MainActivity.class, "navigationDrawer");
        clear(FavoriteProductsDataStore.class, "mInstance");
        clear(FavoriteStoresDataStore.class, "mInstance");
        if (server == null) {
            server = ApiServer.start();
            System.setProperty("api.scheme", "http");
            System.setProperty("api.host", "127.0.0.1:" + server.getPort());
        } else {
            server.reset();
        }
        return server;
    }

    private static void clear(Class<?> type, String staticField) {
        try {
            Field field = type.getDeclaredField(staticField);
            field.setAccessible(true);
            field.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the main looper until the condition holds; fails after ten seconds. */
    public static void idleUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for the app");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
