/*
 * Stand-in for com.facebook.CallbackManager (Facebook SDK): routes activity results to the
 * Facebook callbacks waiting for them. The stand-in login starts no activity (see LoginManager),
 * so a manager holds no pending request and hands no result on.
 */
package com.facebook;

import android.content.Intent;
import android.util.Log;

public interface CallbackManager {
    /** True when the result belonged to a Facebook request. */
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        private Factory() {
        }

        public static CallbackManager create() {
            return (requestCode, resultCode, data) -> {
                Log.d("CallbackManager", "Activity result " + requestCode + " is not a Facebook request.");
                return false;
            };
        }
    }
}
