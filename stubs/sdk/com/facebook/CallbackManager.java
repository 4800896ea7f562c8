// Stand-in for the Facebook SDK, used so the app runs without the Facebook service.
package com.facebook;

import android.content.Intent;

/**
 * Receives the activity results of a login. The stand-in login never starts an activity, so no
 * result is ever its own.
 */
public interface CallbackManager {

    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        private Factory() {
        }

        public static CallbackManager create() {
            return (requestCode, resultCode, data) -> false;
        }
    }
}
