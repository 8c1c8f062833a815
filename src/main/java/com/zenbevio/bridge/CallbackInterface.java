package com.zenbevio.bridge;

/**
 * Unity hands in the implementation through AndroidNativeBridge.setCallbackHandler. Each bridge
 * request is answered with its callId.
 */
public interface CallbackInterface {
    void onSuccess(int callId, String result);

    void onError(int callId, String errorMessage);
}
