/*
 * Stand-in for androidx.credentials.CredentialManagerCallback (Jetpack Credential Manager): where
 * an asynchronous credential request reports its result or its error.
 */
package androidx.credentials;

public interface CredentialManagerCallback<R, E extends Throwable> {
    void onResult(R result);

    void onError(E e);
}
