/*
 * Stand-in for androidx.credentials.CredentialManager (Jetpack Credential Manager; the Google
 * account services and the account picker cannot be had here). create() gives a manager that
 * signs in one local stand-in account: a request is answered, on the caller's executor, with the
 * credential that account gives for the request's first option.
 */
package androidx.credentials;

import android.content.Context;
import android.os.CancellationSignal;
import android.util.Log;

import androidx.credentials.exceptions.GetCredentialException;

import java.util.concurrent.Executor;

public interface CredentialManager {

    void getCredentialAsync(Context context, GetCredentialRequest request, CancellationSignal cancellationSignal,
                            Executor executor,
                            CredentialManagerCallback<GetCredentialResponse, GetCredentialException> callback);

    static CredentialManager create(Context context) {
        return (callerContext, request, cancellationSignal, executor, callback) -> executor.execute(() -> {
            if (cancellationSignal != null && cancellationSignal.isCanceled()) {
                callback.onError(new GetCredentialException("GET_CREDENTIAL_CANCELLED",
                        "The request was cancelled by the caller."));
                return;
            }
            if (request.getCredentialOptions().isEmpty()) {
                callback.onError(new GetCredentialException("NO_CREDENTIAL", "No credentials available."));
                return;
            }
            Credential credential = request.getCredentialOptions().get(0).credentialForLocalAccount();
            Log.i("CredentialManager", "Signed in the local stand-in account: " + credential.getType());
            callback.onResult(new GetCredentialResponse(credential));
        });
    }
}
