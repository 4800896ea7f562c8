package com.torlerex.android;

import android.os.Looper;

import com.android.volley.RequestQueue;
import com.torlerex.android.model.Session;
import com.torlerex.android.products.FavoriteProductsDataStore;
import com.torlerex.android.stores.FavoriteStoresDataStore;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.util.ReflectionHelpers;

import apistub.ApiServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the API stand-in once for the tests and points the app at it; runs the main looper until
 * the app's answers have arrived.
 */
public final class Backend {
    private static ApiServer server;
    private static final List<Object> dropped = new ArrayList<>();

    private Backend() {
    }

    /**
     * Starts the stand-in on first use, else brings its data back to the seed. Each test gets a new
     * application, so the app's singletons and loaded configuration are dropped too, as a new
     * process would have them.
     */
    public static ApiServer start() {
        drop(MainActivity.class, "navigationDrawer");
        drop(FavoriteProductsDataStore.class, "mInstance");
        drop(FavoriteStoresDataStore.class, "mInstance");
        drop(AppConfiguration.class, "containerHolder");
        ReflectionHelpers.<List<?>>getStaticField(AppConfiguration.class, "listeners").clear();
        if (server == null) {
            server = ApiServer.start();
            System.setProperty("api.scheme", "http");
            System.setProperty("api.host", "127.0.0.1:" + server.getPort());
        } else {
            server.reset();
        }
        return server;
    }

    /** Stops the test's requests, so none of them answers into a later test. */
    public static void stop() {
        RequestQueue queue = BlackFridayApplication.getInstance().getRequestQueue();
        queue.cancelAll(request -> true);
        queue.stop();
    }

    /** Drops a singleton, keeping it. */
    private static void drop(Class<?> type, String staticField) {
        keep(ReflectionHelpers.getStaticField(type, staticField));
        ReflectionHelpers.setStaticField(type, staticField, null);
    }

    /**
     * Keeps an object referenced for good, so the finalizer of a favourites store, which saves its
     * offline ids, never writes into a later test's preferences.
     */
    public static <T> T keep(T object) {
        dropped.add(object);
        return object;
    }

    /** Signs in with the seed account and waits for its profile. */
    public static Session signIn() {
        Session session = BlackFridayApplication.getInstance().getSession();
        session.signInWithEmail("shopper@example.com", "shop1234", null, null);
        idleUntil(() -> session.getProfile() != null);
        return session;
    }

    /** Counts the app's requests that are queued or under way, cancelling none. */
    public static int pendingRequests() {
        final int[] count = {0};
        BlackFridayApplication.getInstance().getRequestQueue().cancelAll(request -> count[0]++ < 0);
        return count[0];
    }

    /** Runs the main looper until the condition holds; fails after ten seconds. */
    public static void idleUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // The clock moves too, so delayed deliveries such as Volley's images arrive.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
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
