package com.torlerex.android;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import apistub.ApiServer;

/**
 * Base of the tests: each test starts against the API stand-in, and the app's requests are stopped
 * when it ends.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected ApiServer server;

    @Before
    public void startBackend() {
        server = Backend.start();
    }

    @After
    public void stopRequests() {
        Backend.stop();
    }
}
