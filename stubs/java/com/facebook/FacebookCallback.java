/*
 * Stand-in for com.facebook.FacebookCallback (Facebook SDK): where a Facebook operation such as
 * login reports success, cancel or error.
 */
package com.facebook;

public interface FacebookCallback<RESULT> {
    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
